package com.galretia.userinterface.interfaces;

import com.galretia.exceptions.ExceptionCantDownloadFile;

import org.eclipse.swt.widgets.Shell;

public interface IUpdateManager {
	boolean checkUpdate() throws ExceptionCantDownloadFile;

	boolean askUI(Shell shell);

	String getNewerVersion();

	void showMessageAfterConfirm();

	void unload();
}
