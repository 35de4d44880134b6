/*
 * Copies the project's transportrepository.xml into a temporary config folder and writes a device
 * repository with one device whose default FILESYS transport has parameter 3 set to an existing
 * temporary folder. The test then resolves that device's transport through AllRepositories and
 * checks its id, its synchronizer class, a device parameter and that the device is ready to
 * synchronize.
 */
package com.galretia.persistentmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galretia.datadispatcher.SyncFileSystem;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransportRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDeviceGetsItsTransportAndSynchronizer() throws Exception {
        File home = tmp.newFolder("resources");
        File config = new File(home, "config");
        // mkdir returns false if the folder cannot be created, which fails the test here instead
        // of at the copy below.
        assertTrue(config.mkdir());
        // The relative source path resolves against the working directory, so the test has to run
        // from the project root, the same folder set as launch path below.
        Files.copy(Paths.get("resources/config/transportrepository.xml"), config.toPath().resolve("transportrepository.xml"));
        File deviceFolder = tmp.newFolder("device");
        String devices = "<DeviceRepository>\n"
                + "  <Device id=\"test_device\" name=\"Test device\" manufacturer=\"kapsys\">\n"
                + "    <Transports>\n"
                + "      <Transport id=\"FILESYS\" default=\"true\">\n"
                + "        <Parameter id=\"1\" value=\"false\"/>\n"
                + "        <Parameter id=\"3\" value=\"" + deviceFolder.getAbsolutePath() + "\"/>\n"
                + "      </Transport>\n"
                + "    </Transports>\n"
                + "  </Device>\n"
                + "</DeviceRepository>\n";
        Files.write(config.toPath().resolve("devicerepository.xml"), devices.getBytes(StandardCharsets.UTF_8));
        SystemProperties properties = SystemProperties.getInstance();
        properties.setLaunchPath(new File("").getAbsolutePath() + File.separator);
        properties.setHomePath(home.getAbsolutePath() + File.separator);
        // All paths are set before AllRepositories is used, so the repositories can find the
        // config written above under the home path.
        properties.setUserHomePath(tmp.newFolder("user").getAbsolutePath() + File.separator);

        AllRepositories repositories = AllRepositories.getInstance();
        DeviceInstance device = new DeviceInstance(repositories);
        device.setId("test_device");

        Transport transport = repositories.getTransportRepository().getTransport(device.getTransportId());
        // FILESYS is the transport the device marks as default.
        assertEquals("FILESYS", transport.getId());
        assertEquals(SyncFileSystem.class.getName(), transport.getClassName());
        // the device's own parameters, read under the names DeviceFormat stores them
        assertEquals("false", device.getTransportParameters().get("1"));
        // asked through the synchronizer: the chosen folder exists
        assertTrue(device.isReadyToSynchronize());
    }
}
