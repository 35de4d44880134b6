package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.security.PasswordManager;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialog adding an account of the password manager refuses an empty user name.
 */
public class AddUserDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		if (shell != null) {
			shell.dispose();
		}
		SystemProperties.getInstance().cleanUp();
	}

	@Test
	public void anEmptyUserNameIsRefused() throws Exception {
		OptionsDialogTest.configure(tmp.newFolder("home"));
		final Display display = Display.getDefault();
		shell = new Shell(display);
		final PasswordManager passMan = new PasswordManager();
		final String title = LocaleMessageManager.getInstance().getMessage("$ui.AddUser");
		final String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
		final String cancel = LocaleMessageManager.getInstance().getMessage("$ui.Cancel");
		final boolean[] stillOpen = new boolean[1];
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (!dialog.isDisposed() && title.equals(dialog.getText())) {
						// account name given, user name left empty
						OptionsDialogTest.find(dialog, Text.class, null).setText("mail");
						OptionsDialogTest.find(dialog, Button.class, ok).notifyListeners(SWT.Selection, new Event());
						stillOpen[0] = !dialog.isDisposed();
						OptionsDialogTest.find(dialog, Button.class, cancel).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});

		assertEquals(SWT.CANCEL, new AddUserDialog(shell, passMan).open());
		assertTrue(stillOpen[0]);
		assertFalse(passMan.getUserDBIterator().hasNext());
	}
}
