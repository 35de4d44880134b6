/*
 * Package-private implementation of the three RenderStateListener callbacks with empty bodies,
 * letting a listener in this package override only itemRendered, flowRendered or walletRendered as
 * needed.
 */
package com.galretia.events;

class RenderStateAdapter 
	implements RenderStateListener {
	
	/* (non-Javadoc)
	 * @see com.galretia.events.RenderStateListener#flowRendered(com.galretia.events.RenderStateEvent)
	 */
	public void flowRendered(RenderStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RenderStateListener#itemRendered(com.galretia.events.RenderStateEvent)
	 */
	public void itemRendered(RenderStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.RenderStateListener#walletRendered(com.galretia.events.RenderStateEvent)
	 */
	public void walletRendered(RenderStateEvent evt) {

	}
}
