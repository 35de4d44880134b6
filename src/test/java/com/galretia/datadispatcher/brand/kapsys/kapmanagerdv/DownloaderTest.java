/*
 * Each test serves a freshly built update site on a loopback port, points the dataUpdateServer
 * setting at its root and copies the sample device into a new temporary folder. It then builds a
 * Downloader over that folder and checks what needsDownload and getFileList report. The tests
 * check that every listed item downloads and extracts into the expected device subfolders, and
 * that every item's message id has localized texts. They also check how editing the copied
 * settings.xml changes what is offered. The server is stopped after every test, so each test
 * starts with its own site and port.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.LocaleMessageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data update of the Kapten device: the radar, map and system files that the stand-in update site
 * (built by stubs/update-server/make-site.sh, served on an ephemeral loopback port) lists for the product
 * are downloaded and extracted into the folders named by the settings of a copy of the stand-in device.
 */
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The site server of the current test; it is created in setUp and must be stopped in tearDown,
	 * or its listener stays open.
	 */
	private HttpServer server;
	private File deviceFolder;
	/**
	 * The copied device folder with a trailing separator, in the form the Downloader constructor
	 * receives its data directory.
	 */
	private String dataDir;

	@BeforeClass
	public static void configure() throws Exception {
		KaptenStandIns.configure();
	}

	@Before
	public void setUp() throws Exception {
		server = KaptenStandIns.serveSite(tmp.newFolder("site"));
		// This has to follow serveSite, because the server binds port 0 and its real port, which
		// goes into the setting's URL, is known only once it is bound.
		KaptenStandIns.pointSetting("dataUpdateServer", server, "/");
		deviceFolder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		dataDir = deviceFolder.getPath() + File.separator;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * A progress task whose execute does nothing, used only as the sink that download and extract
	 * report to; each call gives a new one, so no two items share progress state.
	 */
	private static AbstractProgressTask progress() {
		return new AbstractProgressTask() {
			@Override
			protected void execute() {
			}
		};
	}

	@Test
	public void newerDataIsExtractedIntoTheFoldersNamedByTheDeviceSettings() {
		Downloader downloader = new Downloader(dataDir, null);

		assertTrue(downloader.needsDownload());
		// Three items, one for each file the site lists; each of the three files checked below
		// comes from one of them.
		assertEquals(3, downloader.getFileList().size());
		for (Downloader.DownloadItem item : downloader.getFileList()) {
			assertTrue(item.download(progress()));
			// Each item is extracted right after its own download, so extract always finds the
			// downloaded file of that item.
			assertTrue(item.extract(progress(), null));
		}

		// The paths lie under the copied device folder, so they show that extraction followed the
		// folders named by the device settings and not the working directory.
		assertTrue(new File(deviceFolder, "system/updates/radar/speedcams.txt").isFile());
		assertTrue(new File(deviceFolder, "system/updates/maps/europe.map").isFile());
		assertTrue(new File(deviceFolder, "system/updates/os/nk.bin").isFile());
	}

	@Test
	public void theUpdateDialogHasTextsForEachDataFileOfTheSite() {
		Downloader downloader = new Downloader(dataDir, null);

		assertTrue(downloader.needsDownload());
		for (Downloader.DownloadItem item : downloader.getFileList()) {
			// the keys that FirmwareUpgraderkaptendv builds from the message id of the line
			for (String key : new String[] { "DownloadDesc", "DataDownloadNotification", "DataDownloadNotificationError" }) {
				String id = key + item.getMessageId();
				// A message found under its key would differ from the bare id, so an answer equal
				// to the id is taken as a missing text for that item.
				assertNotEquals(id, LocaleMessageManager.getInstance().getMessage("$mfkapsys." + id));
			}
		}
	}

	@Test
	public void noDataIsOfferedToADeviceWhoseFirmwareIsOlderThanTheDataNeeds() throws Exception {
		// The copied settings carry "1.2.0" as the firmware version, as KapsysDVUtilsTest reads
		// it; lowering it to 0.9.0 makes the device older than every data file needs, so nothing
		// is offered.
		replaceInSettings("value=\"1.2.0\"", "value=\"0.9.0\"");

		assertFalse(new Downloader(dataDir, null).needsDownload());
	}

	@Test
	public void theMapIsOfferedToADeviceThatHasNoMapVersion() throws Exception {
		// Removing the whole pair leaves the device with no map version at all, and the map is
		// still among the three items offered.
		replaceInSettings("<pair name=\"version\" value=\"Europe 2011.03\"/>", "");

		Downloader downloader = new Downloader(dataDir, null);
		assertTrue(downloader.needsDownload());
		assertEquals(3, downloader.getFileList().size());
	}

	/**
	 * Plain text replacement of every occurrence in the copied settings.xml; if the text is not
	 * found, the file is written back unchanged and the test then runs against the unmodified
	 * device.
	 */
	private void replaceInSettings(String from, String to) throws Exception {
		Path settings = new File(deviceFolder, "system/settings.xml").toPath();
		String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		Files.write(settings, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
