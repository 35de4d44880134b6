/*
 * Reports overall progress as a value and a maximum, or reports that all jobs have finished, to
 * MainProgressListener instances. It extends EventObject directly rather than StateEvent, so it
 * carries no item identifier or execution context. The type starts as PROGRESS and setType changes
 * it, so one event object can be updated and fired again.
 */
package com.galretia.events;

import java.util.EventObject;
import java.util.Vector;

public final class MainProgressEvent extends EventObject {
	
	private static final long serialVersionUID = -640356394727754087L;
	
	

	public static final int PROGRESS = 0;
	public static final int ALLJOBFINISHED = 1;
	
	private int type;

	/**
	 * The value described by this event
	 */
	private long progressValue;

	/**
	 * The maximum of the value
	 */
	private long progressMax;
	
	/**
	 * 
	 * @param source
	 * @param progressValue
	 * @param progressMax
	 */
	public MainProgressEvent(Object source,long progressValue, long progressMax) {
		super(source);
		type = PROGRESS;
		this.progressValue = progressValue;
		this.progressMax = progressMax;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public long getProgressMax() {
		return progressMax;
	}
	
	/**
	 * Sets both numbers in one call; for example, setProgress(3, 10) describes three steps out of
	 * ten.
	 */
	public void setProgress(long progressValue, long progressMax) {
		this.progressValue = progressValue;
		this.progressMax = progressMax;
	}
	
	public void setProgressMax(long progressMax) {
		this.progressMax = progressMax;
	}
	public long getProgress() {
		return progressValue;
	}
	public void setProgressValue(long progressValue) {
		this.progressValue = progressValue;
	}

	/**
	 * PROGRESS calls progress, ALLJOBFINISHED calls allJobFinished, and any other code calls
	 * nothing. The type is read once for each listener, so changing it during dispatch affects the
	 * listeners that come later.
	 */
	public void fire(Vector<MainProgressListener> listeners) {
		for (int i=0; i<listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof MainProgressListener) {
				MainProgressListener listener = (MainProgressListener) listeners.elementAt(i);
				switch (this.getType()) {
				case MainProgressEvent.PROGRESS :
					listener.progress(this);
					break;
				case MainProgressEvent.ALLJOBFINISHED :
					listener.allJobFinished(this);
					break;
				}
			}
		}
		
	}

}
