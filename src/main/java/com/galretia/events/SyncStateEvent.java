/*
 * Carries a sync notification for a document item and routes it to sync listeners. fire walks the
 * given listener vector and skips entries that are not SyncStateListener. For the rest it calls
 * the wallet, flow or item callback chosen by getType(). The constructor hands all of its values
 * to StateEvent unchanged.
 */
package com.galretia.events;

import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

final class SyncStateEvent extends StateEvent
{
    private static final long serialVersionUID = 5082759973997212001L;

    public static final int ITEMSYNCHED = 0;

    public static final int FLOWSYNCHED = 1;

    public static final int WALLETSYNCHED = 2;

    /**
     * Just simply call the super constructor.
     */
    public SyncStateEvent(DocumentState state, ItemIdentifier iid,
            int mode, IExecutionContext execCtx)
    {
        super(state, iid, mode, execCtx);
    }

    /**
     * Casts the execCtx field inherited from StateEvent back to IExecutionContext.
     */
    @Override
    public IExecutionContext getExecCtx()
    {
        return (IExecutionContext) this.execCtx;
    }

    /**
     * Dispatch correctly the related element.
     *
     * @param listeners the vector of listeners
     */
    @Override
    public void fire(Vector<StateListener> listeners)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) instanceof SyncStateListener)
            {
                SyncStateListener l = (SyncStateListener) listeners
                        .elementAt(i);

                // Any type other than WALLETSYNCHED (2) or FLOWSYNCHED (1) falls to default, so
                // ITEMSYNCHED (0) and an unknown value such as 7 both reach itemSynched.
                switch (this.getType())
                {
                    case SyncStateEvent.WALLETSYNCHED:
                        l.walletSynched(this);
                        break;
                    default:
                        l.itemSynched(this);
                        break;
                    case SyncStateEvent.FLOWSYNCHED:
                        l.flowSynched(this);
                        break;
                }
            }
        }
    }
}
