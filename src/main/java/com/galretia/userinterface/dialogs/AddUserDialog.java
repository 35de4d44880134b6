/*
 * Shows an OK/Cancel dialog that takes an account name, user name and password and, on OK, stores
 * them through the PasswordManager. Calling edit beforehand preloads an existing account's values,
 * because createDialog copies the edit fields into the text boxes only while building them. An
 * edited account is deleted under its old name and then added with the entered values, so renaming
 * it leaves a single entry.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.security.PasswordManager;
import com.galretia.security.UserInfo;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class AddUserDialog extends OKCancelDialog {

	private PasswordManager passMan;
	
	private Text nameText;
	private Text userText;
	private Text passText;
	
	/**
	 * Null means the dialog adds a new account; when non-null, it holds the name of the account
	 * being edited.
	 */
	private String editAccount;
	private String editUser;
	private String editPassword;
	
	public AddUserDialog(Shell parent, PasswordManager passMan) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.AddUser"), "dialog.adduser");
		this.passMan = passMan;
	}

	@Override
	protected void createDialog(Composite dialogcontent) {
		dialogcontent.setLayout(new GridLayout(2, false));
		
		Label nameLabel = new Label(dialogcontent,SWT.NONE);
		nameLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.accountname"));
		this.nameText = new Text(dialogcontent, SWT.BORDER);

		Label userLabel = new Label(dialogcontent,SWT.NONE);
		userLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.username"));
		this.userText = new Text(dialogcontent, SWT.BORDER);
		if (editUser != null)
			userText.setText(editUser);

		Label passLabel = new Label(dialogcontent,SWT.NONE);
		passLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.password"));
		this.passText = new Text(dialogcontent, SWT.BORDER);
		// Typed characters are displayed as '*'.
		passText.setEchoChar('*');
		if (editPassword != null)
			passText.setText(editPassword);

		if (editAccount != null)
			nameText.setText(editAccount);

		this.getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Removing the old name first means that if the account name was changed in the
				// dialog, the entry under the previous name does not remain.
				if (editAccount != null)
					passMan.delUser(editAccount);
				passMan.addUser(nameText.getText(), userText.getText(), passText.getText());
				close();
			}
		});
	}

	/**
	 * Has effect only if called before the dialog content is created. It reads the stored user
	 * name and password for accountName from the PasswordManager.
	 */
	public void edit(String accountName) {
		this.editAccount = accountName;
		
		UserInfo info = passMan.getUserInfo(editAccount);
		this.editUser = info.getUsername();
		this.editPassword = info.getPassword();
	}
}
