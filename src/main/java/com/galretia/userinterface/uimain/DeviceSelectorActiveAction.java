package com.galretia.userinterface.uimain;

/**
 * Permet d'activer/désactiver le menu permettant de changer de device.
 */
public final class DeviceSelectorActiveAction {
	/**
	 * Starts enabled, so the device selector is usable until something disables it.
	 */
	private boolean selectEnabled = true;

	public DeviceSelectorActiveAction() {
		super();
	}

	public boolean isSelectEnabled() {
		return selectEnabled;
	}

	public void setSelectEnabled(boolean selectEnabled) {
		this.selectEnabled = selectEnabled;
	}
}
