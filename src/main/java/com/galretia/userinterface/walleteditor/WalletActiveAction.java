package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Members of this class contain the current actions which must appear enabled
 */
public final class WalletActiveAction extends AbstractActiveAction implements
		ISyncActiveAction {
	private boolean syncEnabled = false;
	private boolean editEnabled = false;
	private boolean upEnabled = false;
	private boolean downEnabled = false;
	private boolean filterEnabled = false;
	private boolean isRefreshing = false;
	private boolean isSyncing = false;
	private int selectedItems = 0;

	public WalletActiveAction(MainPane mainPane) {
		super(mainPane);
		// Select all is always enabled for the wallet view.
		setSelectAllEnabled(true);
	}

	/**
	 * @return the downEnabled
	 */
	public boolean isDownEnabled() {
		return downEnabled;
	}

	/**
	 * @param downEnabled the downEnabled to set
	 */
	public void setDownEnabled(boolean downEnabled) {
		this.downEnabled = downEnabled;
	}

	/**
	 * @return the editEnabled
	 */
	public boolean isEditEnabled() {
		return editEnabled;
	}

	/**
	 * @param editEnabled the editEnabled to set
	 */
	public void setEditEnabled(boolean editEnabled) {
		this.editEnabled = editEnabled;
	}

	/**
	 * @return the upEnabled
	 */
	public boolean isUpEnabled() {
		return upEnabled;
	}

	/**
	 * @param upEnabled the upEnabled to set
	 */
	public void setUpEnabled(boolean upEnabled) {
		this.upEnabled = upEnabled;
	}

	/**
	 * @return the filterEnabled
	 */
	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * @param filterEnabled the filterEnabled to set
	 */
	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}

	/**
	 * @return the isRefreshing
	 */
	public boolean isRefreshing() {
		return isRefreshing;
	}

	/**
	 * @param isRefreshing the isRefreshing to set
	 */
	public void setRefreshing(boolean isRefreshing) {
		this.isRefreshing = isRefreshing;
		// The device selector is enabled only when neither a refresh nor a sync is running; each
		// setter checks the other flag so ending one does not re-enable it while the other still
		// runs.
		if (this.isRefreshing)
			setDeviceSelectorEnabled(false);
		else
			setDeviceSelectorEnabled(!isSyncing);
	}

	/**
	 * @return the isSyncing
	 */
	public boolean isSyncing() {
		return isSyncing;
	}

	/**
	 * @param isSyncing the isSyncing to set
	 */
	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
		// Same rule as setRefreshing, seen from the sync side.
		if (this.isSyncing)
			setDeviceSelectorEnabled(false);
		else
			setDeviceSelectorEnabled(!isRefreshing);
	}

	/**
	 * @return the selectedItems
	 */
	public int getSelectedItems() {
		return selectedItems;
	}

	/**
	 * @param selectedItems the selectedItems to set
	 */
	public void setSelectedItems(int selectedItems) {
		this.selectedItems = selectedItems;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

}
