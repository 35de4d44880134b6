/*
 * Package-private render notification whose source must be a DocumentState, dispatched to
 * RenderStateListener instances by type code 0, 1 or 2.
 */
package com.galretia.events;

import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

final class RenderStateEvent extends StateEvent {

	/**
	 * Serializable stamp
	 */
	private static final long serialVersionUID = 5288979531640380455L;

	/**
	 * These codes run from 0 to 2, unlike 20 to 22 for the same render events in
	 * DocumentStateEvent.
	 */
	public static final int ITEMRENDERED = 0;
	public static final int FLOWRENDERED = 1;
	public static final int WALLETRENDERED = 2;

	public RenderStateEvent(DocumentState source, ItemIdentifier itemId, 
			int type, IExecutionContext execCtx) {
		super(source, itemId, type, execCtx);
	}



	public IExecutionContext getExecCtx() {
		return (IExecutionContext) execCtx; 
	}

	/**
	 * executes the listener (sufficiently general)
	 */
	public void fire(Vector<StateListener> listeners) {
		for (int i=0; i<listeners.size(); i++) {
			// the listener might not be our type, but only very general state listener
			if (listeners.elementAt(i) instanceof RenderStateListener) {
				RenderStateListener listener = (RenderStateListener) listeners.elementAt(i);
				switch (getType()) {
				// default shares the ITEMRENDERED branch, so any code other than 1 or 2, for
				// example 5, calls itemRendered. Placing default first does not stop the later
				// cases from matching their own codes.
				case ITEMRENDERED:
				default:
					listener.itemRendered(this);
					break;
				case FLOWRENDERED:
					listener.flowRendered(this);
					break;
				case WALLETRENDERED:
					listener.walletRendered(this);
					break;
				}
			}
		}	
	}
}
