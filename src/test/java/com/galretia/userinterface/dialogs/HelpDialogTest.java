/*
 * Checks that the help dialog opened from the main window loads the English help PDF from the
 * documentation path while the interface language is French. A display timer checks the open
 * shells every 100 ms. It copies the Browser text of the dialog whose title matches, and closes a
 * dialog once the page names a PDF or after about a hundred tries. launchHelp runs with that timer
 * already queued. tearDown restores English and clears the shared SystemProperties and
 * ApplicationProperties for the next test.
 */
package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertTrue;

import com.galretia.userinterface.UserActions;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Locale;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Help > Help content: the help dialog shows the help document of the documentation path, also for a
 * language that has no help document of its own.
 */
public class HelpDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		if (shell != null) {
			shell.dispose();
		}
		LocaleMessageManager.getInstance().setLocale(Locale.ENGLISH);
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test
	public void helpContentShowsTheHelpDocument() throws Exception {
		OptionsDialogTest.configure(tmp.newFolder("home"));
		LocaleMessageManager.getInstance().setLocale(Locale.FRENCH);
		final Display display = Display.getDefault();
		shell = new Shell(display);
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);

		final String title = LocaleMessageManager.getInstance().getMessage("$ui.HelpTitle");
		// A one-element array lets the anonymous Runnable pass the page text back to the test
		// method.
		final String[] page = { "" };
		display.timerExec(100, new Runnable() {
			private int tries = 0;

			public void run() {
				tries++;
				for (Shell dialog : display.getShells()) {
					// The test's own shell is skipped, so only a dialog can be closed.
					if (dialog.isDisposed() || dialog == shell) {
						continue;
					}
					if (title.equals(dialog.getText())) {
						page[0] = UserActions.find(dialog, Browser.class, null).getText();
					}
					// the page is loaded, or no help dialog came (an error instead)
					if (page[0].contains(".pdf") || tries > 100) {
						dialog.close();
						return;
					}
				}
				// Re-arming the timer on each pass keeps the check running every 100 ms until a
				// dialog is closed.
				display.timerExec(100, this);
			}
		});
		topUI.launchHelp(false);

		// The expected link is help_en.pdf although the locale is French, so the English document
		// must stand in for the missing French one.
		assertTrue(page[0], page[0].contains("file://" + SystemProperties.getInstance().getDocumentationPath() + "help_en.pdf"));
	}
}
