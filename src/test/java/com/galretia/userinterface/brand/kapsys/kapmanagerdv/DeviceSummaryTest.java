package com.galretia.userinterface.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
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
		shell.dispose();
	}

	/** The DEVICE tab's summary of the stand-in device, which is the current favorite device */
	private void showSummary() throws Exception {
		folder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		AllRepositories.getInstance().getFavoriteDeviceRepository().add(KaptenStandIns.chosenDevice(folder));
		shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout());
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
		summary = new DeviceSummary(topUI, null);
		summary.createUI(shell);
		summary.updateSummary();
	}

	/** Presses Eject and returns the title and the message of each message box that opened */
	private List<String> eject() throws Exception {
		final List<String> boxes = new ArrayList<String>();
		final Display display = shell.getDisplay();
		final Method modalDialog = Display.class.getDeclaredMethod("getModalDialog");
		final Field handle = MessageBox.class.getDeclaredField("handle");
		modalDialog.setAccessible(true);
		handle.setAccessible(true);
		// the message box runs its own GTK loop, where the timers of the display still run
		Runnable answer = new Runnable() {
			public void run() {
				try {
					Dialog dialog = (Dialog) modalDialog.invoke(display);
					if (dialog instanceof MessageBox && handle.getLong(dialog) != 0) {
						boxes.add(dialog.getText() + ": " + ((MessageBox) dialog).getMessage());
						OS.g_signal_emit_by_name(handle.getLong(dialog), "response\0".getBytes(), SWT.OK);
					}
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
		try {
			summary.getEjectButton().notifyListeners(SWT.Selection, new Event());
		} finally {
			display.timerExec(-1, answer);
		}
		return boxes;
	}

	private static String message(String id) {
		return LocaleMessageManager.getInstance().getMessage(id);
	}

	/** The text of the summary that shows the value, null if none */
	private static Text find(Composite parent, String value) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && value.equals(((Text) child).getText())) {
				return (Text) child;
			}
			Text found = child instanceof Composite ? find((Composite) child, value) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theConfirmedEjectUnplugsTheDeviceFromTheSummary() throws Exception {
		showSummary();
		assertNotNull(find(shell, "1.2.0"));

		assertEquals(List.of(message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceConfirm"),
				message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceSuccess")), eject());
		assertNull(find(shell, "1.2.0"));
	}

	@Test
	public void aDeviceFolderThatIsGoneCannotBeEjected() throws Exception {
		showSummary();
		// the device was unplugged
		folder.renameTo(new File(tmp.getRoot(), "unplugged"));

		assertEquals(List.of(message("$ui.EjectDevice") + ": " + message("$ui.EjectDeviceConfirm"),
				message("$ui.Error") + ": " + message("$ui.EjectDeviceError")), eject());
	}
}
