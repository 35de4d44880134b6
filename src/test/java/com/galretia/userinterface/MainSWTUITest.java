package com.galretia.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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
		final boolean[] agreed = new boolean[1];
		final TabItem[] deviceTab = new TabItem[1];
		final int[] width = new int[1];
		final long end = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!agreed[0] && shell.isVisible() && licence.equals(shell.getText())) {
						agreed[0] = true;
						find(shell, Button.class, agree).notifyListeners(SWT.Selection, new Event());
						break;
					}
					TabFolder folder = shell.isVisible() ? find(shell, TabFolder.class, null) : null;
					if (folder != null && folder.getItemCount() > 0
							&& find((Composite) folder.getItem(0).getControl(), Label.class, manufacturer) != null) {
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
				display.timerExec(200, this);
			}
		});
		new MainSWTUI(display, propertiesFile).launchUI(null, false);

		assertTrue(agreed[0]);
		assertNotNull(deviceTab[0]);
		ApplicationProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().load(propertiesFile);
		assertEquals("true", ApplicationProperties.getInstance().getValue(ApplicationProperties.LICENSEACCEPTED));
		assertEquals(width[0], ApplicationProperties.getInstance().getIntValue(0, "APPWIDTH"));
	}

	/** The first control of the class in the composite, with the text when one is given */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null
					|| text.equals(child instanceof Button ? ((Button) child).getText() : ((Label) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
