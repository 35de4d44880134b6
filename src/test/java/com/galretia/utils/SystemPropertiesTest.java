/*
 * Checks that SystemProperties, configured from the working directory, builds its documents folder
 * under a temporary user home and keeps the first run date across a clean up and reload. Each test
 * points user.home at a fresh temporary folder before configuring, then restores it.
 */
package com.galretia.utils;

import static org.junit.Assert.assertEquals;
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
    private String userHome;

    @Before
    public void setUp() {
        savedUserHome = System.getProperty("user.home");
        // Must come before configure, so that every path SystemProperties derives starts at the
        // temporary root.
        System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
        userHome = tmp.getRoot().getAbsolutePath() + File.separator + "Application Data" + File.separator
                + "Kapmanager MOBILITY" + File.separator;
        configure();
    }

    @After
    public void tearDown() {
        // Clears the shared singleton before user.home is restored, so the next test configures it
        // afresh.
        SystemProperties.getInstance().cleanUp();
        System.setProperty("user.home", savedUserHome);
    }

    private static void configure() {
        // The empty path resolves to the working directory, with a trailing separator added.
        SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
        Configuration.setConfig();
    }

    @Test
    public void noDocumentsFolderComesFromLinuxSoOneOfTheUserHomeIsMade() {
        String documents = SystemProperties.getInstance().getUserDocumentsPath();
        assertEquals(userHome + "documents" + File.separator, documents);
        assertTrue(new File(documents).isDirectory());
    }

    @Test
    public void firstRunDateIsKeptAcrossRuns() {
        SystemProperties.getInstance().load();
        Date first = SystemProperties.getInstance().getFirstRunDate();
        assertNotNull(first);

        // Cleaning up and configuring again stands for a second run, whose date must match the
        // first.
        SystemProperties.getInstance().cleanUp();
        configure();
        SystemProperties.getInstance().load();
        assertEquals(first, SystemProperties.getInstance().getFirstRunDate());
    }
}
