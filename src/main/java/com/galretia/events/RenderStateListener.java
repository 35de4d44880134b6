/*
 * Package-private render callbacks, one for each RenderStateEvent type code.
 */
package com.galretia.events;

interface RenderStateListener 
	extends StateListener {
	
	public void itemRendered(RenderStateEvent evt);
	public void flowRendered(RenderStateEvent evt);
	public void walletRendered(RenderStateEvent evt);

}
