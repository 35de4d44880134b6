package com.galretia.userinterface.dialogs;

import com.galretia.security.PasswordManager;
import com.galretia.security.PasswordRepository;
import com.galretia.security.UserInfo;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog that allows to manage the users in the user repository.
 */
public final class PasswordManagerDialog
		extends OKCancelDialog {

	/** width of the table. */
	private static final int TABLEWIDTH = 300;

	/** height of the table. */
	private static final int TABLEHEIGHT = 200;

	/** user data base. */
	private PasswordManager passMan;

	/** password repository. */
	private PasswordRepository passRepo;

	/** binds to graphics components. */
	private Table passwordTable;

	/** binds to graphics components. */
	private TableColumn colName;

	/** binds to graphics components. */
	private TableColumn colUser;

	/** binds to graphics components. */
	private TableColumn colPassword;

	/** binds to graphics components. */
	private Button editBt;

	/** binds to graphics components. */
	private Button deleteBt;

	/** binds to graphics components. */
	private Button checkPass;

	/** the account selected in the table. */
	private String selectedAccount;

	/**
	 * Constructor.
	 * @param shellParam
	 *            parent shell
	 * @param repoParam
	 *            user repository to manage
	 */
	public PasswordManagerDialog(final Shell shellParam, final PasswordRepository repoParam) {
		super(shellParam, (LocaleMessageManager.getInstance().getMessage("$ui.PasswordManager")),
				"dialog.passwordmanager");

		passRepo = repoParam;
		// Add, edit and delete act on this user database at once; the repository is written only
		// from the OK handler.
		passMan = passRepo.getUserDB();
	}

	/**
	 * creates the content of the dialog box.
	 * @param dialogcontent
	 *            the shell where the widgets should be drawn
	 */
	@Override
	protected void createDialog(final Composite dialogcontent) {
		// table with all the usernames

		// create the global layout
		dialogcontent.setLayout(new GridLayout(2, false));

		// FULL_SELECTION selects the whole row; widthHint and heightHint give a 300 by 200 pixel
		// starting size.
		passwordTable = new Table(dialogcontent, SWT.FULL_SELECTION | SWT.BORDER);
		final GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tableData.widthHint = TABLEWIDTH;
		tableData.heightHint = TABLEHEIGHT;
		passwordTable.setLayoutData(tableData);
		passwordTable.setLinesVisible(true);
		passwordTable.setHeaderVisible(true);
		colName = new TableColumn(passwordTable, SWT.NONE);
		colName.setText(LocaleMessageManager.getInstance().getMessage("$ui.colname"));

		colUser = new TableColumn(passwordTable, SWT.NONE);
		colUser.setText(LocaleMessageManager.getInstance().getMessage("$ui.coluser"));

		colPassword = new TableColumn(passwordTable, SWT.NONE);
		colPassword.setText(LocaleMessageManager.getInstance().getMessage("$ui.colpassword"));

		this.passwordTable.addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetDefaultSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(final SelectionEvent e) {
				// show a dialog to edit the selected user
				final AddUserDialog dlg = new AddUserDialog(dialogcontent.getShell(), passMan);

				// search the current selected username
				final TableItem[] selectedItem = PasswordManagerDialog.this.passwordTable.getSelection();
				// A double-click with no selection does nothing.
				if (selectedItem.length == 0) {
					return;
				}
				// Column 0 holds the user id that edit() and delUser() take.
				dlg.edit(selectedItem[0].getText(0));
				dlg.open();
				// Runs before fillTable, so selectedAccount still names the edited user while the
				// rebuilt table has no selection.
				updateControlState();

				// ok we can fill the table
				fillTable();
			}

			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {
				updateControlState();
			}
		});

		// buttons to manage the passwords
		final Composite btPanel = new Composite(dialogcontent, SWT.NONE);
		btPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		final FillLayout btLayout = new FillLayout(SWT.VERTICAL);
		btLayout.spacing = 5;
		btPanel.setLayout(btLayout);

		// add a button to put a new password
		final Button addBt = new Button(btPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, addBt);
		addBt.setText(LocaleMessageManager.getInstance().getMessage("$ui.newuser"));
		addBt.addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {

				// show a dialog to put a new user
				new AddUserDialog(dialogcontent.getShell(), passMan).open();
				// ok we can fill the table
				fillTable();
				updateControlState();
			}
		});

		// add a button for the edit action
		editBt = new Button(btPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, editBt);
		editBt.setText(LocaleMessageManager.getInstance().getMessage("$ui.edituser"));
		editBt.addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {

				// show a dialog to edit the selected user
				final AddUserDialog dlg = new AddUserDialog(dialogcontent.getShell(), passMan);
				// search for the selected match
				final TableItem[] tbItem = passwordTable.getSelection();
				if (tbItem.length == 0) {
					return;
				}
				dlg.edit(tbItem[0].getText(0));
				dlg.open();
				// ok we can fill the table
				fillTable();
				// fillTable clears the table and its selection, so this leaves edit and delete
				// disabled and selectedAccount empty.
				updateControlState();
			}
		});

		// add a button for the delete action
		deleteBt = new Button(btPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, deleteBt);
		deleteBt.setText(LocaleMessageManager.getInstance().getMessage("$ui.deleteuser"));
		deleteBt.addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {

				// search for the selected match
				final TableItem[] tbItem = passwordTable.getSelection();
				if (tbItem.length == 0) {
					return;
				}

				passMan.delUser(tbItem[0].getText(0));
				// ok we can fill the table
				fillTable();
				updateControlState();
			}
		});

		// a button to show the password
		checkPass = new Button(dialogcontent, SWT.CHECK);
		Skinner.getInstance().skinThis(null, checkPass);
		checkPass.setText(LocaleMessageManager.getInstance().getMessage("$ui.showpass"));
		checkPass.addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {

				// ok we can fill the table
				fillTable();
				updateControlState();
			}
		});

		getOkButton().addSelectionListener(new SelectionAdapter() {
			/**
			 * event caught.
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(
			 *  org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {
				setAction(SWT.OK);
				// Saves before closing; Cancel never calls save().
				savePasswords();
				close();
			}
		});

		// ok we can fill the table
		fillTable();
		// Must follow fillTable so the rows exist; a name given to select() that matches no row
		// leaves nothing selected, and updateControlState then resets selectedAccount to "".
		createSelection();
		updateControlState();
	}

	/**
	 * selects the username set in parameter.
	 * @param username
	 *            the username to select
	 */
	public void select(final String username) {
		// Has effect only if called before the dialog content is built, since createSelection
		// reads it there.
		selectedAccount = username;
	}

	/**
	 * creates the selection on the table.
	 */
	private void createSelection() {
		for (int i = 0; i < passwordTable.getItemCount(); i++) {
			if (passwordTable.getItem(i).getText().equals(selectedAccount)) {
				passwordTable.select(i);
				return;
			}
		}
	}

	/**
	 * updates the state of the controls according to the selection in the table.
	 */
	private void updateControlState() {
		// enable/disable the edit and delete buttons depending on the current selection state.
		final TableItem[] selectedItems = passwordTable.getSelection();
		boolean selectionMade = false;
		if (selectedItems.length != 0) {
			// getText() returns column 0, the user id.
			selectedAccount = selectedItems[0].getText();
			selectionMade = true;
		}
		else {
			selectedAccount = "";
		}
		deleteBt.setEnabled(selectionMade);
		editBt.setEnabled(selectionMade);
	}

	/**
	 * fill table with users.
	 */
	private void fillTable() {
		// create the table items
		passwordTable.removeAll();

		final Iterator<?> iter = passMan.getUserDBIterator();

		while (iter.hasNext()) {

			final String userID = (String) iter.next();
			// Every id from the iterator must have a UserInfo; a missing one throws
			// NullPointerException below.
			final UserInfo userInfo = passMan.getUserInfo(userID);

			final TableItem ti = new TableItem(passwordTable, SWT.NONE);

			ti.setText(0, userID);
			ti.setText(1, userInfo.getUsername());

			// Passwords are shown only while the checkbox is ticked; otherwise a fixed five-star
			// mask is shown, whatever the length.
			if (checkPass.getSelection()) {
				ti.setText(2, userInfo.getPassword());
			}
			else {
				ti.setText(2, "*****");
			}
		}
		// Resizes each column to fit the new content.
		colName.pack();
		colUser.pack();
		colPassword.pack();
	}

	/**
	 * 
	 * save the password repository.
	 * 
	 */
	private void savePasswords() {
		passRepo.save();
	}

	/**
	 * return the user selected in the Dialog.
	 * @return the user selected in the Dialog or an empty string if no user is selected
	 */
	public String getSelectedUser() {
		// Empty after content is built with no selection; before that it is whatever select()
		// stored, or null.
		return selectedAccount;
	}
}
