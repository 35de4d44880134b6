/*
 * Adds an account through the password manager dialog and its New dialog, then reads
 * passwordrepository.xml into a fresh repository to check it. Both dialogs block in open, so the
 * user's steps are queued with asyncExec and run from their event loops. The outer step finds the
 * manager window, queues the inner step, presses New and then OK. The inner step fills the New
 * dialog and presses its OK. The home folder comes from OptionsDialogTest.configure and is cleared
 * after the test.
 */
package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;

import com.galretia.userinterface.UserActions;
import com.galretia.security.PasswordRepository;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Password manager > New: the account given in the dialog is kept in passwordrepository.xml.
 */
public class AddUserDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		// The shell is still null when the test failed before creating it.
		if (shell != null) {
			shell.dispose();
		}
		SystemProperties.getInstance().cleanUp();
	}

	@Test
	public void anAddedAccountIsInThePasswordRepository() throws Exception {
		OptionsDialogTest.configure(tmp.newFolder("home"));
		final Display display = Display.getDefault();
		shell = new Shell(display);
		final PasswordRepository repository = new PasswordRepository();
		repository.loadRepository();
		final String manager = LocaleMessageManager.getInstance().getMessage("$ui.PasswordManager");
		final String addUser = LocaleMessageManager.getInstance().getMessage("$ui.AddUser");
		final String newUser = LocaleMessageManager.getInstance().getMessage("$ui.newuser");
		final String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
		display.asyncExec(new Runnable() {
			public void run() {
				final Shell passwords = dialog(display, manager);
				// the New button opens the dialog, which runs until its OK is pressed
				display.asyncExec(new Runnable() {
					public void run() {
						Shell dialog = dialog(display, addUser);
						// Fields are taken by position among the siblings of the first text field:
						// indexes 1, 3 and 5 get the service, user name and password, so this
						// depends on the order of the dialog's controls.
						Control[] fields = UserActions.find(dialog, Text.class, null).getParent().getChildren();
						((Text) fields[1]).setText("mail");
						((Text) fields[3]).setText("bob");
						((Text) fields[5]).setText("secret");
						UserActions.find(dialog, Button.class, ok).notifyListeners(SWT.Selection, new Event());
					}
				});
				UserActions.find(passwords, Button.class, newUser).notifyListeners(SWT.Selection, new Event());
				UserActions.find(passwords, Button.class, ok).notifyListeners(SWT.Selection, new Event());
			}
		});

		// open returns only after the queued steps press OK, and is expected to return SWT.OK.
		assertEquals(SWT.OK, new PasswordManagerDialog(shell, repository).open());
		// A second repository loaded from disk shows the account was written to the file, not only
		// held in memory.
		PasswordRepository saved = new PasswordRepository();
		saved.loadRepository();
		assertEquals("bob", saved.getUserDB().getUserInfo("mail").getUsername());
		assertEquals("secret", saved.getUserDB().getUserInfo("mail").getPassword());
	}

	private static Shell dialog(Display display, String title) {
		for (Shell dialog : display.getShells()) {
			// Disposed shells are skipped; the result is null when no open window has the title.
			if (!dialog.isDisposed() && title.equals(dialog.getText())) {
				return dialog;
			}
		}
		return null;
	}
}
