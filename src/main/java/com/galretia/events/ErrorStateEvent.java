/*
 * Carries an error about an item to ErrorStateListener instances. Its type is always ERROR, and an
 * optional GalreTiaException is attached after construction.
 */
package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.ProgressIndicator;

import java.util.Vector;

public final class ErrorStateEvent extends StateEvent {

	/**
	 * Serializable stamp
	 */
	private static final long serialVersionUID = -6022962982675541329L;

	public static final int ERROR = 0;
	
	/**
	 * additionnal information
	 */
	private GalreTiaException exception;
	
	public ErrorStateEvent(Object source, ItemIdentifier itemId,  
			ProgressIndicator execCtx) {
		super(source, itemId, ERROR, execCtx);	
	}

	public ProgressIndicator getExecCtx() {
		return execCtx; 
	}
	
	public GalreTiaException getException() {
		return exception;
	}

	/**
	 * The exception stays null until this is called, so getException can return null.
	 */
	public void setException(GalreTiaException exception) {
		this.exception = exception;
	}

	/**
	 * Every ErrorStateListener in the vector gets errorOccured whatever the type code, because
	 * ERROR and default share a single branch; other listener kinds are skipped.
	 */
	public void fire(Vector<StateListener> listeners) {
		for (int i=0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof ErrorStateListener) {
				ErrorStateListener listener = (ErrorStateListener) listeners.elementAt(i);
				switch (getType()) {
				case ERROR:
				default:
					listener.errorOccured(this);
					break;
				}
			}
		}	
	}
}
