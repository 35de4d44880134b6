package com.galretia.userinterface.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.UserActions;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Eject button of the DEVICE tab, on a copy of the stand-in device chosen in Configure device: each
 * message box it opens is answered with OK, as a user does.
 */
public class DeviceSummaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;
	private File folder;
	private DeviceSummary summary;

	@BeforeClass
	public static void configure() throws Exception {
		KaptenStandIns.configure();
	}

	@After
	public void tearDown() {
		// shell is set by showSummary, so every test must call it first.
		shell.dispose();
	}

	/** The DEVICE tab's summary of the stand-in device, which is the current favorite device */
	private void showSummary() throws Exception {
		folder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		// Added as favourite before the summary is built, because the summary shows the favourite
		// device.
		AllRepositories.getInstance().getFavoriteDeviceRepository().add(KaptenStandIns.chosenDevice(folder));
		shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout());
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
		summary = new DeviceSummary(topUI, null);
		summary.createUI(shell);
		// Fills the fields from the copied device, so its text 1.2.0 is shown.
		summary.updateSummary();
	}

	/** Presses Eject and returns the title and the message of each message box that opened */
	private List<String> eject() throws Exception {
		// Only the listeners run. Every box answers OK, the confirmation included.
		return UserActions.answerMessageBoxes(shell.getDisplay(),
				() -> summary.getEjectButton().notifyListeners(SWT.Selection, new Event()));
	}

	private static String message(String id) {
		return LocaleMessageManager.getInstance().getMessage(id);
	}

	@Test
	public void theConfirmedEjectUnplugsTheDeviceFromTheSummary() throws Exception {
		showSummary();
		// 1.2.0 is shown while the device is present. Its absence after Eject shows the summary
		// dropped it.
		assertNotNull(UserActions.find(shell, Text.class, "1.2.0"));

		assertEquals(List.of(message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceConfirm"),
				message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceSuccess")), eject());
		assertNull(UserActions.find(shell, Text.class, "1.2.0"));
	}

	@Test
	public void aDeviceFolderThatIsGoneCannotBeEjected() throws Exception {
		showSummary();
		// the device was unplugged
		folder.renameTo(new File(tmp.getRoot(), "unplugged"));

		// The confirmation still comes first, and the error takes the place of the success
		// message.
		assertEquals(List.of(message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceConfirm"),
				message("$ui.Error") + ": " + message("$ui.EjectDeviceError")), eject());
	}
}
