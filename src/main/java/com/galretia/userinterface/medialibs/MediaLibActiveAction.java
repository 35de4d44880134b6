package com.galretia.userinterface.medialibs;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.ISyncActiveAction;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.utils.SystemProperties;

/**
 * MediaLibActiveAction is the object describing medialib tab and actions.
 */
public final class MediaLibActiveAction extends AbstractActiveAction implements ISyncActiveAction {

	private boolean syncEnabled = false;
	private boolean isSyncing = false;
	private int selectedItems = 0;
	private boolean configFoldersEnabled = true;
	private boolean sendToEnabled = SystemProperties.getInstance().hasFeatureSendTo();
	
	public MediaLibActiveAction(MainPane sourceTab) {
		super(sourceTab);
		// default values
		setSearchEnabled(true);
		setSelectAllEnabled(true);
	}

	@Override
	public boolean isSyncing() {
		return isSyncing;
	}

	@Override
	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
		setDeviceSelectorEnabled(!this.isSyncing);
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public int getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(int selectedItems) {
		this.selectedItems = selectedItems;
	}

	public boolean isConfigFoldersEnabled() {
		return configFoldersEnabled;
	}

	public void setConfigFoldersEnabled(boolean configFoldersEnabled) {
		this.configFoldersEnabled = configFoldersEnabled;
	}

	public boolean isSendToEnabled() {
		return sendToEnabled;
	}

	public void setSendToEnabled(boolean sendToEnabled) {
		this.sendToEnabled = sendToEnabled;
	}
	
}
