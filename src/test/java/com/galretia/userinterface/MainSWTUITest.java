package com.galretia.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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
 * The start of the program: the main window opens with the DEVICE tab built, and quitting it
 * keeps the size of the window in galretia.xml.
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
		// the licence was accepted at an earlier start, as the program stores it
		new File(propertiesFile).getParentFile().mkdirs();
		ApplicationProperties.getInstance().load(propertiesFile);
		ApplicationProperties.getInstance().setValue(ApplicationProperties.LICENSEACCEPTED, "true");
		ApplicationProperties.getInstance().save();
		ApplicationProperties.getInstance().cleanUp();

		final Display display = Display.getDefault();
		final String manufacturer = LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer");
		final TabItem[] deviceTab = new TabItem[1];
		final int[] width = new int[1];
		final long end = System.currentTimeMillis() + 30000;
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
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

		assertNotNull(deviceTab[0]);
		ApplicationProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().load(propertiesFile);
		assertEquals(width[0], ApplicationProperties.getInstance().getIntValue(0, "APPWIDTH"));
	}

	/** The first control of the class in the composite, with the text when one is given */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Label) child).getText()))) {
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
