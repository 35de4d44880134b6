/*
 * Drives the music folder dialog twice, first ticking and then unticking one temporary folder.
 * After each round it checks the AudioLibDirectory singleton and its saved file, and after the
 * first round also the library table. Setup comes from AudioLibUITest's configureWithMediaTabs and
 * openAudioLib, and findTable locates the list in the pane. Each round registers clickFolder with
 * whenOpen before promptFolders opens the dialog. Between the rounds a dispatch loop waits up to
 * 20 seconds for the scan to end and the table to show the one MP3.
 */
package com.galretia.userinterface.medialibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.userinterface.UserActions;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Music > Manage the music folders: the folder ticked in the dialog joins the library, is saved and
 * scanned, shows ticked when the dialog opens again, and leaves the library once unticked.
 */
public class AudioLibFoldersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test(timeout = 120000)
	public void aTickedFolderIsAddedSavedAndListedAndLeavesTheLibraryOnceUnticked() throws Exception {
		AudioLibUITest.configureWithMediaTabs(tmp.newFolder("home"));
		File music = tmp.newFolder("music");
		// its title tag is its file name, as listed before and after the tags load
		TestMediaFiles.writeMp3(new File(music, "one.mp3"), "title=one.mp3");
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		AudioLibUI audioLibUI = AudioLibUITest.openAudioLib(shell, AllRepositories.getInstance());
		AudioLibDirectory library = AudioLibDirectory.getInstance();
		String title = LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersAudio");

		UserActions.whenOpen(display, title, dialog -> clickFolder(dialog, music, true));
		audioLibUI.getMediaLib().promptFolders();
		// Both the in-memory folder list and the saved file are checked, so a dialog that updates
		// one without the other fails.
		assertTrue(library.getFolders().contains(music.getAbsolutePath()));
		// The path is matched together with its closing quote, so a saved path="…/music/sub" would
		// not satisfy it.
		assertTrue(saved().contains("path=\"" + music.getAbsolutePath() + "\""));
		Table list = AudioLibUITest.findTable(audioLibUI.getPaneContent());
		long end = System.currentTimeMillis() + 20000;
		// The loop ends once scanning has stopped and at least one row is present, or after 20
		// seconds. The assertions below report whatever state was reached.
		while ((audioLibUI.getMediaLib().isScanning() || list.getItemCount() < 1) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertEquals(1, list.getItemCount());
		assertEquals("one.mp3", list.getItem(0).getText(0));

		UserActions.whenOpen(display, title, dialog -> clickFolder(dialog, music, false));
		audioLibUI.getMediaLib().promptFolders();
		assertFalse(library.getFolders().contains(music.getAbsolutePath()));
		// After unticking, the path must be gone from the saved file entirely, not only from a
		// path attribute.
		assertFalse(saved().contains(music.getAbsolutePath()));
		shell.dispose();
	}

	/** The library as saved in audiolibdir.xml */
	private static String saved() throws Exception {
		// getRepoPath names the file the library saves to, which is read whole as UTF-8 text.
		return new String(Files.readAllBytes(Paths.get(AudioLibDirectory.getInstance().getRepoPath())),
				StandardCharsets.UTF_8);
	}

	/** Clicks the check box of the folder's row, which shows the other state, as a user does; then OK */
	private static void clickFolder(Shell dialog, File folder, boolean check) {
		// The first Tree in the dialog is taken as the folder tree, and its item 0 as the root the
		// walk starts under.
		Tree tree = UserActions.find(dialog, Tree.class, null);
		TreeItem item = tree.getItem(0);
		// Iterating a Path yields its name elements without the root; for example, /tmp/x/music
		// gives tmp, x and music. Each step descends to the child whose text equals that name.
		for (Path name : folder.toPath().toAbsolutePath()) {
			TreeItem parent = item;
			// item is reset at each level, so a name with no matching child leaves it null and the
			// getChecked below then throws.
			item = null;
			for (TreeItem child : parent.getItems()) {
				// The loop does not break, so if several children carry the same text the last one
				// wins.
				if (name.toString().equals(child.getText())) {
					item = child;
				}
			}
		}
		// Before the click the row must show the opposite state: unticked when ticking, ticked
		// when unticking.
		assertEquals(!check, item.getChecked());
		// setChecked sends no event, so a Selection event with detail SWT.CHECK and the row as
		// item follows, as a real click on the check box produces.
		item.setChecked(check);
		Event click = new Event();
		click.item = item;
		click.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, click);
		// The button is found by the literal label "OK", not a localized message.
		UserActions.press(dialog, "OK");
	}
}
