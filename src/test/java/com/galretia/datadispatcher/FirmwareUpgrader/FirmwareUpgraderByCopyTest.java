/*
 * Tests the copy upgrade of FirmwareUpgraderNexia on a temporary device folder whose version.fw
 * starts at "1.00". setUp gives the upgrader a device whose parameter "3" is that folder, then
 * makes it accept version 1.10 from a one-line version list. Each test then passes the update
 * folder to upgradeFirmware. One test stages files under update/1.10 and expects them and the new
 * version on the device; the other stages nothing and expects ExceptionCantUpgradeFirmware with
 * the device left as it was.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The copy upgrade of a Nexia player: the extracted firmware folder of the new version
 * is copied onto the device folder, then the new version is written on the device.
 */
public class FirmwareUpgraderByCopyTest {
	/**
	 * A fresh root is created before each test and deleted after it, so no folder carries over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File deviceFolder;
	private File updateFolder;
	private FirmwareUpgraderNexia upgrader = new FirmwareUpgraderNexia();

	/**
	 * Making the parent folders first lets nested paths such as 1.10/res/skin.dat be written in
	 * one call.
	 */
	private static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws IOException {
		deviceFolder = tmp.newFolder("device");
		updateFolder = tmp.newFolder("update");
		write(new File(deviceFolder, "version.fw"), "1.00");
		// the upgrader only reads the transport parameters of the device
		DeviceInstance device = new DeviceInstance((AllRepositories) null);
		device.getTransportParameters().put("1", "false");
		device.getTransportParameters().put("3", deviceFolder.getAbsolutePath());
		upgrader.setDevice(device);
		// This check must pass before any upgrade. The tests then expect 1.10 from this list to be
		// the version used: files are read from update/1.10, and version.fw ends up as 1.10.
		assertTrue(upgrader.firmwareNeedsUpgrade("1.10 0123456789abcdef0123456789abcdef critical\n", false));
	}

	@Test
	public void extractedFirmwareIsCopiedOntoTheDeviceWithItsVersion() throws Exception {
		write(new File(updateFolder, "1.10/firmware.bin"), "new firmware");
		write(new File(updateFolder, "1.10/res/skin.dat"), "new skin");

		// The update folder is the parent of the 1.10 folder, and no progress task is given.
		upgrader.upgradeFirmware(null, updateFolder.getAbsolutePath());

		assertEquals("new firmware", read(new File(deviceFolder, "firmware.bin")));
		assertEquals("new skin", read(new File(deviceFolder, "res/skin.dat")));
		assertEquals("1.10", read(new File(deviceFolder, "version.fw")));
	}

	@Test
	public void missingFirmwareFolderFailsAndKeepsTheVersion() throws Exception {
		try {
			upgrader.upgradeFirmware(null, updateFolder.getAbsolutePath());
			fail("an upgrade without the extracted firmware must fail");
		} catch (ExceptionCantUpgradeFirmware e) {
			// Nothing may be half-copied: the old version stays and no firmware file appears.
			assertEquals("1.00", read(new File(deviceFolder, "version.fw")));
			assertFalse(new File(deviceFolder, "firmware.bin").exists());
		}
	}
}
