/*
 * Shows the licence text read-only in an OK/Cancel dialog whose buttons read as agree and
 * disagree, and reports the choice through the dialog action. createDialog loads the licence file
 * for the current language, falling back to English, and leaves the action at SWT.CANCEL unless
 * the agree button is pressed.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.interfaces.ILicenseValidator;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseValidator extends OKCancelDialog implements ILicenseValidator {
	private static final int DIALOGMINWIDTH = 500;
	private static final int DIALOGMINHEIGHT = 400;

	private static final int BOXWIDTH = 600;
	private static final int BOXHEIGHT = 400;

	public LicenseValidator(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.LicenseDialog"), "dialog.license");
	}

	public final void createDialog(Composite parent) {
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		// InfoBox
		GridLayout gridlayout = new GridLayout();
		gridlayout.numColumns = 1;
		parent.setLayout(gridlayout);

		Text textbox = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		Skinner.getInstance().skinThis(".text", textbox);
		GridData listdata = new GridData(SWT.FILL, SWT.FILL, true, true);
		listdata.widthHint = BOXWIDTH;
		listdata.heightHint = BOXHEIGHT;
		textbox.setLayoutData(listdata);

		// For language "fr" this builds <licensePath>eula_fr.txt; if that file does not exist the
		// path becomes <licensePath>eula_en.txt, while for "en" no other file is tried.
		String locale = LocaleMessageManager.getInstance().getLocale().getLanguage();
		String filepath = SystemProperties.getInstance().getLicensePath() + "eula_";
		String licensefile = filepath + locale + ".txt";
		if(!FileHelper.fileExist(licensefile) && !locale.equalsIgnoreCase("en")) {
			licensefile = filepath + "en.txt";
		}

		String text = FileHelper.readTextFile(licensefile, "UTF-8");
		// When no text could be read, the localized no-licence message is shown so the dialog
		// still opens with content.
		if(text == null) {
			text = LocaleMessageManager.getInstance().getMessage("$ui.NoLicenseFile");
		}

		textbox.setText(text);
		textbox.setEditable(false);

		getCancelButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.DisagreeLicense"));
		getOkButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.AgreeLicense"));

		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAction(SWT.OK);
				close();
			}
		});

		// Set as the default so that closing the dialog any other way leaves SWT.CANCEL; only the
		// agree listener switches it to SWT.OK before closing.
		setAction(SWT.CANCEL);
	}

	protected void specificClose(ShellEvent event) {
	}

	protected void dialogCreated() {
	}
}
