package com.galretia.userinterface.medialibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio library tab, built by the main window with the media-tab feature switched on,
 * lists the MP3 files of its folder once scanned.
 */
public class AudioLibUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		if (shell != null) {
			shell.dispose();
		}
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test
	public void theMp3FilesOfTheLibraryFolderAreListedAfterTheScan() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
		ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserHomePath() + "galretia.xml");
		// KAPSYSDV hides the media tabs
		SystemProperties.getInstance().setFeatureMediaTab(true);

		File music = tmp.newFolder("music");
		mp3(new File(music, "one.mp3"));
		mp3(new File(music, "two.mp3"));
		AudioLibDirectory.getInstance().addFolder(music.getPath(), true);

		// The main window builds its tabs from the UI repository
		UIRepository.getInstance().addMainTab(new MainTab("AUDIO", "$ui.AudioLibTabTitle", null, null, null,
				AudioLibUI.class.getName(), new Hashtable<String, String>(), new Vector<MainTab>()));
		Display display = Display.getDefault();
		shell = new Shell(display);
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
		topUI.mainInterface(null);

		AudioLibUI audioLibUI = (AudioLibUI) topUI.getEditorFromId("AUDIO");
		assertNotNull(audioLibUI);
		Table list = findTable(audioLibUI.getPaneContent());
		assertNotNull(list);

		long end = System.currentTimeMillis() + 20000;
		while ((audioLibUI.getMediaLib().isScanning() || list.getItemCount() < 2) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}

		assertEquals(2, list.getItemCount());
		String[] titles = { list.getItem(0).getText(0), list.getItem(1).getText(0) };
		Arrays.sort(titles);
		assertArrayEquals(new String[] { "one.mp3", "two.mp3" }, titles);
	}

	/** A one-second silent MP3, whose title tag is its file name, as listed before and after its tags load. */
	private static void mp3(File file) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
				"anullsrc=r=44100:cl=mono", "-t", "1", "-c:a", "libmp3lame", "-metadata", "title=" + file.getName(),
				file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
	}

	private static Table findTable(Control control) {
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
