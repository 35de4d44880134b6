/*
 * Tells QueueListener instances that a job arrived or finished, using a type code fixed at
 * construction.
 */
package com.galretia.events;

import java.util.EventObject;
import java.util.Vector;

public final class QueueEvent extends EventObject {
	
	private static final long serialVersionUID = -922379991316244772L;
	
	public static final int JOBARRIVAL = 0;
	public static final int JOBFINISHED = 1;
	
	private int type = JOBARRIVAL;
	
	public QueueEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	/**
	 * JOBARRIVAL calls add and JOBFINISHED calls finished. fire never calls remove, and other
	 * codes call nothing.
	 */
	public void fire(Vector<QueueListener> listeners) {
		for (int i=0; i<listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof QueueListener) {
				QueueListener listener = (QueueListener) listeners.elementAt(i);
				switch (this.getType()) {
				case QueueEvent.JOBARRIVAL :
					listener.add(this);
					break;
				case QueueEvent.JOBFINISHED :
					listener.finished(this);
				}
			}
		}
		
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

}
