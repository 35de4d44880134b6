/*
 * Runs a real synchronization of one MP3 to a folder device and cancels it from the queue dialog.
 * Setup follows AudioLibUITest: a fresh user home, media tabs on, and an AUDIO tab registered
 * before MainEditorUI builds its interface. The syncher's copy stage is paused, so the job waits
 * in the queue. A dispatch loop waits for it to leave the sync stage and reach the copy stage, and
 * then MainProgress must hold one unfinished element. A queued Runnable reads the dialog's first
 * tree row and presses Cancel all and then Close. tearDown resumes the copy stage.
 */
package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.userinterface.UserActions;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Configuration;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A media synchronized by the audio library to a folder device enters the queue of the transfers that the
 * queue dialog lists, and "Cancel all" of the dialog stops it through stopSync.
 */
public class QueueDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		// Resuming first releases the paused copy stage even when an assertion failed midway,
		// since the syncher belongs to the shared SystemProperties.
		SystemProperties.getInstance().getSyncherCopy().resume();
		if (shell != null) {
			shell.dispose();
		}
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	@Test
	public void theTransferIsListedAndCancelAllEndsItAsCanceled() throws Exception {
		// The temporary user.home is set before Configuration.setConfig and the galretia.xml load,
		// so both see the empty home.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
		ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserHomePath() + "galretia.xml");
		// The queue dialog's full mode is stored as the text "true" before the dialog is built.
		ApplicationProperties.getInstance().setValue("QUEUEDIALOGFULLMODE", "true");
		// KAPSYSDV hides the media tabs, and runs no flows
		SystemProperties.getInstance().setFeatureMediaTab(true);
		SystemProperties.getInstance().setMediaCatcherOnly(false);

		// a device taking MP3 files, appearing as a folder
		AllRepositories repos = AllRepositories.getInstance();
		TestMediaFiles.useFolderPlayer(repos, tmp.getRoot(), tmp.newFolder("device"));

		UIRepository.getInstance().addMainTab(new MainTab("AUDIO", "$ui.AudioLibTabTitle", null, null, null,
				AudioLibUI.class.getName(), new Hashtable<String, String>(), new Vector<MainTab>()));
		final Display display = Display.getDefault();
		shell = new Shell(display);
		MainEditorUI topUI = new MainEditorUI(shell, repos, null);
		// mainInterface builds the tabs from the UIRepository, so the AUDIO tab must be added
		// before this call; getEditorFromId then returns that tab's editor.
		topUI.mainInterface(null);
		AudioLibUI audioLibUI = (AudioLibUI) topUI.getEditorFromId("AUDIO");

		// a media synchronized by the library; the copy waits, so that the transfer is still in the queue when
		// it is cancelled
		File media = new File(tmp.newFolder("music"), "track.mp3");
		TestMediaFiles.writeMp3(media, "title=Track");
		MediaReference track = new MediaReferenceFactory().newMediaReference(media.getPath());
		// Loading the tags gives the element the title "Track" from the tag written above, not
		// "track" from the file name.
		track.loadTags(false);
		// The copy stage is paused before the transfer starts, so the job reaches that stage and
		// waits there rather than finishing before the dialog opens.
		SystemProperties.getInstance().getSyncherCopy().pause();
		audioLibUI.transferMediasToTargetDevice(Collections.singletonList(track), null);

		// The loop dispatches UI events for at most 30 seconds. It ends once the sync stage has no
		// child jobs left and the copy stage holds one.
		long end = System.currentTimeMillis() + 30000;
		while ((SystemProperties.getInstance().getSyncherSync().hasChildJobs(null)
				|| !SystemProperties.getInstance().getSyncherCopy().hasChildJobs(null)) && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event was waiting, and the short sleep then
			// keeps the loop from spinning.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertEquals(1, MainProgress.getInstance().getActiveJobs());
		// With one active job asserted above, the first value of the elements map is taken as this
		// transfer.
		QueueElement element = MainProgress.getInstance().getElementsMap().values().iterator().next();
		assertEquals("Track", element.getTitle());
		assertFalse(element.isFinished());

		final String title = LocaleMessageManager.getInstance().getMessage("$ui.Synchronization");
		final String cancelAll = LocaleMessageManager.getInstance().getMessage("$ui.CancelAll");
		final String close = LocaleMessageManager.getInstance().getMessage("$ui.Close");
		// A one-element array carries the row text out of the Runnable to the assertions after
		// open.
		final String[] listed = new String[1];
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (!dialog.isDisposed() && title.equals(dialog.getText())) {
						// Row 0 is read before Cancel all, so it records the transfer as the
						// dialog listed it.
						listed[0] = UserActions.find(dialog, Tree.class, null).getItem(0).getText();
						UserActions.find(dialog, Button.class, cancelAll).notifyListeners(SWT.Selection, new Event());
						// Close follows Cancel all in the same Runnable, so the dialog is left and
						// the assertions can run.
						UserActions.find(dialog, Button.class, close).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		// The Runnable queued above runs once the display dispatches events after this dialog is
		// shown.
		new QueueDialog(topUI).open();

		assertEquals("Track", listed[0]);
		assertTrue(element.isFinished());
		// Finished and canceled together mark a stop by Cancel all, since the paused copy could
		// not have ended normally.
		assertTrue(element.isCanceled());
		assertEquals(0, MainProgress.getInstance().getActiveJobs());
		// The element's item identifier must no longer count as syncing in the main window once
		// the cancel is done.
		assertFalse(topUI.isSyncing(element.getItemIdentifier()));
	}
}
