package com.galretia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SystemProperties under the KAPSYSDV configuration, with a temporary user home.
 */
public class SystemPropertiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String savedUserHome;
    private String launchPath;
    private String userHome;

    @Before
    public void setUp() {
        savedUserHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        launchPath = new File("").getAbsolutePath() + File.separator;
        userHome = tmp.getRoot().getAbsolutePath() + File.separator + "Application Data" + File.separator
                + "Kapmanager MOBILITY" + File.separator;
        configure();
    }

    @After
    public void tearDown() {
        SystemProperties.getInstance().cleanUp();
        System.setProperty("user.home", savedUserHome);
    }

    private static void configure() {
        SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
        Configuration.setConfig();
    }

    @Test
    public void pathsAreUnderTheLaunchPathAndTheUserHome() {
        SystemProperties sp = SystemProperties.getInstance();
        assertEquals(userHome, sp.getUserHomePath());
        assertEquals(launchPath + "resources" + File.separator + "config" + File.separator, sp.getConfigPath());
        assertEquals(userHome + "temp" + File.separator, sp.getTempPath());
        assertTrue(new File(sp.getTempPath()).isDirectory());
        // no documents folder comes from the system on Linux: a folder of the user home is used
        assertEquals(userHome + "documents" + File.separator, sp.getUserDocumentsPath());
        assertTrue(new File(sp.getUserDocumentsPath()).isDirectory());
    }

    @Test
    public void featuresFollowTheConfiguratorAndTheDefaults() {
        SystemProperties sp = SystemProperties.getInstance();
        assertTrue(sp.hasFeatureFirmwareUpgraderWebPopup());
        assertTrue(sp.hasFeatureSystemTrayNotfication());
        assertTrue(sp.isMediaCatcherOnly());
        assertFalse(sp.hasFeatureMediaTab());
        assertFalse(sp.isRegisterRequired());
        assertTrue(sp.hasFeatureDeviceTab());
        assertFalse(sp.isPodCatcherOnly());
        assertFalse(sp.isCodecAllowed("AMR"));

        sp.cleanUp();
        SystemProperties fresh = SystemProperties.getInstance();
        assertFalse(fresh.hasFeatureFirmwareUpgraderWebPopup());
        assertFalse(fresh.isForceDeviceManufacturer());
        assertTrue(fresh.hasFeatureMediaTab());
        assertTrue(fresh.isRegisterRequired());
    }

    @Test
    public void firstRunDateIsKeptAcrossRuns() {
        SystemProperties.getInstance().load();
        Date first = SystemProperties.getInstance().getFirstRunDate();
        assertNotNull(first);

        SystemProperties.getInstance().cleanUp();
        configure();
        SystemProperties.getInstance().load();
        assertEquals(first, SystemProperties.getInstance().getFirstRunDate());
    }
}
