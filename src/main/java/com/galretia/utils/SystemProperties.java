package com.galretia.utils;

import com.galretia.engine.Syncher;
import com.galretia.security.UserInfo;
import com.galretia.userinterface.interfaces.IRegisterManager;
import com.galretia.userinterface.uimain.BrandElementFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton holding the system properties of the program: the identity and the
 * features of the product, set by the configurator of the brand, the folders of
 * the installation and of the user, and a few persistent values (first run date,
 * saved credentials, registration, user choices) kept in an XML file of the user
 * config folder, crypted with the "SystemXMLKey" custom property when the
 * configuration defines one.
 * <p>
 * Every path ends with a separator. The user folders are created when they are
 * first asked for.
 */
public final class SystemProperties {
    /** Name of the user temporary folder, also the guard used when cleaning it */
    public static final String TEMPPATH = "temp";
    /** Name of the user history folder, also the guard used when cleaning it */
    public static final String HISTORYPATH = "history";
    /** Name of the user download cache folder, also the guard used when cleaning it */
    public static final String DOWNLOADCACHEPATH = "downloadcache";

    /** Name of the config folders (installation and user) */
    private static final String CONFIGPATH = "config";
    /** Name of the svg folder of the installation */
    private static final String SVGPATH = "svg";
    /** Name of the images folder of the installation */
    private static final String DATAIMAGEPATH = "images";
    /** Name of the data flow folder of the installation */
    private static final String DATAFLOWPATH = "dataflow";
    /** Name of the documentation folder of the installation */
    private static final String DOCUMENTATIONPATH = "documentation";
    /** Name of the license folder of the installation */
    private static final String LICENSEPATH = "license";
    /** Name of the user podcast cache folder */
    private static final String PODCACHEPATH = "podcache";
    /** Name of the user downloads folder */
    private static final String DOWNLOADSPATH = "downloads";
    /** Name of the user documents folder used when the system gives none */
    private static final String DOCUMENTSPATH = "documents";

    /** Base name of the file backing the persistent properties */
    private static final String SYSTEMFILE = "system";
    /** Extension of the file when it is crypted */
    private static final String CRYPTEDEXTENSION = ".xmc";
    /** Extension of the file when it is not crypted */
    private static final String PLAINEXTENSION = ".xml";
    /** Custom property holding the key of the file */
    private static final String SYSTEMXMLKEY = "SystemXMLKey";
    /** Root tag name */
    private static final String ROOTTAG = "SystemProperties";
    /** Property tag name */
    private static final String PROPERTY = "Property";
    /** Key attribute name */
    private static final String KEYATTRIBUTE = "key";
    /** Value attribute name */
    private static final String VALUEATTRIBUTE = "value";

    /** Field name for the first run date, in milliseconds */
    private static final String FIRSTRUNDATE = "FIRSTRUNDATE";
    /** Field name for the user name of the saved credentials */
    private static final String SECUSERNAME = "SECUSERNAME";
    /** Field name for the password of the saved credentials */
    private static final String SECPASSWORD = "SECPASSWORD";
    /** Field name for the registration information */
    private static final String REGUSERINFO = "REGUSERINFO";
    /** Field name for the automatic update check */
    private static final String AUTOUPDATE = "AUTOUPDATE";
    /** Field name for the sending of statistics */
    private static final String ALLOWSTATS = "ALLOWSTATS";
    /** Field name for the parental control */
    private static final String USEPARENTALCONTROL = "USEPARENTALCONTROL";

    /** The only instance of the singleton */
    private static SystemProperties systemPropertiesInstance = null;

    // Product identity
    private String productName = null;
    private String manufacturer = null;
    private String manufacturerName = null;
    private String productID = null;
    private int codeLength = 0;
    private String defaultFormatFileSys = null;
    /**
     * Keys and values are kept as given. A key that was never set reads as null.
     */
    private final HashMap<String, String> customProperties = new HashMap<String, String>();
    /**
     * This is filled by setCodecForbidden. An empty set allows every codec.
     */
    private final Set<String> forbiddenCodecs = new HashSet<String>();

    // Paths
    private String launchPath = null;
    private String tempUpdatePath = null;
    private String homePath = null;
    private String userHomePath = null;
    private String userDocumentsPath = null;
    /** The user folders already created */
    private final Set<String> createdFolders = Collections.synchronizedSet(new HashSet<String>());

    // Features set by the configurator, those it switches on are off by default
    private boolean forceDeviceManufacturer = false;
    /**
     * This defaults to true, unlike the other switches in this group that are off by default. A
     * configurator that sets nothing requires registration.
     */
    private boolean registerRequired = true;
    private boolean mediaCatcherOnly = false;
    private boolean featureFirmwareUpgrader = false;
    private boolean featureFirmwareUpgraderWebPopup = false;
    private boolean featureSystemTrayNotification = false;
    private boolean featurePopupOnAutoUpdate = false;
    private boolean featureFilterTree = true;
    private boolean featureFilterTreeFolder = true;
    private boolean featureThumbnails = true;
    private boolean featurePlayList = true;
    private boolean featureMediaDetails = true;
    private boolean featurePlayerTab = true;
    private boolean featureCdRip = true;
    private boolean featureRadioTab = true;
    private boolean featureFavPaneTab = true;
    private boolean featureImageTab = true;
    private boolean featureSyncTarget = true;
    private boolean featurePodcastCustomTags = true;
    private boolean featureAddDefaultUserMediaFolders = true;
    private boolean featureMultiDisk = true;
    private boolean featureAllowUploadMediaLib = true;
    private boolean featureKeepSourceHistory = true;
    private boolean featurePodcastsTab = true;
    private boolean featureMediaTab = true;

    // Features no configurator changes
    private boolean podCatcherOnly = false;
    private boolean filterSupported = true;
    private boolean featureShowAllMediaTypes = true;
    private boolean featureDLNA = true;
    private boolean featureCaptureAudio = true;
    private boolean featureAllowDeviceConfig = true;
    private boolean featureDownload = true;
    private boolean featureDeviceManager = true;
    private boolean featureWalletManagementToolbar = true;
    private boolean featureSideTabSwitchable = true;
    private boolean featureOtherMediaPlayer = true;
    private boolean featureForceTransferPopup = true;
    private boolean featureFilterTreeTags = true;
    private boolean featureWebTab = true;
    private boolean featureShowHideMedia = true;
    private boolean featureSendTo = true;
    private boolean featureSearchSwitchable = true;
    private boolean featureSearchSimple = true;
    private boolean featureRSSTab = true;
    private boolean featurePromptForOverwrite = true;
    private boolean featurePlayerPopup = true;
    private boolean featureJobQueue = true;
    private boolean featureDeviceTab = true;
    private boolean featureAutoPodDirOnEmptyWallet = true;
    private boolean featureAllowPodcastStat = true;
    private boolean featureAcceptLicenseToContinue = true;

    // Persistent values
    private Date firstRunDate = null;
    private UserInfo secUserInfo = null;
    private boolean autoUpdate = true;
    private boolean allowStats = false;
    private boolean useParentalControl = false;

    // Job executors
    private Syncher syncherPlay = null;
    private Syncher syncherSync = null;
    private Syncher syncherCopy = null;

    /** Forbidden to public */
    private SystemProperties() {
    }

    /**
     * @return The only instance of the singleton
     */
    public static synchronized SystemProperties getInstance() {
        // The lock makes concurrent first calls share one instance.
        if (systemPropertiesInstance == null) {
            systemPropertiesInstance = new SystemProperties();
        }
        return systemPropertiesInstance;
    }

    /** Destroys the only instance of the singleton, so that a new one is
     * allocated by the next call to getInstance */
    public void cleanUp() {
        // The next getInstance builds a fresh instance with every default: no paths, features as
        // declared, no Synchers. Code still holding the old reference keeps using the old one.
        systemPropertiesInstance = null;
    }

    // /////
    // OPERATING SYSTEM
    // /////

    /**
     * @return true when running on Mac OS
     */
    public static boolean isMac() {
        // The test is on the start of the os.name value, so every Mac OS version matches.
        return System.getProperty("os.name").startsWith("Mac");
    }

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * @return true when running on Windows Vista
     */
    public static boolean isVista() {
        // Vista also starts with "Windows", so isWindows is true there as well.
        return System.getProperty("os.name").startsWith("Windows Vista");
    }

    /**
     * @return the profile folder of the user
     */
    public static String getUserApplicationDataDir() {
        return System.getProperty("user.home");
    }

    /**
     * @return the installation folder of the program
     */
    public static String getApplicationDir() {
        // This is null until setLaunchPath has been called on the instance.
        return getInstance().getLaunchPath();
    }

    /**
     * @return the network interfaces that are up and are not the loopback, or
     * null when they cannot be listed
     */
    public Vector<NetworkInterface> getUsableNetworkInterfaces() {
        try {
            Vector<NetworkInterface> usable = new Vector<NetworkInterface>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces can return null when the machine has no
            // interface. An empty vector is returned then.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                // isUp and isLoopback can throw SocketException. One failing interface therefore
                // makes the whole method return null, not a partial list.
                if (nic.isUp() && !nic.isLoopback()) {
                    usable.add(nic);
                }
            }
            return usable;
        }
        catch (SocketException e) {
            MessageStack.getInstance().addException(e);
            return null;
        }
    }

    // /////
    // PRODUCT
    // /////

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    /**
     * @param defaultFormatFileSys the file system used to format a device
     */
    public void setDefaultFormatFileSys(String defaultFormatFileSys) {
        this.defaultFormatFileSys = defaultFormatFileSys;
    }

    /**
     * @param key name of the custom property
     * @return the value of the custom property, or null
     */
    public String getCustomProperty(String key) {
        // A missing key gives null, which is also how the file key is treated as absent.
        return customProperties.get(key);
    }

    /**
     * @param key name of the custom property
     * @param value value of the custom property
     */
    public void setCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    /**
     * Forbids the use of a codec
     * @param codec the codec name, eg. "AMR"
     */
    public void setCodecForbidden(String codec) {
        // The set only grows. No method allows a codec again on the same instance.
        forbiddenCodecs.add(codec);
    }

    /**
     * @param codec the codec name, eg. "MP3"
     * @return false if the codec was forbidden
     */
    public boolean isCodecAllowed(String codec) {
        // Names are compared exactly, so "mp3" and "MP3" are different codecs.
        return !forbiddenCodecs.contains(codec);
    }

    // /////
    // PATHS
    // /////

    public String getLaunchPath() {
        return launchPath;
    }

    public void setLaunchPath(String launchPath) {
        this.launchPath = launchPath;
    }

    public String getTempUpdatePath() {
        return tempUpdatePath;
    }

    public void setTempUpdatePath(String tempUpdatePath) {
        this.tempUpdatePath = tempUpdatePath;
    }

    /**
     * @param homePath the data folder of the installation, launch path + "resources/"
     */
    public void setHomePath(String homePath) {
        this.homePath = homePath;
    }

    public String getConfigPath() {
        // homePath must end with a separator. For example, "/opt/app/resources/" gives
        // "/opt/app/resources/config/". These installation folders are not created.
        return homePath + CONFIGPATH + File.separatorChar;
    }

    public String getSvgPath() {
        return homePath + SVGPATH + File.separatorChar;
    }

    public String getDataImagePath() {
        return homePath + DATAIMAGEPATH + File.separatorChar;
    }

    public String getDataFlowPath() {
        return homePath + DATAFLOWPATH + File.separatorChar;
    }

    public String getDocumentationPath() {
        return homePath + DOCUMENTATIONPATH + File.separatorChar;
    }

    public String getLicensePath() {
        return homePath + LICENSEPATH + File.separatorChar;
    }

    public String getUserHomePath() {
        return userHomePath;
    }

    public void setUserHomePath(String userHomePath) {
        this.userHomePath = userHomePath;
    }

    public String getUserConfigPath() {
        return getUserFolder(CONFIGPATH);
    }

    public String getTempPath() {
        return getUserFolder(TEMPPATH);
    }

    public String getHistoryPath() {
        return getUserFolder(HISTORYPATH);
    }

    public String getPodcachePath() {
        return getUserFolder(PODCACHEPATH);
    }

    public String getDownloadCachePath() {
        return getUserFolder(DOWNLOADCACHEPATH);
    }

    public String getDownloadsPath() {
        return getUserFolder(DOWNLOADSPATH);
    }

    /**
     * @return the documents folder of the user, or a folder under the user home
     * when the system gives none
     */
    public String getUserDocumentsPath() {
        if (userDocumentsPath == null) {
            return getUserFolder(DOCUMENTSPATH);
        }
        // A documents path given by the system is used as it is. To keep the rule that every path
        // ends with a separator, it must already end with one.
        return ensureFolder(userDocumentsPath);
    }

    public void setUserDocumentsPath(String userDocumentsPath) {
        this.userDocumentsPath = userDocumentsPath;
    }

    /**
     * @param name name of a folder under the user home
     * @return the path of the folder, created if needed
     */
    private String getUserFolder(String name) {
        // userHomePath must end with a separator, since the name is appended directly. For
        // example, "/home/u/app/" + "temp" + "/" gives "/home/u/app/temp/".
        return ensureFolder(userHomePath + name + File.separatorChar);
    }

    /**
     * Creates the folder the first time it is asked for
     * @param path the path of the folder
     * @return the same path
     */
    private String ensureFolder(String path) {
        // The set spares a disk check on every call. A path is added only once the folder exists,
        // so a failed creation is tried again on the next call. The path is returned whether or
        // not the folder could be made.
        if (!createdFolders.contains(path)) {
            File folder = new File(path);
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists.
            if (folder.isDirectory() || folder.mkdirs()) {
                createdFolders.add(path);
            }
        }
        return path;
    }

    // /////
    // FEATURES
    // /////

    public boolean isForceDeviceManufacturer() {
        return forceDeviceManufacturer;
    }

    public void setForceDeviceManufacturer(boolean forceDeviceManufacturer) {
        this.forceDeviceManufacturer = forceDeviceManufacturer;
    }

    public boolean isRegisterRequired() {
        return registerRequired;
    }

    public void setRegisterRequired(boolean registerRequired) {
        this.registerRequired = registerRequired;
    }

    public boolean isMediaCatcherOnly() {
        return mediaCatcherOnly;
    }

    public void setMediaCatcherOnly(boolean mediaCatcherOnly) {
        this.mediaCatcherOnly = mediaCatcherOnly;
    }

    public boolean isPodCatcherOnly() {
        return podCatcherOnly;
    }

    public boolean isFilterSupported() {
        return filterSupported;
    }

    public void setFeatureFirmwareUpgrader(boolean featureFirmwareUpgrader) {
        this.featureFirmwareUpgrader = featureFirmwareUpgrader;
    }

    public boolean hasFeatureFirmwareUpgraderWebPopup() {
        return featureFirmwareUpgraderWebPopup;
    }

    public void setfeatureFirmwareUpgraderWebPopup(boolean featureFirmwareUpgraderWebPopup) {
        this.featureFirmwareUpgraderWebPopup = featureFirmwareUpgraderWebPopup;
    }

    public boolean hasFeatureSystemTrayNotfication() {
        return featureSystemTrayNotification;
    }

    public void setFeatureSystemTrayNotification(boolean featureSystemTrayNotification) {
        this.featureSystemTrayNotification = featureSystemTrayNotification;
    }

    public boolean hasFeaturePopupOnAutoUpdate() {
        return featurePopupOnAutoUpdate;
    }

    public void setFeaturePopupOnAutoUpdate(boolean featurePopupOnAutoUpdate) {
        this.featurePopupOnAutoUpdate = featurePopupOnAutoUpdate;
    }

    public boolean hasFeatureFilterTree() {
        return featureFilterTree;
    }

    public void setFeatureFilterTree(boolean featureFilterTree) {
        this.featureFilterTree = featureFilterTree;
    }

    public boolean hasFeatureFilterTreeFolder() {
        return featureFilterTreeFolder;
    }

    public void setFeatureFilterTreeFolder(boolean featureFilterTreeFolder) {
        this.featureFilterTreeFolder = featureFilterTreeFolder;
    }

    public boolean hasFeatureThumbnails() {
        return featureThumbnails;
    }

    public void setFeatureThumbnails(boolean featureThumbnails) {
        this.featureThumbnails = featureThumbnails;
    }

    public boolean hasFeaturePlayList() {
        return featurePlayList;
    }

    public void setFeaturePlayList(boolean featurePlayList) {
        this.featurePlayList = featurePlayList;
    }

    public boolean hasFeatureMediaDetails() {
        return featureMediaDetails;
    }

    public void setFeatureMediaDetails(boolean featureMediaDetails) {
        this.featureMediaDetails = featureMediaDetails;
    }

    public boolean hasFeaturePlayerTab() {
        return featurePlayerTab;
    }

    public void setFeaturePlayerTab(boolean featurePlayerTab) {
        this.featurePlayerTab = featurePlayerTab;
    }

    public boolean hasFeatureCdRip() {
        return featureCdRip;
    }

    public void setFeatureCdRip(boolean featureCdRip) {
        this.featureCdRip = featureCdRip;
    }

    public void setFeatureRadioTab(boolean featureRadioTab) {
        this.featureRadioTab = featureRadioTab;
    }

    public boolean hasFeatureFavPaneTab() {
        return featureFavPaneTab;
    }

    public void setFeatureFavPaneTab(boolean featureFavPaneTab) {
        this.featureFavPaneTab = featureFavPaneTab;
    }

    public boolean hasFeatureImageTab() {
        return featureImageTab;
    }

    public void setFeatureImageTab(boolean featureImageTab) {
        this.featureImageTab = featureImageTab;
    }

    public boolean hasFeatureSyncTarget() {
        return featureSyncTarget;
    }

    public void setFeatureSyncTarget(boolean featureSyncTarget) {
        this.featureSyncTarget = featureSyncTarget;
    }

    public boolean hasFeaturePodcastCustomTags() {
        return featurePodcastCustomTags;
    }

    public void setFeaturePodcastCustomTags(boolean featurePodcastCustomTags) {
        this.featurePodcastCustomTags = featurePodcastCustomTags;
    }

    public boolean hasFeatureAddDefaultUserMediaFolders() {
        return featureAddDefaultUserMediaFolders;
    }

    public void setFeatureAddDefaultUserMediaFolders(boolean featureAddDefaultUserMediaFolders) {
        this.featureAddDefaultUserMediaFolders = featureAddDefaultUserMediaFolders;
    }

    public boolean hasFeatureMultiDisk() {
        return featureMultiDisk;
    }

    public void setFeatureMultiDisk(boolean featureMultiDisk) {
        this.featureMultiDisk = featureMultiDisk;
    }

    public void setFeatureAllowUploadMediaLib(boolean featureAllowUploadMediaLib) {
        this.featureAllowUploadMediaLib = featureAllowUploadMediaLib;
    }

    public boolean hasFeatureKeepSourceHistory() {
        return featureKeepSourceHistory;
    }

    public void setFeatureKeepSourceHistory(boolean featureKeepSourceHistory) {
        this.featureKeepSourceHistory = featureKeepSourceHistory;
    }

    public boolean hasFeaturePodcastsTab() {
        return featurePodcastsTab;
    }

    public void setFeaturePodcastsTab(boolean featurePodcastsTab) {
        this.featurePodcastsTab = featurePodcastsTab;
    }

    public boolean hasFeatureMediaTab() {
        return featureMediaTab;
    }

    public void setFeatureMediaTab(boolean featureMediaTab) {
        this.featureMediaTab = featureMediaTab;
    }

    public boolean hasFeatureShowAllMediaTypes() {
        return featureShowAllMediaTypes;
    }

    public boolean hasFeatureDLNA() {
        return featureDLNA;
    }

    public boolean hasFeatureCaptureAudio() {
        return featureCaptureAudio;
    }

    public boolean hasFeatureAllowDeviceConfig() {
        return featureAllowDeviceConfig;
    }

    public boolean hasFeatureDownload() {
        return featureDownload;
    }

    public boolean hasFeatureDeviceManager() {
        return featureDeviceManager;
    }

    public boolean hasFeatureWalletManagementToolbar() {
        return featureWalletManagementToolbar;
    }

    public boolean hasFeatureSideTabSwitchable() {
        return featureSideTabSwitchable;
    }

    public boolean hasFeatureOtherMediaPlayer() {
        return featureOtherMediaPlayer;
    }

    public boolean hasFeatureForceTransferPopup() {
        return featureForceTransferPopup;
    }

    public boolean hasFeatureFilterTreeTags() {
        return featureFilterTreeTags;
    }

    public boolean hasFeatureWebTab() {
        return featureWebTab;
    }

    public boolean hasFeatureShowHideMedia() {
        return featureShowHideMedia;
    }

    public boolean hasFeatureSendTo() {
        return featureSendTo;
    }

    public boolean hasFeatureSearchSwitchable() {
        return featureSearchSwitchable;
    }

    public boolean hasFeatureSearchSimple() {
        return featureSearchSimple;
    }

    public boolean hasFeatureRSSTab() {
        return featureRSSTab;
    }

    public boolean hasFeaturePromptForOverwrite() {
        return featurePromptForOverwrite;
    }

    public boolean hasFeaturePlayerPopup() {
        return featurePlayerPopup;
    }

    public boolean hasFeatureJobQueue() {
        return featureJobQueue;
    }

    public boolean hasFeatureDeviceTab() {
        return featureDeviceTab;
    }

    public boolean hasFeatureAutoPodDirOnEmptyWallet() {
        return featureAutoPodDirOnEmptyWallet;
    }

    public boolean hasFeatureAllowPodcastStat() {
        return featureAllowPodcastStat;
    }

    public boolean hasFeatureAcceptLicenseToContinue() {
        return featureAcceptLicenseToContinue;
    }

    // /////
    // PERSISTENT VALUES
    // /////

    /**
     * @return the date of the first run of the program, null until load is called
     */
    public Date getFirstRunDate() {
        return firstRunDate;
    }

    /**
     * @return the saved credentials of the user, or null
     */
    public UserInfo getSecUserInfo() {
        return secUserInfo;
    }

    /**
     * @param secUserInfo the credentials to keep, saved by the next call to save
     */
    public void setSecUserInfo(UserInfo secUserInfo) {
        this.secUserInfo = secUserInfo;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isAllowStats() {
        return allowStats;
    }

    public boolean isUseParentalControl() {
        return useParentalControl;
    }

    // /////
    // JOB EXECUTORS
    // /////

    /**
     * @return the executor of the jobs that play
     */
    public synchronized Syncher getSyncherPlay() {
        // Each executor is created once per instance, on first use, under the instance lock. After
        // cleanUp, the new instance creates its own executors.
        if (syncherPlay == null) {
            syncherPlay = new Syncher("SyncherPlay");
        }
        return syncherPlay;
    }

    /**
     * @return the executor of the jobs that synchronize
     */
    public synchronized Syncher getSyncherSync() {
        if (syncherSync == null) {
            syncherSync = new Syncher("SyncherSync");
        }
        return syncherSync;
    }

    /**
     * @return the executor of the jobs that copy
     */
    public synchronized Syncher getSyncherCopy() {
        if (syncherCopy == null) {
            syncherCopy = new Syncher("SyncherCopy");
        }
        return syncherCopy;
    }

    // /////
    // LOAD / SAVE
    // /////

    /**
     * @return the full path of the file backing the persistent values
     */
    private String getFilePath() {
        // The file name depends on whether the key is set, so enabling or removing the key
        // switches to the other file and leaves the old one untouched. The key must be set before
        // load and save are called.
        if (getCustomProperty(SYSTEMXMLKEY) != null) {
            return getUserConfigPath() + SYSTEMFILE + CRYPTEDEXTENSION;
        }
        return getUserConfigPath() + SYSTEMFILE + PLAINEXTENSION;
    }

    /**
     * Loads the persistent values from the user config folder. On the first run
     * the first run date is set and saved.
     */
    public void load() {
        HashMap<String, String> map = readFile(getFilePath());

        // The keys come from the Property tags of the file, and the values are the raw attribute
        // texts.
        String value = map.get(FIRSTRUNDATE);
        // An empty value also counts as a first run. DOM getAttribute returns "" when the
        // attribute is missing, so a Property tag without a value attribute restarts the first run
        // date.
        boolean firstRun = (value == null || value.length() == 0);
        if (firstRun) {
            firstRunDate = new Date();
        }
        else {
            // The value is the millisecond count written by save. A non-numeric value makes
            // Long.parseLong throw NumberFormatException out of load.
            firstRunDate = new Date(Long.parseLong(value));
        }

        // Credentials are rebuilt only when the user name key is present. The password is read
        // with get, so it is null when its tag was skipped on save.
        if (map.containsKey(SECUSERNAME)) {
            secUserInfo = new UserInfo(map.get(SECUSERNAME), map.get(SECPASSWORD));
        }

        value = map.get(REGUSERINFO);
        if (value != null) {
            // A registration string is handed to the register manager only when the file holds
            // one, so the manager keeps its own state otherwise.
            BrandElementFactory.getRegisterManager().setUserInfo(value);
        }

        // A missing key keeps the default: auto update on, statistics and parental control off.
        // Boolean.parseBoolean yields true only for "true" in any case, so any other text turns
        // the choice off.
        if (map.containsKey(AUTOUPDATE)) {
            autoUpdate = Boolean.parseBoolean(map.get(AUTOUPDATE));
        }
        if (map.containsKey(ALLOWSTATS)) {
            allowStats = Boolean.parseBoolean(map.get(ALLOWSTATS));
        }
        if (map.containsKey(USEPARENTALCONTROL)) {
            useParentalControl = Boolean.parseBoolean(map.get(USEPARENTALCONTROL));
        }

        // The save is done only after every value has been read into the fields. Saving right
        // after setting the date would write the defaults over any credentials, registration or
        // choices already present in the file.
        if (firstRun) {
            save();
        }
    }

    /**
     * Reads the properties of the file
     * @param fullPath full path of the file
     * @return the properties read, empty when the file does not exist or cannot be read
     */
    private HashMap<String, String> readFile(String fullPath) {
        HashMap<String, String> map = new HashMap<String, String>();
        File f = new File(fullPath);
        // A missing file gives an empty map, which load reads as a first run.
        if (!f.exists()) {
            return map;
        }

        DocumentBuilderFactory factory = XMLHelper.newDBFactoryNonValidating();
        try {
            DocumentBuilder parser = factory.newDocumentBuilder();
            try {
                Document doc;
                // The crypted path is chosen by the same key test as getFilePath, so the ".xmc"
                // file is always read with the key and the ".xml" file always as plain XML.
                String key = getCustomProperty(SYSTEMXMLKEY);
                if (key != null) {
                    // The whole file is read and decrypted into memory before parsing.
                    byte[] content = FileHelper.readCryptedFile(fullPath, new Crypter(key));
                    doc = parser.parse(new ByteArrayInputStream(content));
                }
                else {
                    doc = parser.parse(f);
                }
                Element root = doc.getDocumentElement();
                // A wrong root tag is only reported. The Property tags under it are still read.
                if (!root.getNodeName().equals(ROOTTAG)) {
                    MessageStack.getInstance().addMessage(
                            new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", fullPath));
                }
                // getElementsByTagName finds Property tags at any depth, not only the direct
                // children of the root. When a key appears twice, the later tag wins.
                NodeList ndlst = root.getElementsByTagName(PROPERTY);
                for (int idx = 0; idx < ndlst.getLength(); idx++) {
                    Element node = (Element) ndlst.item(idx);
                    map.put(node.getAttribute(KEYATTRIBUTE), node.getAttribute(VALUEATTRIBUTE));
                }
            }
            catch (IOException ioEx) {
                MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fullPath);
                msg.addDetail(ioEx.getMessage());
                // Read errors are reported at level 2 with the path and the exception text. The
                // caller gets the empty map, not the exception.
                MessageStack.getInstance().addMessage(msg);
            }
            catch (SAXException saxEx) {
                MessageInfo msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", fullPath);
                msg.addDetail(saxEx.getMessage());
                MessageStack.getInstance().addMessage(msg);
            }
        }
        catch (ParserConfigurationException parserException) {
            // A parser that cannot be configured is reported, and an empty map is returned, as for
            // a missing file.
            MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-XML003",
                    "$err.InvalidXMLConfig", parserException.getMessage()));
        }
        // When the parse or the crypted read fails, no Property has been read yet, so the map is
        // empty. load then treats the run as a first run and saves, so the file is written anew
        // with the current values.
        return map;
    }

    /**
     * Saves the persistent values into the user config folder; errors are
     * reported to the MessageStack
     */
    public void save() {
        StringBuilder out = new StringBuilder();
        out.append("<" + ROOTTAG + ">");
        // firstRunDate is null only before load, and then no date is written.
        if (firstRunDate != null) {
            appendProperty(out, FIRSTRUNDATE, String.valueOf(firstRunDate.getTime()));
        }
        if (secUserInfo != null) {
            appendProperty(out, SECUSERNAME, secUserInfo.getUsername());
            appendProperty(out, SECPASSWORD, secUserInfo.getPassword());
        }
        IRegisterManager registerManager = BrandElementFactory.getRegisterManager();
        // The registration string is written as the register manager gives it. When it returns
        // null, appendProperty writes nothing.
        appendProperty(out, REGUSERINFO, registerManager.getUserInfo());
        appendProperty(out, AUTOUPDATE, String.valueOf(autoUpdate));
        appendProperty(out, ALLOWSTATS, String.valueOf(allowStats));
        appendProperty(out, USEPARENTALCONTROL, String.valueOf(useParentalControl));
        out.append("</" + ROOTTAG + ">");

        String fullPath = getFilePath();
        try {
            // No XML declaration is written, so the parser reads the bytes with the XML default
            // encoding, UTF-8. The bytes must stay UTF-8 to match.
            byte[] content = out.toString().getBytes("utf-8");
            String key = getCustomProperty(SYSTEMXMLKEY);
            if (key != null) {
                FileHelper.writeCryptedFile(fullPath, content, new Crypter(key));
            }
            else {
                // The plain file is rewritten as a whole. Any tag not produced by save is lost.
                FileOutputStream fos = new FileOutputStream(fullPath);
                fos.write(content);
                fos.close();
            }
        }
        catch (IOException ioEx) {
            // Write errors are reported the same way as read errors. The values stay in memory and
            // can be saved again.
            MessageInfo info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fullPath);
            info.addDetail(ioEx.getMessage());
            MessageStack.getInstance().addMessage(info);
        }
    }

    /**
     * Appends a property tag, unless the value is null
     * @param out the XML being built
     * @param key the key of the property
     * @param value the value of the property, or null
     */
    private static void appendProperty(StringBuilder out, String key, String value) {
        // A null value writes no tag at all. On load, the key is then missing and the field keeps
        // its default. A missing SECPASSWORD tag comes back as a null password.
        if (value != null) {
            // Both key and value are escaped, so any text, including quotes and angle brackets,
            // round-trips through the attribute.
            out.append("<" + PROPERTY + " " + KEYATTRIBUTE + "=\"" + escapeXml(key) + "\" "
                    + VALUEATTRIBUTE + "=\"" + escapeXml(value) + "\"/>");
        }
    }

    /** Escapes the characters that are not allowed inside an XML attribute value
     * @param text the raw text
     * @return the escaped text
     */
    private static String escapeXml(String text) {
        // The ampersand must be replaced first. Otherwise the "&" of the entities added by the
        // later replacements would be escaped again. For example, "a<b" gives "a&lt;b", but with
        // "&" replaced last it would give "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
