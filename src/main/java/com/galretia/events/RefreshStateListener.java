/*
 * Five refresh callbacks that RefreshStateEvent.fire chooses by event type; any unrecognized type
 * reaches itemRefreshed.
 */
package com.galretia.events;

public interface RefreshStateListener 
	extends StateListener {
	
	public void flowRefreshPrepared(RefreshStateEvent evt);
	
	public void itemRefreshed(RefreshStateEvent evt);
	public void flowRefreshed(RefreshStateEvent evt);
	public void walletRefreshed(RefreshStateEvent evt);
	public void flowHistoryUpdated(RefreshStateEvent evt);

}
