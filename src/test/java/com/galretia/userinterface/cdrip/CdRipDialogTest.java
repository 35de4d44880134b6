/*
 * Opens the CD import dialog from the main editor's menu and presses Read. It expects an error
 * dialog showing the code ERR-DD-CDR001 and the unsupported feature message. The window handlers
 * are queued before the menu item fires, because the code after notifyListeners reads results that
 * only those handlers record. Inside the dialog handler, the error handler is queued before Read
 * is pressed, then Close is pressed.
 */
package com.galretia.userinterface.cdrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.UserActions;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Tools > Import an audio CD (a screen the KAPSYSDV configuration hides, switched on here): with no native
 * library to read the disc, Read reports that CD import is not supported on this system.
 */
public class CdRipDialogTest {

	@Test
	public void readingADiscReportsThatItIsNotSupported() throws Exception {
		KaptenStandIns.configure();
		SystemProperties.getInstance().setFeatureCdRip(true);
		final LocaleMessageManager messages = LocaleMessageManager.getInstance();
		final Shell shell = new Shell(Display.getDefault());
		final Display display = shell.getDisplay();
		new MainEditorUI(shell, AllRepositories.getInstance(), null).mainInterface(null);
		// The menu bar is searched when the shell has one, otherwise its pop-up menu.
		MenuItem cdRip = find(shell.getMenuBar() != null ? shell.getMenuBar() : shell.getMenu(), messages.getMessage("$ui.CdRip"));
		// Synchronized list filled from the timer handler and read by the final assertion.
		final List<String> reported = new Vector<String>();

		UserActions.whenOpen(display, messages.getMessage("$ui.CdRipTitle"), dialog -> {
			// Queued before Read is pressed, so it is already polling when the error window opens.
			UserActions.whenOpen(display, messages.getMessage("$ui.Error"), error -> {
				assertNotNull(UserActions.find(error, Label.class, "ERR-DD-CDR001"));
				reported.add(UserActions.find(error, Label.class, messages.getMessage("$ui.UnsupportedFeature")).getText());
				UserActions.press(error, messages.getMessage("$ui.OK"));
			});
			UserActions.press(dialog, messages.getMessage("$ui.CdRipRead"));
			UserActions.press(dialog, messages.getMessage("$ui.Close"));
		});
		cdRip.notifyListeners(SWT.Selection, new Event());

		assertEquals(List.of(messages.getMessage("$ui.UnsupportedFeature")), reported);
		shell.dispose();
	}

	/** The item of the menu or of its sub-menus with the text */
	private static MenuItem find(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			// Depth first: an item whose text matches wins, otherwise its sub-menu is searched;
			// the result is null when nothing matches anywhere.
			MenuItem found = text.equals(item.getText()) ? item : item.getMenu() != null ? find(item.getMenu(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
