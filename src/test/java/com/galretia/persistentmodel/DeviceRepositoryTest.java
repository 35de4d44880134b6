/*
 * Builds a temporary resources folder whose config folder holds internal.xml, which includes
 * included.xml, each file declaring one device of manufacturer galretia. The manufacturer is
 * forced to kapsys, and internal.xml is loaded with true as the second argument. Both devices must
 * be found, so the effect of that argument has to reach the included file as well.
 */
package com.galretia.persistentmodel;

import static org.junit.Assert.assertNotNull;

import com.galretia.utils.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The home path and manufacturer settings of the SystemProperties singleton are reset, so
        // later tests do not see the forced kapsys manufacturer.
        SystemProperties.getInstance().cleanUp();
    }

    @Test
    public void anIncludeKeepsTheSkippedManufacturerCheck() throws Exception {
        File home = tmp.newFolder("resources");
        File config = new File(home, "config");
        config.mkdir();
        write(new File(config, "internal.xml"), "<DeviceRepository>\n"
                + "  <Include src=\"included.xml\"/>\n"
                + device("dd_internal_mp3")
                + "</DeviceRepository>\n");
        write(new File(config, "included.xml"), "<DeviceRepository>\n" + device("dd_included") + "</DeviceRepository>\n");
        SystemProperties properties = SystemProperties.getInstance();
        properties.setHomePath(home.getAbsolutePath() + File.separator);
        properties.setManufacturer("kapsys");
        // With the manufacturer forced to kapsys, both galretia devices would only be kept if the
        // manufacturer check is skipped.
        properties.setForceDeviceManufacturer(true);

        DeviceRepository repository = new DeviceRepository("devicerepository.xml");
        repository.loadRepository("internal.xml", true);

        // The device from the included file is the one whose presence shows that the include kept
        // the skipped check.
        assertNotNull(repository.getDeviceById("dd_included"));
        assertNotNull(repository.getDeviceById("dd_internal_mp3"));
    }

    /**
     * One device with the given id as both id and name, manufacturer galretia and a single
     * LOCALFILESYS transport.
     */
    private static String device(String id) {
        return "  <Device id=\"" + id + "\" name=\"" + id + "\" manufacturer=\"galretia\">\n"
                + "    <Transports><Transport id=\"LOCALFILESYS\"/></Transports>\n"
                + "  </Device>\n";
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
