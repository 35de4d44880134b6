/*
 * Callbacks that a TransformStateEvent invokes when an item, flow or wallet has been transformed.
 */
package com.galretia.events;

interface TransformStateListener extends StateListener
{

    public abstract void itemTransformed(TransformStateEvent event);

    public abstract void flowTransformed(TransformStateEvent event);

    public abstract void walletTransformed(TransformStateEvent event);

}
