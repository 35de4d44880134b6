/*
 * Carries a state change for one item to DocumentStateListener instances, covering the refresh,
 * transform, render and sync phases in a single event class. The int type chosen at construction
 * selects which one of the fourteen listener callbacks fire invokes.
 */
package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ProgressIndicator;

import java.util.Vector;

public final class DocumentStateEvent extends StateEvent {

	/**
	 * Serializable stamp
	 */
	private static final long serialVersionUID = -4945613483115997613L;
	
	/**
	 * Codes are grouped by tens: 0 to 4 for refresh, 10 to 12 for transform, 20 to 22 for render
	 * and 30 to 32 for sync. The refresh values match RefreshStateEvent's, but the render values
	 * differ from RenderStateEvent's 0 to 2, so a code is meaningful only together with its event
	 * class.
	 */
	public  static final int ITEMREFRESHED = 0;
	public  static final int FLOWREFRESHED = 1;
	public  static final int WALLETREFRESHED = 2;
	public  static final int FLOWREFRESHPREPARED = 3;
	public  static final int FLOWHISTORYUPDATED = 4;
	public  static final int ITEMTRANSFORMED = 10;
	public  static final int FLOWTRANSFORMED = 11;
	public  static final int WALLETTRANSFORMED = 12;
	public  static final int ITEMRENDERED = 20;
	public  static final int FLOWRENDERED = 21;
	public  static final int WALLETRENDERED = 22;
	public  static final int ITEMSYNCHED = 30;
	public  static final int FLOWSYNCHED = 31;
	public  static final int WALLETSYNCHED = 32;
	
	public DocumentStateEvent(Object source, ItemIdentifier itemId, int type, 
			ProgressIndicator execCtx) {
		super(source, itemId, type, execCtx);
	}

	/**
	 * Narrows the stored ProgressIndicator to IExecutionContext; a ClassCastException results if
	 * the constructor was given an indicator that is not an execution context.
	 */
	public IExecutionContext getExecCtx() {
		return (IExecutionContext) execCtx;
	}
	
	/**
	 * executes the listener (sufficiently general)
	 */
	public void fire(Vector<StateListener> listeners) {
		// Each element of the shared vector is tested, and listeners of other StateListener kinds
		// are skipped. A type code with no case, such as 5, calls nothing.
		for (int i=0; i<listeners.size(); i++) {
			// the listener might not be our type, but only very general state listener
			if (listeners.elementAt(i) instanceof DocumentStateListener) {
				DocumentStateListener listener = (DocumentStateListener) listeners.elementAt(i);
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
				case(ITEMTRANSFORMED):
					listener.itemTransformed(this);
					break;
				case(FLOWTRANSFORMED):
					listener.flowTransformed(this);
					break;
				case(WALLETTRANSFORMED):
					listener.walletTransformed(this);
					break;
				case(ITEMRENDERED):
					listener.itemRendered(this);
					break;
				case(FLOWRENDERED):
					listener.flowRendered(this);
					break;
				case(WALLETRENDERED):
					listener.walletRendered(this);
					break;
				case(ITEMSYNCHED):
					listener.itemSynched(this);
					break;
				case(FLOWSYNCHED):
					listener.flowSynched(this);
					break;
				case(WALLETSYNCHED):
					listener.walletSynched(this);
					break;
				}
			}
		}	
	}

}
