package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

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
		System.setProperty("user.home", Files.createTempDirectory("kaphome").toString());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
	}

	/** The Kapten device, found in the chosen folder (automatic detection off). */
	private static DeviceInstance device(File folder) {
		DeviceInstance device = new DeviceInstance(AllRepositories.getInstance());
		device.setId("dd_kapten_mobility");
		device.getTransportParameters().put("1", "false");
		device.getTransportParameters().put("3", folder.getPath());
		return device;
	}

	@Test
	public void theSummaryShowsTheVersionsOfTheDeviceSettingsAndTheSerialOfItsKeyFile() throws Exception {
		File folder = tmp.newFolder("device");
		Path sample = new File("stubs/kapten-device").toPath();
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				Files.copy(path, folder.toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		DeviceInstance device = device(folder);

		assertEquals("1.2.0", KapsysDVUtils.getFirmwareVersion(device));
		assertEquals("6.0.1", KapsysDVUtils.getOSVersion(device));
		assertEquals("Europe 2011.03", KapsysDVUtils.getMapVersion(device));
		assertEquals("2011.03.01", KapsysDVUtils.getRadarVersion(device));
		assertEquals("00189A3C5E71", KapsysDVUtils.getPID(device));
		assertEquals("00189A3C5E71", KapsysUtils.getBDADDR(KapsysDVUtils.getDataDir(device)));
	}

	@Test
	public void anUnpluggedDeviceShowsNoVersion() {
		DeviceInstance device = device(new File(tmp.getRoot(), "unplugged"));

		assertNull(KapsysDVUtils.getFirmwareVersion(device));
		assertNull(KapsysDVUtils.getMapVersion(device));
	}
}
