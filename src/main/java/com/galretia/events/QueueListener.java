/*
 * Queue callbacks; QueueEvent.fire calls add on a job's arrival and finished on its completion.
 */
package com.galretia.events;

import java.util.EventListener;

public interface QueueListener 
	extends EventListener {
	
	public void add(QueueEvent evt);
	public void remove(QueueEvent evt);
	public void finished(QueueEvent evt);

}
