/*
 * Receives ErrorStateEvent notifications through its single callback, errorOccured.
 */
package com.galretia.events;

public interface ErrorStateListener 
	extends StateListener {
	
	public void errorOccured(ErrorStateEvent evt);

}
