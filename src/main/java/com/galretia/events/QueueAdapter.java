/*
 * Empty QueueListener implementation, so a subclass overrides only add, remove or finished.
 */
package com.galretia.events;

public class QueueAdapter 
	implements QueueListener {

	public void add(QueueEvent queueEvt)  {
		
	}

	public void remove(QueueEvent queueEvt) {
		
	}
	
	public void finished(QueueEvent queueEvent) {
		
	}

}
