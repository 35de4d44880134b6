package com.galretia.datadispatcher.FirmwareUpgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionMD5CheckFailed;
import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.DownloadFileFromURL;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The firmware upgrade of the Kapten device, step by step as CheckFirmwareTask runs it, on a copy of the
 * stand-in device and against the stand-in update site (built by stubs/update-server/make-site.sh),
 * served on an ephemeral loopback port.
 */
public class FirmwareUpgraderkaptendvTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File site;
	private File deviceFolder;
	private FirmwareUpgraderkaptendv upgrader = new FirmwareUpgraderkaptendv();

	@BeforeClass
	public static void configure() throws Exception {
		// Runs once for the class, before any server is started.
		KaptenStandIns.configure();
	}

	@Before
	public void setUp() throws Exception {
		site = tmp.newFolder("site");
		// Each test gets its own site folder and server, so a test that corrupts a file does not
		// affect the next one.
		server = KaptenStandIns.serveSite(site);
		// Firmware downloads go to this test's loopback server.
		KaptenStandIns.pointSetting("firmwareUpgradeServer", server, "/firmware/");
		// The device is a copy, so the upgrade can write into it freely.
		deviceFolder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		// the device chosen in Configure device, which is the current favorite device
		DeviceInstance device = KaptenStandIns.chosenDevice(deviceFolder);
		AllRepositories.getInstance().getFavoriteDeviceRepository().add(device);
		upgrader.setDevice(device);
	}

	@After
	public void tearDown() {
		// 0 stops the server without waiting for exchanges in progress.
		server.stop(0);
	}

	private static AbstractProgressTask progress() {
		// A task that does nothing, only there to receive the progress of the download and
		// upgrade.
		return new AbstractProgressTask() {
			@Override
			protected void execute() {
			}
		};
	}

	/** Reads the versions the server offers for the firmware of the device. */
	private String serverVersions() throws Exception {
		// Decoded with the platform's default charset.
		return new String(DownloadFileFromURL.download(upgrader.getRemoteFolder() + "version.txt"));
	}

	@Test
	public void theCriticalFirmwareIsDownloadedCheckedAndCopiedIntoTheUpdatePathOfTheDevice() throws Exception {
		assertTrue(upgrader.firmwareNeedsUpgrade(serverVersions(), true));
		// On the site this step is the zip 1.2.0/1.2.0_1.3.0.zip.
		assertEquals("1.3.0", upgrader.getFirmwareVersionTarget());

		FirmwareUpgraderTools.downloadFirmware(upgrader, progress(), new String[1]);
		// The upgrade reads what downloadFirmware put in the local folder.
		upgrader.upgradeFirmware(progress(), upgrader.getLocalFolder());

		assertTrue(new File(deviceFolder, "system/updates/firmware/firmware-1.3.0.bin").isFile());
	}

	@Test
	public void aFirmwareWhoseMd5DiffersFromTheServerListIsRefused() throws Exception {
		assertTrue(upgrader.firmwareNeedsUpgrade(serverVersions(), true));
		// the zip served no longer matches the md5 of version.txt
		Files.write(new File(site, "firmware/dd_kapten_mobility/1.2.0/1.2.0_1.3.0.zip").toPath(), new byte[] { 0 },
				StandardOpenOption.APPEND);

		try {
			FirmwareUpgraderTools.downloadFirmware(upgrader, progress(), new String[1]);
			fail("a firmware with another md5 must be refused");
		} catch (ExceptionCantDownloadFirmware e) {
			// The md5 failure reaches the caller only as the cause of the download failure.
			assertTrue(e.getCause() instanceof ExceptionMD5CheckFailed);
			// The refused zip must not stay in the local folder, where upgradeFirmware would read
			// it.
			assertFalse(new File(upgrader.getLocalFolder(), "1.2.0_1.3.0.zip").exists());
		}
	}
}
