/*
 * Selects a product configuration at startup and derives the application's folder paths. setConfig
 * reads a configuration key from the QUICKCFG_IDS system property or a built-in default, maps it
 * through the static table to a package, and loads and runs that package's Configurator class by
 * reflection. An unknown key or class makes it exit the JVM. It then registers an optional menu
 * extension and calls setCommon, which sets the resource, user data and user documents paths on
 * the SystemProperties singleton for later code to read.
 */
package com.galretia.utils;

import com.galretia.configuration.IConfigurator;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;

import java.io.File;
import java.util.HashMap;

public final class Configuration {

    /**
     * Maps each configuration key to a package name; setConfig appends .Configurator to the value
     * to get the class to load, so each value must name a package that holds such a class.
     */
    private static final HashMap<String, String> CFGS = new HashMap<String, String>();

    static {
        CFGS.put("COBYLITE", "com.galretia.configuration.brand.coby.cometlite");
        CFGS.put("DANEELEC", "com.galretia.configuration.brand.daneelec.mediastar");
        CFGS.put("DANEELEC_LE", "com.galretia.configuration.brand.daneelec.mediastarle");
        CFGS.put("DIGDASHPODCATCHER", "com.galretia.configuration.brand.galretia.podcatch");
        CFGS.put("DD_MEDIASFER", "com.galretia.configuration.brand.galretia.mediasfer");
        CFGS.put("DJIX", "com.galretia.configuration.brand.djix.djixmedia");
        CFGS.put("DJIX_GOLD", "com.galretia.configuration.brand.djix.djixmediagold");
        CFGS.put("DJIX_LE", "com.galretia.configuration.brand.djix.djixmediale");
        CFGS.put("DMAILER_MEDIAMOVE", "com.galretia.configuration.brand.dmailer.mediamove");
        CFGS.put("DMAILER_LXMEDIAMOVE", "com.galretia.configuration.brand.dmailer.lxmediamove");
        CFGS.put("DMAILER_PHOTOMOVE", "com.galretia.configuration.brand.dmailer.photomove");
        CFGS.put("DMAILER_DXPHOTOMOVE", "com.galretia.configuration.brand.dmailer.dxphotomove");
        CFGS.put("INGO", "com.galretia.configuration.brand.ingo.vision");
        CFGS.put("ENERGYSISTEM", "com.galretia.configuration.brand.energysistem.energizer");
        CFGS.put("JCONNECT", "com.galretia.configuration.brand.fred.jconnect");
        CFGS.put("G2CONNECT", "com.galretia.configuration.brand.fred.g2connect");
        CFGS.put("GRUNDIG", "com.galretia.configuration.brand.grundig.mpixxconnect");
        CFGS.put("KAPSYS", "com.galretia.configuration.brand.kapsys.kapmanager");
        CFGS.put("KAPSYSDV", "com.galretia.configuration.brand.kapsys.kapmanagerdv");
        CFGS.put("KAPSYSNG", "com.galretia.configuration.brand.kapsys.kapmanagerng");
        CFGS.put("KAPSYSPLUS", "com.galretia.configuration.brand.kapsys.kapmanagerplus");
        CFGS.put("MEMUP", "com.galretia.configuration.brand.memup.melodee");
        CFGS.put("MEMUPVOD", "com.galretia.configuration.brand.memup.memupvod");
        CFGS.put("MPMAN", "com.galretia.configuration.brand.mpman.mpmanager");
        CFGS.put("MPMAN_PLUS", "com.galretia.configuration.brand.mpman.mpmanagerplus");
        CFGS.put("NEO", "com.galretia.configuration.brand.neo.nmc");
        CFGS.put("NEONUMERIC", "com.galretia.configuration.brand.neonumeric.kptic");
        CFGS.put("NEOWAVE", "com.galretia.configuration.brand.neowave.weneosync");
        CFGS.put("ODYS", "com.galretia.configuration.brand.odys.odfuse");
        CFGS.put("PACKARDBELL", "com.galretia.configuration.brand.packardbell.backstage");
        CFGS.put("RCA", "com.galretia.configuration.brand.rca.rcacaptor");
        CFGS.put("SANDISK", "com.galretia.configuration.brand.sandisk.sansafeeder");
        CFGS.put("SUNSTECH", "com.galretia.configuration.brand.sunstech.shuriken");
        CFGS.put("TREKSTORE", "com.galretia.configuration.brand.trekstore.trekstyle");
        CFGS.put("ZICPLAY", "com.galretia.configuration.brand.zicplay.zpmediaclip");
        CFGS.put("ACTIONS", "com.galretia.configuration.brand.actions.actionsmedia");
        CFGS.put("VIZ", "com.galretia.configuration.brand.viz.vizcatcher");
    }

    /**
     * Read once when the class loads, so the property must be set before this class is first used
     * for it to select a configuration.
     */
    private static final String QUICKCFG_PROPERTY = System.getProperty("QUICKCFG_IDS");
    private static final String QUICKCFG = "KAPSYSDV";
    public static final boolean FINALBUILD = true;

    public static void setConfig() {
        // Turns off persistent HTTP connections for the whole JVM, so each HTTP request opens a
        // new connection.
        System.setProperty("http.keepAlive", "false");
        // enable buffering of HTTP error streams
        System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
        SystemProperties.getInstance().setCodecForbidden("AMR");
        IConfigurator configurator = null;
        String quickCfg = QUICKCFG_PROPERTY;
        if (quickCfg == null) {
            quickCfg = QUICKCFG;
        }
        if (quickCfg == null) {
            MessageStack.getInstance().addText("No valid configuration specified");
            System.exit(1);
        }
        try {
            // An unknown key logs the key and exits with status 1; e.g. QUICKCFG_IDS=FOO ends the
            // run before any configurator loads.
            String packageConfig = CFGS.get(quickCfg);
            if (packageConfig == null) {
                MessageStack.getInstance().addText("Not a valid configuration: " + quickCfg);
                System.exit(1);
            }
            // newInstance needs an accessible no-argument constructor; if access or instantiation
            // fails, the error is only logged, configure is skipped and startup continues.
            configurator = (IConfigurator) Class.forName(packageConfig + ".Configurator").newInstance();
            configurator.configure();
        }
        catch (ClassNotFoundException ex) {
            MessageStack.getInstance().addText("No configurator class found for: " + quickCfg);
            // an exception is thrown, the class does not exist
            System.exit(1);
        }
        catch (IllegalAccessException ex) {
            MessageStack.getInstance().addException(ex);
        }
        catch (InstantiationException ex) {
            MessageStack.getInstance().addException(ex);
        }
        try {
            // Loaded by name so that its absence is tolerated; when the class is present, it is
            // registered with the MenuExtension singleton.
            IMenuExtension extension = (IMenuExtension) Class.forName("com.galretia.userinterface.sequencer.AddSnapShotToMenu").newInstance();
            MenuExtension.getInstance().registerExtension(extension);
        }
        catch (ClassNotFoundException ex) {
            // extension is optional
        }
        catch (IllegalAccessException ex) {
            MessageStack.getInstance().addException(ex);
        }
        catch (InstantiationException ex) {
            MessageStack.getInstance().addException(ex);
        }
        // Runs last, after configure, and reads the product name and the custom folder property
        // from SystemProperties.
        setCommon();
    }

    private static void setCommon() {
        // Set folder path
        String homePath = SystemProperties.getInstance().getLaunchPath() + "resources" + File.separatorChar;
        SystemProperties.getInstance().setHomePath(homePath);

        // Get AppData user directory
        String userHomePath = null;
        String dataPath = SystemProperties.getUserApplicationDataDir();
        if (dataPath != null) {
            // The data folder is used only when checkAndCreate returns non-null; otherwise
            // userHomePath stays null and falls back to homePath below.
            if (FileHelper.checkAndCreate(dataPath) != null) {
                String appFolder = dataPath;
                // A separator is added only when the path does not already end in one, whichever
                // slash it uses.
                if (!dataPath.endsWith(String.valueOf(File.separatorChar)) && !dataPath.endsWith("/") && !dataPath.endsWith("\\")) {
                    appFolder += File.separatorChar;
                }
                // E.g. data dir /home/u on a non-Mac system with no custom folder name gives
                // /home/u/Application Data/<product name>/.
                if (SystemProperties.isMac()) {
                    appFolder += "Library" + File.separatorChar;
                }
                else {
                    appFolder += "Application Data" + File.separatorChar;
                }
                String folderName = SystemProperties.getInstance().getCustomProperty("UserAppDataFolderName");
                // An empty custom folder name is treated like a missing one, and the product name
                // is used.
                if (folderName == null || folderName.length() == 0) {
                    folderName = SystemProperties.getInstance().getProductName();
                }
                appFolder += folderName + File.separatorChar;
                userHomePath = appFolder;
            }
        }

        if (userHomePath == null) {
            userHomePath = homePath;
        }
        SystemProperties.getInstance().setUserHomePath(userHomePath);

        File myDocumentsFolder = JNIUtils.getMyDocumentsFolder();
        // When no documents folder is returned or it does not exist, the documents path is left
        // unchanged.
        if (myDocumentsFolder != null && myDocumentsFolder.exists()) {
            String doCumentsPath = myDocumentsFolder.getAbsolutePath();
            if (!doCumentsPath.endsWith(String.valueOf(File.separatorChar)) && !doCumentsPath.endsWith("/") && !doCumentsPath.endsWith("\\")) {
                doCumentsPath += File.separatorChar;
            }
            // E.g. a documents folder /home/u/Documents gives /home/u/Documents/<product name>/.
            doCumentsPath += SystemProperties.getInstance().getProductName() + File.separatorChar;
            SystemProperties.getInstance().setUserDocumentsPath(doCumentsPath);
            // If the getter reads back null after the set, the path is set again with a library
            // subfolder appended.
            if (SystemProperties.getInstance().getUserDocumentsPath() == null) {
                SystemProperties.getInstance().setUserDocumentsPath(doCumentsPath + "library" + File.separatorChar);
            }
        }
    }

    private Configuration() {}
}
