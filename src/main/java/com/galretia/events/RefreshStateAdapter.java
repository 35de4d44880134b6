/*
 * Package-private implementation of all five RefreshStateListener callbacks with empty bodies, so
 * a listener in this package overrides only the ones it needs. Being package-private, it can only
 * be used from within com.galretia.events, whereas DocumentStateAdapter covers the same refresh
 * callbacks plus the transform, render and sync ones.
 */
package com.galretia.events;

class RefreshStateAdapter 
	implements RefreshStateListener {

	/* (non-Javadoc)
	 * @see com.galretia.events.RefreshStateListener#flowHistoryUpdated(com.galretia.events.RefreshStateEvent)
	 */
	public void flowHistoryUpdated(RefreshStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RefreshStateListener#flowRefreshPrepared(com.galretia.events.RefreshStateEvent)
	 */
	public void flowRefreshPrepared(RefreshStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RefreshStateListener#flowRefreshed(com.galretia.events.RefreshStateEvent)
	 */
	public void flowRefreshed(RefreshStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RefreshStateListener#itemRefreshed(com.galretia.events.RefreshStateEvent)
	 */
	public void itemRefreshed(RefreshStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RefreshStateListener#walletRefreshed(com.galretia.events.RefreshStateEvent)
	 */
	public void walletRefreshed(RefreshStateEvent evt) {

	}

}
