package com.galretia.userinterface.medialibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio library tab, built by the main window with the media-tab feature switched on,
 * lists the MP3 files of its folder once scanned, and synchronizes the selected ones to the device.
 */
public class AudioLibUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test(timeout = 120000)
	public void theMp3FilesOfTheLibraryFolderAreListedAndSynchronizeTheSelectionCopiesThemToTheDevice() throws Exception {
		configureWithMediaTabs(tmp.newFolder("home"));
		// the chosen device: a player taking MP3 files, appearing as a folder
		AllRepositories repos = AllRepositories.getInstance();
		File device = tmp.newFolder("device");
		// The device folder lies inside the temporary root as well, so the copies vanish with the
		// test.
		TestMediaFiles.useFolderPlayer(repos, tmp.getRoot(), device);

		// each title tag is its file name, as listed before and after the tags load
		File music = tmp.newFolder("music");
		TestMediaFiles.writeMp3(new File(music, "one.mp3"), "title=one.mp3");
		TestMediaFiles.writeMp3(new File(music, "two.mp3"), "title=two.mp3");
		// Added before the window is built, so the first scan covers the folder.
		AudioLibDirectory.getInstance().addFolder(music.getPath(), true);

		Display display = Display.getDefault();
		// the display belongs to the thread of the test, which a time limit runs apart
		Shell shell = new Shell(display);
		AudioLibUI audioLibUI = openAudioLib(shell, repos);
		assertNotNull(audioLibUI);
		Table list = findTable(audioLibUI.getPaneContent());
		assertNotNull(list);

		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s, dispatching events, until the scan has ended and both rows are shown.
		while ((audioLibUI.getMediaLib().isScanning() || list.getItemCount() < 2) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}

		assertEquals(2, list.getItemCount());
		String[] titles = { list.getItem(0).getText(0), list.getItem(1).getText(0) };
		// The row order is not fixed, so the titles are sorted before they are compared.
		Arrays.sort(titles);
		assertArrayEquals(new String[] { "one.mp3", "two.mp3" }, titles);

		// Library > Synchronize the selection
		list.selectAll();
		String sync = LocaleMessageManager.getInstance().getMessage("$ui.SyncSelectionMenu");
		// The menu item is found by its localized text in every menu of the bar; entries without a
		// submenu are skipped. If nothing matches, nothing is sent and the wait below runs its
		// full 60 s.
		for (MenuItem menu : shell.getMenuBar().getItems()) {
			for (MenuItem item : menu.getMenu() == null ? new MenuItem[0] : menu.getMenu().getItems()) {
				if (sync.equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
		// The copy runs apart from the UI; this waits up to 60 s, dispatching events, for both
		// files.
		end = System.currentTimeMillis() + 60000;
		while (copied(device).size() < 2 && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// copied() sorts the names and looks at any depth, so neither the copy order nor the
		// device's subfolders matter.
		assertEquals(Arrays.asList("one.mp3", "two.mp3"), copied(device));
		shell.dispose();
	}

	/** Sets the program up in a fresh home, with the media tab that KAPSYSDV hides */
	static void configureWithMediaTabs(File home) throws Exception {
		// user.home and the launch path must be set before setConfig, which places the user home
		// under user.home.
		System.setProperty("user.home", home.getPath());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
		ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserHomePath() + "galretia.xml");
		// KAPSYSDV hides the media tabs, and runs no flows
		SystemProperties.getInstance().setFeatureMediaTab(true);
		SystemProperties.getInstance().setMediaCatcherOnly(false);
	}

	/** Builds the main window in the shell with the audio library tab, which it returns */
	static AudioLibUI openAudioLib(Shell shell, AllRepositories repos) {
		// The main window builds its tabs from the UI repository
		UIRepository.getInstance().addMainTab(new MainTab("AUDIO", "$ui.AudioLibTabTitle", null, null, null,
				AudioLibUI.class.getName(), new Hashtable<String, String>(), new Vector<MainTab>()));
		MainEditorUI topUI = new MainEditorUI(shell, repos, null);
		topUI.mainInterface(null);
		return (AudioLibUI) topUI.getEditorFromId("AUDIO");
	}

	/** The names of the MP3 files in the device folder */
	private static List<String> copied(File device) throws Exception {
		// try-with-resources closes the walk. Files.walk also visits subfolders, so copies in any
		// subfolder of the device count.
		try (Stream<Path> files = Files.walk(device.toPath())) {
			return files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".mp3")).sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * Depth-first in child order: returns the first Table met, or null when the tree of controls
	 * has none.
	 */
	static Table findTable(Control control) {
		if (control instanceof Table) {
			return (Table) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Table table = findTable(child);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}
}
