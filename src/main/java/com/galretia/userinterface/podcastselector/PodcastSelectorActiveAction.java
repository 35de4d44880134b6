package com.galretia.userinterface.podcastselector;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Members of this class contain the actions of the podcast selector which
 * must appear enabled
 */
public final class PodcastSelectorActiveAction extends AbstractActiveAction {
	private boolean addToWalletEnabled = false;

	/**
	 * @param podcastSelector the pane of the podcast selector
	 */
	public PodcastSelectorActiveAction(MainPane podcastSelector) {
		super(podcastSelector);
		setSelectAllEnabled(true);
		setRefreshEnabled(true);
	}

	/**
	 * @return true if the selected podcasts can be added to the wallet
	 */
	public boolean isAddToWalletEnabled() {
		return addToWalletEnabled;
	}

	/**
	 * @param addToWalletEnabled true if the selected podcasts can be added to
	 *            the wallet
	 */
	public void setAddToWalletEnabled(boolean addToWalletEnabled) {
		this.addToWalletEnabled = addToWalletEnabled;
	}
}
