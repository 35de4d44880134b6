/*
 * Drives the device configuration dialog as a user would and checks what it leaves behind. Each
 * test calls KaptenStandIns.configure, copies a sample device into a temporary folder and builds a
 * MainEditorUI on a fresh shell. chooseFolder registers a handler for the dialog titled with the
 * current device's name and then calls configureDevice. The first test watches the device check
 * task for plug events before and after the choice. The second reads the saved favorites file
 * through a new FavoriteDeviceRepository, as a later start would.
 */
package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FavoriteDeviceRepository;
import com.galretia.userinterface.UserActions;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.inputplugins.BrowseDirUI;
import com.galretia.userinterface.inputplugins.CheckBoxUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Configure device, as the device selector opens it on a fresh start: automatic detection unticked and the
 * folder of a copy of the stand-in device chosen, OK keeps the choice in favoritedevicesrepository.xml and
 * the device check finds the device plugged.
 */
public class ConfigureDeviceDialogTest {
	/**
	 * Gives each test its own folder, so the copied device starts from nothing and is deleted
	 * after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theChosenFolderIsKeptAndTheDeviceIsPlugged() throws Exception {
		KaptenStandIns.configure();
		final File folder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		Shell shell = new Shell(Display.getDefault());
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
		final Vector<String> plugged = new Vector<String>();
		// Records the id of each DeviceInstance that the check task reports as plugged, so the
		// checks before and after the choice can be compared.
		topUI.getCheckDeviceTask().addEventListener(new DeviceAdapter() {
			@Override
			public void devicePlugged(DeviceEvent event) {
				plugged.add(((DeviceInstance) event.getSource()).getId());
			}
		});
		topUI.getCheckDeviceTask().checkNow();
		// Before any folder is chosen the check must report nothing; otherwise the later assertion
		// could pass without the dialog having any effect.
		assertTrue(plugged.isEmpty());

		chooseFolder(topUI, folder);

		String saved = new String(Files.readAllBytes(new File(SystemProperties.getInstance().getUserConfigPath(),
				"favoritedevicesrepository.xml").toPath()), StandardCharsets.UTF_8);
		// The whole saved file is the assertion message, so a failure shows what was written in
		// place of the folder path.
		assertTrue(saved, saved.contains(folder.getPath()));
		topUI.getCheckDeviceTask().checkNow();
		// Exactly one plug event is expected after the choice, and it must carry the copied
		// device's id; a second event or another id fails the comparison with the one-element
		// list.
		assertEquals(List.of("dd_kapten_mobility"), plugged);
		shell.dispose();
	}

	@Test
	public void aFolderWithAnAmpersandInItsNameIsReadBackAtTheNextStart() throws Exception {
		KaptenStandIns.configure();
		// The folder name holds an ampersand, which XML must escape, so reading it back checks
		// that the saved path survives the file's encoding.
		File folder = KaptenStandIns.copySampleDevice(tmp.newFolder("Tom & Jerry"));
		Shell shell = new Shell(Display.getDefault());
		chooseFolder(new MainEditorUI(shell, AllRepositories.getInstance(), null), folder);

		// the file that the next start reads
		FavoriteDeviceRepository saved = new FavoriteDeviceRepository(AllRepositories.getInstance(),
				AllRepositories.getInstance().getFavoriteDeviceRepository().getRepositoryPath());
		// A separate repository on the same path reads the file from disk, not the in-memory
		// repository the dialog updated.
		saved.loadRepository();
		// The chosen folder is expected under transport parameter key "3" of the favorite device.
		assertEquals(folder.getPath(), saved.getFavoriteDevice("dd_kapten_mobility").getTransportParameters().get("3"));
		shell.dispose();
	}

	/** Configure device: automatic detection unticked and the folder chosen, then OK. */
	private static void chooseFolder(MainEditorUI topUI, final File folder) {
		// The title is built from the same message, with the current device's localized base name
		// filled in, so the match holds in any language.
		String title = LocaleMessageManager.getInstance().getMessage("$ui.Configuration",
				new String[] { topUI.getCurrentDeviceInstance().getLocalizedBaseName() });
		// The handler is registered before configureDevice is called, so it is in place when the
		// dialog with this title opens.
		UserActions.whenOpen(topUI.getShell().getDisplay(), title, dialog -> {
			CheckBoxUI automatic = UserActions.find(dialog, CheckBoxUI.class, null);
			automatic.setSelection(false);
			// In SWT, setSelection sends no event, so a Selection event is sent by hand and the
			// dialog's listeners react as they would to a click.
			automatic.notifyListeners(SWT.Selection, new Event());
			// what the folder chooser of the Select button gives back
			UserActions.find(dialog, BrowseDirUI.class, null).setText(folder.getPath());
			UserActions.press(dialog, LocaleMessageManager.getInstance().getMessage("$ui.OK"));
		});
		topUI.configureDevice();
	}
}
