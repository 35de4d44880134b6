/*
 * Exercises the folder-based synchronisation of a DeviceInstance on the FILESYS transport against
 * real temporary directories. Each test builds a device through folderDevice, creates source media
 * through media, transfers them and reads back the written files or the device's answers. The
 * class setup points user.home at a fresh temporary directory before Configuration.setConfig runs,
 * and the teardown restores it. The last test checks how SyncFileSystem.findMe locates a device by
 * its chosen folder and rewrites its transport.
 */
package com.galretia.datadispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A device that appears as a folder, synchronised through DeviceInstance and the FILESYS transport.
 */
public class SyncFileSystemTest {
	/**
	 * JUnit 4 makes a new instance per test, so each test gets its own temporary root, and the
	 * source and deviceFolder fields start out null.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created lazily by the first media call of a test, so tests that build no media create no
	 * source folder.
	 */
	private File source;
	private File deviceFolder;

	/**
	 * Holds the real home so restoreUserHome can put it back for later test classes in the same
	 * JVM.
	 */
	private static String savedUserHome;

	@BeforeClass
	public static void configure() throws IOException {
		savedUserHome = System.getProperty("user.home");
		// This must run before Configuration.setConfig, so any home-based lookup made while
		// configuring sees an empty directory.
		System.setProperty("user.home", Files.createTempDirectory("kaphome").toString());
		// The launch path is the absolute working directory with a trailing separator, for example
		// "/work/project/".
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
	}

	@AfterClass
	public static void restoreUserHome() {
		System.setProperty("user.home", savedUserHome);
	}

	/** The product's device, on the FILESYS transport, with a chosen data folder. */
	private DeviceInstance folderDevice(File folder) {
		// The device takes the default device id, so every test works on the same id with
		// different parameters.
		AllRepositories repositories = AllRepositories.getInstance();
		DeviceInstance device = new DeviceInstance(repositories);
		device.setId(repositories.getDeviceRepository().getDefaultDeviceId());
		device.setTransportId(Transport.FILESYS);
		HashMap<String, String> params = device.getTransportParameters();
		// The first test shows that "1" set to "true" makes findMe fail where no USB ids are
		// known.
		params.put("1", "false");
		params.put("3", folder.getAbsolutePath());
		// %ARTIST% takes the track's artist, so an artist of "Artist" writes to
		// Music/Artist/song.wav.
		params.put("FILESYS.AudioPath", "Music/%ARTIST%");
		params.put("FILESYS.ImagePath", "Pictures");
		params.put("FILESYS.PlaylistPath", "Playlists");
		params.put("FILESYS.PlaylistFormat", "m3u");
		return device;
	}

	private MediaReference media(String name, String content) throws IOException {
		if (source == null) {
			source = tmp.newFolder("source");
		}
		File file = new File(source, name);
		// The content is written as UTF-8 and later read back by read with the same charset, so
		// the text compares exactly.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return new MediaReferenceFactory().newMediaReference(file.getAbsolutePath());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void transferWritesEachFileIntoTheFolderOfItsType() throws Exception {
		deviceFolder = tmp.newFolder("device");
		DeviceInstance device = folderDevice(deviceFolder);
		MediaReference song = media("song.wav", "a song");
		song.setArtist("Artist");
		MediaReference photo = media("photo.jpg", "a photo");

		device.transfer(new PlayListTrack("1", song, null));
		device.transfer(new PlayListTrack("2", photo, null));

		assertEquals("a song", read(new File(deviceFolder, "Music/Artist/song.wav")));
		assertEquals("a photo", read(new File(deviceFolder, "Pictures/photo.jpg")));
		assertTrue(device.hasItem(song));
	}

	@Test
	public void folderNameWithOrdinaryParenthesesIsKept() throws Exception {
		deviceFolder = tmp.newFolder("device");
		DeviceInstance device = folderDevice(deviceFolder);
		device.getTransportParameters().put("FILESYS.AudioPath", "Music (Live)/%ARTIST%");
		MediaReference song = media("song.wav", "a song");
		song.setArtist("Artist");

		device.transfer(new PlayListTrack("1", song, null));

		assertEquals("a song", read(new File(deviceFolder, "Music (Live)/Artist/song.wav")));
	}

	@Test
	public void playlistFileNamesTheTracksRelativeToItsFolder() throws Exception {
		deviceFolder = tmp.newFolder("device");
		DeviceInstance device = folderDevice(deviceFolder);
		MediaReference song = media("song.wav", "a song");
		song.setArtist("Artist");
		PlayList playList = new PlayList("Mix");
		playList.addTrack(new PlayListTrack("1", song, null));

		device.transfer(playList.getTracks().get(0));
		device.writePlayListFile(playList);

		// Playlists and Music are sibling folders, so the entry climbs one level with "../"; each
		// m3u line ends in CRLF.
		assertEquals("../Music/Artist/song.wav\r\n", read(new File(deviceFolder, "Playlists/Mix.m3u")));
		assertTrue(device.hasPlaylistOnDevice("Mix"));
	}

	@Test
	public void transferToAMissingFolderFailsAndWritesNothing() throws Exception {
		// The folder is never created, so the device points at a path that does not exist.
		File missing = new File(tmp.getRoot(), "unplugged");
		DeviceInstance device = folderDevice(missing);
		try {
			device.transfer(new PlayListTrack("1", media("song.wav", "a song"), null));
			fail("the transfer to a missing device folder must fail");
		} catch (ExceptionCantSyncFile e) {
			// A failed transfer must not create the device folder on its way.
			assertFalse(missing.exists());
		}
	}

	@Test
	public void deviceWithoutUsbIdsIsFoundThroughItsChosenFolderOnly() throws Exception {
		deviceFolder = tmp.newFolder("device");
		DeviceInstance device = folderDevice(deviceFolder);
		device.setTransportId(Transport.LOCALFILESYS);
		SyncFileSystem synchronizer = new SyncFileSystem();

		// For a LOCALFILESYS device with detection off, findMe succeeds through the chosen folder
		// and switches the transport to FILESYS.
		assertTrue(synchronizer.findMe(device, device.getId()));
		assertEquals(Transport.FILESYS, device.getTransportId());

		// automatic detection finds nothing where the system knows no USB ids
		device.getTransportParameters().put("1", "true");
		assertFalse(synchronizer.findMe(device, device.getId()));
	}
}
