/*
 * Opens the options dialog, picks French in its language combo and confirms with OK. It then
 * checks both the live message language and the value reloaded from the user's galretia.xml. A
 * Runnable queued with asyncExec before open does the clicking when the display next dispatches
 * events while the dialog is shown. The configure helper, also used by HelpDialogTest, sets the
 * launch, home and user home paths on the SystemProperties singleton. tearDown disposes the shell
 * and resets those singletons and the English locale.
 */
package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;

import com.galretia.userinterface.UserActions;
import com.galretia.configuration.brand.kapsys.kapmanagerdv.Configurator;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Options: the language chosen in the dialog is saved in galretia.xml and becomes
 * the language of the messages.
 */
public class OptionsDialogTest {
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
	public void theChosenLanguageIsSavedInGalretiaXml() throws Exception {
		configure(tmp.newFolder("home"));
		String propertiesFile = SystemProperties.getInstance().getUserHomePath() + "galretia.xml";
		// Loading this file first ties ApplicationProperties to the temporary home, whose
		// galretia.xml is reloaded at the end.
		ApplicationProperties.getInstance().load(propertiesFile);
		LocaleMessageManager.getInstance().setLocale(Locale.ENGLISH);

		final Display display = Display.getDefault();
		shell = new Shell(display);
		final String title = LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog");
		final String ok = LocaleMessageManager.getInstance().getMessage("$ui.OK");
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (!dialog.isDisposed() && title.equals(dialog.getText())) {
						Combo languages = UserActions.find(dialog, Combo.class, null);
						// The position of "fr" in LANG_CODES is used as the combo index, so the
						// combo must list languages in that array's order.
						languages.select(Arrays.asList(LocaleMessageManager.LANG_CODES).indexOf("fr"));
						// Notifying the OK button's Selection listeners stands for a click, since
						// no real mouse event is produced.
						UserActions.find(dialog, Button.class, ok).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		OptionsDialog dialog = new OptionsDialog(shell);
		dialog.setCentered(true);

		// An SWT.OK result from open shows that the dialog was closed through OK.
		assertEquals(SWT.OK, dialog.open());
		assertEquals("fr", LocaleMessageManager.getInstance().getLangCode());
		// Clearing the singleton before reloading makes the last assertion read the value from
		// disk rather than the one held in memory.
		ApplicationProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().load(propertiesFile);
		assertEquals("fr", ApplicationProperties.getInstance().getValue(ApplicationProperties.UILANG));
	}

	/** The KAPSYSDV configuration, with the program's folder as launch path and the given user home */
	static void configure(File userHome) {
		new Configurator().configure();
		// new File("").getAbsolutePath() is the working directory. Every path ends with a
		// separator because callers append file names directly, as with getUserHomePath() +
		// "galretia.xml".
		String launchPath = new File("").getAbsolutePath() + File.separator;
		SystemProperties.getInstance().setLaunchPath(launchPath);
		SystemProperties.getInstance().setHomePath(launchPath + "resources" + File.separator);
		SystemProperties.getInstance().setUserHomePath(userHome.getPath() + File.separator);
	}
}
