package com.galretia.userinterface.brand.kapsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.datadispatcher.brand.kapsys.kapmanagerdv.KapsysDVUtils;
import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.UserActions;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Save and Restore of the device summary: the Kapten device folder (a copy of the stand-in device) is
 * saved into archive.zip of the user documents folder, then restored from it.
 */
public class KapsysUIUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		KaptenStandIns.configure();
	}

	@Test
	public void aRestoreBringsBackTheDeviceAsItWasSaved() throws Exception {
		File folder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		DeviceInstance device = KaptenStandIns.chosenDevice(folder);
		// The archive path is built from the same helpers that name the backup of this device.
		String archive = KapsysDVUtils.getBackupArchivePath() + KapsysDVUtils.getBackupArchiveName(device);
		File settings = new File(folder, "system/settings.xml");
		// The bytes of settings.xml before the backup, compared after the restore.
		byte[] saved = Files.readAllBytes(settings.toPath());

		final Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		// each progress dialog closes by itself when its task ends: one still open is closed with its parent
		final boolean[] stuck = { false };
		Runnable watchdog = () -> {
			stuck[0] = true;
			shell.dispose();
		};
		display.timerExec(30000, watchdog);
		try {
			KapsysUIUtils.backupDevice(shell, device, archive);
			// False here means the backup returned before the watchdog fired.
			assertFalse(stuck[0]);
			assertTrue(new File(archive).isFile());

			// Between save and restore one file is removed and one is added, so the restore must
			// both recreate and delete.
			settings.delete();
			File added = new File(folder, "added.txt");
			Files.write(added.toPath(), new byte[] { 1 });
			KapsysUIUtils.restoreDevice(shell, device, archive);

			assertArrayEquals(saved, Files.readAllBytes(settings.toPath()));
			assertFalse(added.exists());
		} finally {
			// timerExec with -1 cancels the watchdog so it cannot fire during a later test.
			display.timerExec(-1, watchdog);
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}
	}

	@Test
	public void aBackupThatCannotBeReadIsReported() throws Exception {
		final DeviceInstance device = KaptenStandIns.chosenDevice(KaptenStandIns.copySampleDevice(tmp.newFolder("device")));
		final File archive = tmp.newFile("archive.zip");
		// Plain ASCII text under a .zip name, so only its content makes the restore fail.
		Files.write(archive.toPath(), "not a zip".getBytes(StandardCharsets.US_ASCII));
		final Shell shell = new Shell(Display.getDefault());

		List<String> boxes = UserActions.answerMessageBoxes(shell.getDisplay(),
				() -> KapsysUIUtils.restoreDevice(shell, device, archive.getPath()));
		shell.dispose();
		LocaleMessageManager messages = LocaleMessageManager.getInstance();
		// Exactly one box is expected, in the "title: message" form built by answerMessageBoxes.
		assertEquals(List.of(messages.getMessage("$mfkapsys.RestoreFailure") + ": "
				+ messages.getMessage("$mfkapsys.RestoreFailureMsg")), boxes);
	}
}
