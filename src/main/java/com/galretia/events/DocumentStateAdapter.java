/*
 * Implements every DocumentStateListener callback with an empty body, so a listener can extend
 * this class and override only the events it cares about. Each of the fourteen methods ignores its
 * event, and any callback left unoverridden does nothing.
 */
package com.galretia.events;

public class DocumentStateAdapter 
	implements DocumentStateListener {

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#flowHistoryUpdated(com.galretia.events.DocumentStateEvent)
	 */
	public void flowHistoryUpdated(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#flowRefreshPrepared(com.galretia.events.DocumentStateEvent)
	 */
	public void flowRefreshPrepared(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#flowRefreshed(com.galretia.events.DocumentStateEvent)
	 */
	public void flowRefreshed(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#itemRefreshed(com.galretia.events.DocumentStateEvent)
	 */
	public void itemRefreshed(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#walletRefreshed(com.galretia.events.DocumentStateEvent)
	 */
	public void walletRefreshed(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#flowRendered(com.galretia.events.DocumentStateEvent)
	 */
	public void flowRendered(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#itemRendered(com.galretia.events.DocumentStateEvent)
	 */
	public void itemRendered(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#walletRendered(com.galretia.events.DocumentStateEvent)
	 */
	public void walletRendered(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#flowTransformed(com.galretia.events.DocumentStateEvent)
	 */
	public void flowTransformed(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#itemTransformed(com.galretia.events.DocumentStateEvent)
	 */
	public void itemTransformed(DocumentStateEvent evt) {

	}

	/* (non-Javadoc)
	 * @see com.galretia.events.DocumentStateListener#walletTransformed(com.galretia.events.DocumentStateEvent)
	 */
	public void walletTransformed(DocumentStateEvent evt) {

	}

	/**
	 * Called by DocumentStateEvent.fire when the event type is FLOWSYNCHED (31); empty here, so
	 * overriding it is the only way to react.
	 */
	public void flowSynched(DocumentStateEvent evt) {

	}

	/**
	 * Called by DocumentStateEvent.fire for ITEMSYNCHED (30); it does nothing unless a subclass
	 * overrides it.
	 */
	public void itemSynched(DocumentStateEvent evt) {

	}

	/**
	 * Called by DocumentStateEvent.fire for WALLETSYNCHED (32); it does nothing unless a subclass
	 * overrides it.
	 */
	public void walletSynched(DocumentStateEvent evt) {

	}
}
