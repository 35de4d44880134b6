/*
 * Package-private SyncStateListener with empty flowSynched, itemSynched and walletSynched bodies,
 * so a subclass overrides only the callbacks it needs.
 */
package com.galretia.events;

class SyncStateAdapter 
	implements SyncStateListener {
	
	/* (non-Javadoc)
	 * @see com.galretia.events.SyncStateListener#flowSynched(com.galretia.events.SyncStateEvent)
	 */
	public void flowSynched(SyncStateEvent event) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.SyncStateListener#itemSynched(com.galretia.events.SyncStateEvent)
	 */
	public void itemSynched(SyncStateEvent event) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.SyncStateListener#walletSynched(com.galretia.events.SyncStateEvent)
	 */
	public void walletSynched(SyncStateEvent event) {

	}
}
