/*
 * Carries a transform notification for a document item and routes it to transform listeners. fire
 * walks the listener vector and skips entries that are not TransformStateListener. For the rest it
 * calls the flow, wallet or item callback chosen by getType(). The constructor passes everything
 * to StateEvent unchanged.
 */
package com.galretia.events;

import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;

import java.util.Vector;

final class TransformStateEvent extends StateEvent
{
    private static final long serialVersionUID = 2457509653852171927L;

    public static final int ITEMTRANSFORMED = 0;

    public static final int FLOWTRANSFORMED = 1;

    public static final int WALLETTRANSFORMED = 2;

    public TransformStateEvent(DocumentState state,
            ItemIdentifier iid, int mode, IExecutionContext execCtx)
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
     * Convenience method to fire a specific state event.
     *
     * @param listeners the vector of listeners
     *
     */
    @Override
    public void fire(Vector<StateListener> listeners)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) instanceof TransformStateListener)
            {
                TransformStateListener l = (TransformStateListener) listeners
                        .elementAt(i);

                // Types other than FLOWTRANSFORMED (1) and WALLETTRANSFORMED (2) hit default, so
                // ITEMTRANSFORMED (0) and an unknown value such as 5 both reach itemTransformed.
                switch (this.getType())
                {
                    case TransformStateEvent.FLOWTRANSFORMED:
                        l.flowTransformed(this);
                        break;
                    default:
                        l.itemTransformed(this);
                        break;
                    case TransformStateEvent.WALLETTRANSFORMED:
                        l.walletTransformed(this);
                        break;
                }
            }
        }
    }
}
