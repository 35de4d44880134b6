/*
 * Password change dialog with new and confirm fields and, when a current password is known, a
 * field to check it first. The OK listener validates the input and, only on success, stores the
 * new password, sets the OK action and closes. On a mismatch it clears the offending field and
 * leaves the dialog open. setOldPassword must be called before open, since createDialog reads it.
 */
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

public final class ChangePasswordDialog extends OKCancelDialog {

	private static final int ELEMVSPACING = 10;

	private String oldPassword;

	private String newPassword;

	private Text oldPasswordText;

	private Text newPasswordText;

	private Text newPasswordConfirmText;

	public ChangePasswordDialog(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.ChangePasswordDialog"), "dialog.changepassword");

	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	private void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	@Override
	protected void createDialog(Composite parent) {

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = ELEMVSPACING;
		parent.setLayout(gridLayout);

		// An empty old password means there is none to check, so the old-password row is not built
		// and the OK check skips it.
		if (!oldPassword.equals("")) {
			Label l1 = new Label(parent, SWT.NONE);
			Skinner.getInstance().skinThis(null, l1);
			l1.setText(LocaleMessageManager.getInstance().getMessage("$ui.OldPassword"));

			oldPasswordText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			oldPasswordText.setLayoutData(gridData);
			oldPasswordText.setText("");

		}

		Label l2 = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, l2);
		l2.setText(LocaleMessageManager.getInstance().getMessage("$ui.NewPassword"));

		newPasswordText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		newPasswordText.setLayoutData(gridData2);
		newPasswordText.setText("");

		Label l3 = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, l3);
		l3.setText(LocaleMessageManager.getInstance().getMessage("$ui.NewPasswordConfirm"));

		newPasswordConfirmText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		GridData gridData3 = new GridData(GridData.FILL_HORIZONTAL);
		newPasswordConfirmText.setLayoutData(gridData3);
		newPasswordConfirmText.setText("");

		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// A wrong current password clears that field and stops here, before the new fields
				// are compared.
				if (!oldPassword.equals("") && !oldPasswordText.getText().equals("" + oldPassword)) {
					oldPasswordText.setText("");
					return;
				}

				// Matching entries are kept for getNewPassword, which stays null until this branch
				// runs.
				if (newPasswordConfirmText.getText().equals("" + newPasswordText.getText())) {
					setNewPassword(newPasswordText.getText());
					setAction(SWT.OK);
					close();
					return;
				}

				// Only the confirm field is cleared on a mismatch, so the user retypes just that
				// one.
				newPasswordConfirmText.setText("");
			}
		});
	}

}
