package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that asks for a password.
 */
public final class PasswordDialog
		extends OKCancelDialog {

	/**
	 * the password to ask for.
	 */
	private String password;

	/**
	 * the Text control containing the value entered.
	 */
	private Text passwordText;

	/**
	 * constructor.
	 * @param shellParam
	 *            the shell that will be the parent of this window.
	 */
	public PasswordDialog(final Shell shellParam) {
		// "dialog.password" is the skinner id for this dialog.
		super(shellParam, (LocaleMessageManager.getInstance().getMessage("$ui.PasswordDialog")), "dialog.password");
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param passwordParam the password to set
	 */
	public void setPassword(final String passwordParam) {
		this.password = passwordParam;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.galretia.userinterface.dialogs.OKCancelDialog#createDialog(
	 *  org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createDialog(final Composite dialogcontent) {

		// override the createDialog method

		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(layout);

		final Label passwordLabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".label", passwordLabel);
		passwordLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Password"));

		// SWT.PASSWORD masks the typed characters.
		this.passwordText = new Text(dialogcontent, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Skinner.getInstance().skinThis(".input", passwordText);
		passwordText.setText("");

		// add a SelectionAdapter for the OK button to verify the password
		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				// Compares against the string form of the expected password; only a match records
				// OK and closes.
				if (passwordText.getText().equals("" + password)) {
					setAction(SWT.OK);
					close();
				}
				else {
					// On a mismatch the field is cleared so the user must retype.
					passwordText.setText("");
				}
			}
		});
	}

}
