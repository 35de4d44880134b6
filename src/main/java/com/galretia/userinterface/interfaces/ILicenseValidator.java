package com.galretia.userinterface.interfaces;

public interface ILicenseValidator {
	void setCentered(boolean centered);

	void setRootWindow(boolean rootWindow);

	int open();
}
