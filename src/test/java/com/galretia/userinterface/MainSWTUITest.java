/*
 * Drives a real first start of the main window on the SWT display. A temporary user home and the
 * configuration are set first, then launchUI runs the event loop while timers queued beforehand
 * act as the user. One timer waits for the licence dialog and presses agree. The other polls every
 * 200 ms for a visible window whose first tab holds the manufacturer label; it records that tab
 * and the window width, asks to stop and closes the window. After launchUI returns, galretia.xml
 * is reloaded to check that the acceptance and the width were saved.
 */
package com.galretia.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The first start of the program: the licence agreement is accepted with "I agree", the main window opens
 * with the DEVICE tab built, and quitting it keeps the acceptance and the size of the window in galretia.xml.
 */
public class MainSWTUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test
	public void theMainWindowOpensOnTheDeviceTab() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
		String propertiesFile = SystemProperties.getInstance().getUserHomePath() + "galretia.xml";

		final Display display = Display.getDefault();
		final String manufacturer = LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer");
		final String licence = LocaleMessageManager.getInstance().getMessage("$ui.LicenseDialog");
		final String agree = LocaleMessageManager.getInstance().getMessage("$ui.AgreeLicense");
		// One-element arrays let the anonymous timer code store results that the test reads after
		// launchUI returns.
		final boolean[] agreed = new boolean[1];
		final TabItem[] deviceTab = new TabItem[1];
		final int[] width = new int[1];
		// A 30 second deadline for the tab to appear, checked on each poll.
		final long end = System.currentTimeMillis() + 30000;
		UserActions.whenOpen(display, licence, dialog -> {
			agreed[0] = true;
			UserActions.press(dialog, agree);
		});
		display.timerExec(200, new Runnable() {
			public void run() {
				// No window is searched until the licence was agreed, so the licence dialog itself
				// is never taken for the main window.
				for (Shell shell : agreed[0] ? display.getShells() : new Shell[0]) {
					TabFolder folder = shell.isVisible() ? UserActions.find(shell, TabFolder.class, null) : null;
					if (folder != null && folder.getItemCount() > 0
							&& UserActions.find((Composite) folder.getItem(0).getControl(), Label.class, manufacturer) != null) {
						deviceTab[0] = folder.getItem(0);
						width[0] = shell.getBounds().width;
						// File > Exit
						ApplicationProperties.getInstance().askStop();
						shell.close();
						return;
					}
				}
				if (System.currentTimeMillis() > end) {
					// an Error gets out of the loops of the program and its dialogs
					throw new AssertionError("no DEVICE tab");
				}
				// The poll requeues itself, so polling stops only on success or past the deadline.
				display.timerExec(200, this);
			}
		});
		new MainSWTUI(display, propertiesFile).launchUI(null, false);

		assertTrue(agreed[0]);
		assertNotNull(deviceTab[0]);
		// The singleton is cleared first so the values asserted come from the file on disk and not
		// from memory.
		ApplicationProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().load(propertiesFile);
		assertEquals("true", ApplicationProperties.getInstance().getValue(ApplicationProperties.LICENSEACCEPTED));
		assertEquals(width[0], ApplicationProperties.getInstance().getIntValue(0, "APPWIDTH"));
	}
}
