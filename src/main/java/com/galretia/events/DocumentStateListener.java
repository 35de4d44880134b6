/*
 * Declares one callback for each DocumentStateEvent type code, fourteen in all, and
 * DocumentStateEvent.fire picks one by switching on that code. As a StateListener subtype, an
 * implementation can share a listener vector with other listener kinds.
 */
package com.galretia.events;

public interface DocumentStateListener 
	extends StateListener {
	
	public void flowRefreshPrepared(DocumentStateEvent evt);
	public void itemRefreshed(DocumentStateEvent evt);
	public void flowRefreshed(DocumentStateEvent evt);
	public void walletRefreshed(DocumentStateEvent evt);
	public void flowHistoryUpdated(DocumentStateEvent evt);
	public void itemTransformed(DocumentStateEvent evt);
	public void flowTransformed(DocumentStateEvent evt);
	public void walletTransformed(DocumentStateEvent evt);
	public void itemRendered(DocumentStateEvent evt);
	public void flowRendered(DocumentStateEvent evt);
	public void walletRendered(DocumentStateEvent evt);
	public void itemSynched(DocumentStateEvent evt);
	public void flowSynched(DocumentStateEvent evt);
	public void walletSynched(DocumentStateEvent evt);

}
