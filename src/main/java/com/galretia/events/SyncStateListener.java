/*
 * Callbacks that a SyncStateEvent invokes for item, flow and wallet sync notifications.
 */
package com.galretia.events;

interface SyncStateListener extends StateListener
{

    public abstract void itemSynched(SyncStateEvent event);

    public abstract void flowSynched(SyncStateEvent event);

    public abstract void walletSynched(SyncStateEvent event);

}
