/*
 * Describes the progress of one item's work: a phase, a value, a bit-flag type, and optional
 * description and detail strings. All of these are set after construction, while the event type
 * stays fixed at PROGRESS.
 */
package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.ProgressIndicator;

import java.util.Vector;

public final class ProgressEvent extends StateEvent {

	/**
	 * Serializable stamp
	 */
	private static final long serialVersionUID = -1338352014045247215L;
	
	public static final int PROGRESS = 0;
	
	/**
	 * The phase described by this event
	 */
	private int progressPhase = 0;

	/**
	 * The value described by this event
	 */
	private long progressValue = 0;
	
	/**
	 * Bit flags read by fire; for example, 12 (4 and 8) reports an aborted end, 4 alone a normal
	 * end, and 0 plain progress.
	 */
	private int progressType = 0;

	/**
	 * Both strings stay null unless set; fire never reads them, so they only reach listeners
	 * through the getters.
	 */
	private String progressDescription = null;
	
	private String progressDetail = null;

	
	/**
	 * 
	 * @param source
	 * @param itemId
	 * @param execCtx
	 */
	public ProgressEvent(Object source, ItemIdentifier itemId, ProgressIndicator execCtx) {
		super(source, itemId, PROGRESS, execCtx);	
	}
	
	
	public ProgressIndicator getExecCtx() {
		return execCtx;
	}
	

	public int getProgressType() {
		return progressType;
	}


	public void setProgressType(int type) {
		this.progressType = type;
	}

	
	public long getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(long progressValue) {
		this.progressValue = progressValue;
	}

	public int getProgressPhase() {
		return progressPhase;
	}

	public void setProgressPhase(int progressPhase) {
		this.progressPhase = progressPhase;
	}

	/**
	 * Each ProgressListener first receives progress. When flag 4 is set, it then receives
	 * progressDone, with abort true only if flag 8 is also set. For example, type 8 without 4
	 * gives progress only.
	 */
	public void fire(Vector<StateListener> listeners) {
		for (int i=0; i < listeners.size(); i++) {
 			if (listeners.elementAt(i) instanceof ProgressListener) {
 				ProgressListener listener = (ProgressListener) listeners.elementAt(i);
 				switch (this.getType()) {
 				case ProgressEvent.PROGRESS :
 				default :
 					listener.progress(this);
 					// flag 4 marks a finished progress, flag 8 an aborted one
 					if ((progressType & 4) == 4)
 						listener.progressDone(this, ((progressType & 8)==8));					
 					break;
 				}
 			}
		}
	}

	public String getProgressDescription() {
		return progressDescription;
	}

	public void setProgressDescription(String progressDescription) {
		this.progressDescription = progressDescription;
	}

	public String getProgressDetail() {
		return progressDetail;
	}

	public void setProgressDetail(String progressDetail) {
		this.progressDetail = progressDetail;
	}
}
