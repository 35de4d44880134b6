package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class is a specialized CloseDialog, with a big enough Text read only, and a dynamic read of the license file
 * matching the current locale language.
 */
public class LicenseDialog extends CloseDialog {
	private static final int DIALOGMINWIDTH = 500;
	private static final int DIALOGMINHEIGHT = 400;
	/**
	 * These hints give the text area a preferred size of 600x400. The shell can shrink to 500x400.
	 */
	private static final int BOXWIDTH = 600;
	private static final int BOXHEIGHT = 400;

	/**
	 * Create the dialog.
	 * @param shell the parent shell of the dialog.
	 */
	public LicenseDialog(final Shell shell) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.LicenseDialog"), "dialog.license");
	}

	@Override
	public final void createDialog(final Composite composite) {
		// Set minimum size for the shell
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		composite.setLayout(gl);

		Text txt = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.WRAP);
		Skinner.getInstance().skinThis(".text", txt);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = BOXWIDTH;
		gd.heightHint = BOXHEIGHT;
		txt.setLayoutData(gd);

		// Get the locale language
		String locale = LocaleMessageManager.getInstance().getLocale().getLanguage();
		// Get license file path
		String licensePath = SystemProperties.getInstance().getLicensePath() + "eula_";
		// Testing if a eula_<locale>.txt file exists,
		// or it take the default eula_en.txt
		String licenseFileName = licensePath + locale + ".txt";
		// Falls back to eula_en.txt only when the localized file is missing and the language isn't
		// English.
		if (FileHelper.fileExist(licenseFileName) == false && !locale.equalsIgnoreCase("en")) {
			licenseFileName = licensePath + "en.txt";
		}
		// Read as UTF-8. A null result, such as when even the English file is missing, shows the
		// NoLicenseFile message instead.
		String content = FileHelper.readTextFile(licenseFileName, "UTF-8");
		// Set content
		if (content == null) {
			txt.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoLicenseFile"));
		} else {
			txt.setText(content);
		}
		// Set text as read only
		txt.setEditable(false);
	}

	@Override
	protected void dialogCreated() {
	}

	/**
	 * No-op.
	 *
	 * @param e
	 *            the event that triggers the closing of the dialog.
	 */
	@Override
	protected void specificClose(final ShellEvent e) {
	}
}
