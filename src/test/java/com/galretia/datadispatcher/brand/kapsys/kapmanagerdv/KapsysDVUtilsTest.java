/*
 * Copies the sample device into a temporary folder and wraps it as the device chosen in Configure
 * device. It then checks the firmware, OS, map and radar versions and the serial that
 * KapsysDVUtils reads from it. A second test points at a folder that was never created and expects
 * null versions.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.persistentmodel.DeviceInstance;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the device summary shows of the Kapten device chosen in Configure device: the versions of its
 * settings file and its serial, read from a copy of the stand-in device.
 */
public class KapsysDVUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		KaptenStandIns.configure();
	}

	@Test
	public void theSummaryShowsTheVersionsOfTheDeviceSettingsAndTheSerialOfItsKeyFile() throws Exception {
		File folder = KaptenStandIns.copySampleDevice(tmp.newFolder("device"));
		DeviceInstance device = KaptenStandIns.chosenDevice(folder);

		assertEquals("1.2.0", KapsysDVUtils.getFirmwareVersion(device));
		assertEquals("6.0.1", KapsysDVUtils.getOSVersion(device));
		assertEquals("Europe 2011.03", KapsysDVUtils.getMapVersion(device));
		assertEquals("2011.03.01", KapsysDVUtils.getRadarVersion(device));
		// The serial is read twice, through getPID and through KapsysUtils.getBDADDR on the
		// device's data directory, so both routes must give the same value.
		assertEquals("00189A3C5E71", KapsysDVUtils.getPID(device));
		assertEquals("00189A3C5E71", KapsysUtils.getBDADDR(KapsysDVUtils.getDataDir(device)));
	}

	@Test
	public void anUnpluggedDeviceShowsNoVersion() {
		// The "unplugged" folder is never created under the temporary root, so there is no
		// settings file to read.
		DeviceInstance device = KaptenStandIns.chosenDevice(new File(tmp.getRoot(), "unplugged"));

		assertNull(KapsysDVUtils.getFirmwareVersion(device));
		assertNull(KapsysDVUtils.getMapVersion(device));
	}
}
