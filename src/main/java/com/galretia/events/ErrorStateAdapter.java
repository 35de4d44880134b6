/*
 * Gives an empty errorOccured, so a subclass receives error events by overriding it.
 */
package com.galretia.events;

public class ErrorStateAdapter 
	implements ErrorStateListener {

	public void errorOccured(ErrorStateEvent evt) {
		
	}
}
