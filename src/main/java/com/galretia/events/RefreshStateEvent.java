/*
 * Package-private refresh notification whose source must be a DocumentState; fire dispatches it to
 * RefreshStateListener instances by the five type codes 0 to 4.
 */
package com.galretia.events;

import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

final class RefreshStateEvent extends StateEvent {

	/**
	 * Serializable stamp
	 */
	private static final long serialVersionUID = -3583193412912162087L;
	
	/**
	 * Same values as the refresh codes in DocumentStateEvent.
	 */
	public  static final int ITEMREFRESHED = 0;
	public  static final int FLOWREFRESHED = 1;
	public  static final int WALLETREFRESHED = 2;
	public  static final int FLOWREFRESHPREPARED = 3;
	public  static final int FLOWHISTORYUPDATED = 4;
	
	public RefreshStateEvent(DocumentState source, ItemIdentifier itemId,  
			int type, IExecutionContext execCtx) {
		super(source, itemId, type, execCtx);
	}

	/**
	 * Narrows the stored indicator; the constructor accepts only an IExecutionContext, so the cast
	 * matches what was stored.
	 */
	public IExecutionContext getExecCtx() {
		return (IExecutionContext) execCtx;
	}
	
	/**
	 * executes the listener (sufficiently general)
	 */
	public void fire(Vector<StateListener> listeners) {
		for (int i=0; i<listeners.size(); i++) {
			// the listener might not be our type, but only very general state listener
			if (listeners.elementAt(i) instanceof RefreshStateListener) {
				RefreshStateListener listener = (RefreshStateListener) listeners.elementAt(i);
				switch (getType()) {
				case(ITEMREFRESHED):
					listener.itemRefreshed(this);
					break;
				case(FLOWREFRESHED):
					listener.flowRefreshed(this);
					break;
				case(WALLETREFRESHED):
					listener.walletRefreshed(this);
					break;
				case(FLOWREFRESHPREPARED):
					listener.flowRefreshPrepared(this);
					break;
				case(FLOWHISTORYUPDATED):
					listener.flowHistoryUpdated(this);
					break;
				// An unknown code, for example 7, is treated as an item refresh instead of being
				// dropped.
				default:
					listener.itemRefreshed(this);
					break;
				}
			}
		}	
	}
}
