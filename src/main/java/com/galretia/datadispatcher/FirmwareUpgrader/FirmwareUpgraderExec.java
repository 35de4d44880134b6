package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

/**
 * FirmwareUpgraderExec : base implementation for firmware upgrades done by running an installer executable
 * from the downloaded firmware folder, the folder is deleted afterwards.
 */
public abstract class FirmwareUpgraderExec extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {
    /**
     * Rows hold fields split on single spaces: version, MD5 and an optional "critical" flag, which
     * makes INDEXROWCOUNT fields.
     */
    private static final int INDEXVERSION = 0;
    private static final int INDEXMD5 = 1;
    private static final int INDEXCRITICAL = 2;
    private static final int INDEXROWCOUNT = 3;
    /**
     * Appended to the data dir with no separator added, so the data dir has to end with one.
     */
    protected static final String FIRMWARE_VERSION_FILE = "fwv.dat";

    /**
     * method invoked to know if a firmware upgrade if needed.
     * the method reads the current firmware version of the player an compares it to the target one.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    public abstract boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical);

    /**
     * Versions are single whole numbers, compared with the number stored in the version file on
     * the device.
     */
    public boolean firmwareNeedsUpgradeWithoutDots(String deviceVersions, boolean onlyCritical) {
        if (deviceVersions == null) {
            return false; // no list of available versions
        }
        if (getDataDir() == null || getDataDir().equals("") || !FileHelper.fileExist(getDataDir())) {
            return false;
        }

        // read the current version file
        String currentFirmware = null;
        // -1 stands for "no usable current version": the file is missing, empty or not numeric.
        // Long.parseLong also throws NumberFormatException on null, so a null read lands in the
        // catch too.
        long currentVersion = -1;
        String versionFile = getDataDir() + FIRMWARE_VERSION_FILE;
        if (FileHelper.fileExist(versionFile)) {
            // read Version file
            currentFirmware = FileHelper.readTextFile(versionFile);
            if (currentFirmware != null && currentFirmware.length() > 0) {
                currentFirmware = currentFirmware.trim();    // clean the content of the version file
            }
            try {
                currentVersion = Long.parseLong(currentFirmware);
            } catch (NumberFormatException e) {
                MessageStack.getInstance().addText("FirmwareUpgrade: any current version file on device");
            }
        }

        String[] parts;     // fields of a row: version, md5 and optional critical flag
        String[] lines = null;
        lines = deviceVersions.split("[\\n\\r]");
        boolean updateNeeded = false;
        boolean isCritical = false;
        for (String row : lines) {
            row = row.trim();
            if (!row.equals("")) { // passage on empty line
                if (row.indexOf(' ') > 0) {
                    row = row.trim();
                }
                parts = row.split("[ ]");
                if (parts == null || parts.length < INDEXROWCOUNT - 1) {
                    continue;    // not a read detail
                }
                parts[INDEXVERSION] = parts[INDEXVERSION].trim();

                // parts are converted to long and compared
                // between the content of the row and the current version of the device
                long newVersion = -1;
                try {
                    newVersion = Long.parseLong(parts[INDEXVERSION]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // a version newer than the current one, or no current version, means that an upgrade is needed
                if (newVersion != -1 && (currentVersion == -1 || newVersion > currentVersion)) {
                    // Against current 120, a row 121 qualifies and 119 does not. With no current
                    // version, every numeric row except -1 qualifies.
                    updateNeeded = true;
                    // tell if it is a critical update
                    isCritical = isCritical
                            || (parts.length == INDEXROWCOUNT && (parts[INDEXCRITICAL].equalsIgnoreCase("critical")));
                    // Each qualifying row overwrites the target and MD5, so the last one in list
                    // order wins. The critical flag stays set once any qualifying row carries it.
                    setFirmwareVersionTarget(parts[INDEXVERSION]);    // standard long number
                    setFirmwareFileMd5(parts[INDEXVERSION], parts[INDEXMD5]);
                }
            }
        }

        return onlyCritical ? isCritical : updateNeeded; // true when at least one newer (critical if requested) version has been found
    }

    /**
     * Unlike the whole-number variant, no device version is read. Every row with a three-part
     * numeric version counts as available.
     */
    public boolean firmwareNeedsUpgradeWithDots(String deviceVersions, boolean onlyCritical) {
        if (deviceVersions == null) {
            return false; // no list of available versions
        }
        if (getDataDir() == null || getDataDir().equals("") || !FileHelper.fileExist(getDataDir())) {
            return false;
        }

        String[] parts;     // fields of a row: version, md5 and optional critical flag
        String[] lines = null;
        lines = deviceVersions.split("[\\n\\r]");
        boolean updateNeeded = false;
        boolean isCritical = false;
        for (String row : lines) {
            row = row.trim();
            if (!row.equals("")) { // passage on empty line
                if (row.indexOf(' ') > 0) {
                    row = row.trim();
                }
                parts = row.split("[ ]");
                if (parts == null || parts.length < INDEXROWCOUNT - 1) {
                    continue;    // not a read detail
                }
                parts[INDEXVERSION] = parts[INDEXVERSION].trim();

                // the version must have three numeric parts
                String[] partsNew = parts[INDEXVERSION].split("[.]");
                if (partsNew.length != 3) {
                    continue;    // not a read version
                }

                // Parsed only to reject non-numeric parts; the values themselves are never
                // compared.
                try {
                    Long.parseLong(partsNew[0]);
                    Long.parseLong(partsNew[1]);
                    Long.parseLong(partsNew[2]);
                } catch (NumberFormatException e) {
                    continue;
                }

                // every well-formed row is taken as an available upgrade
                {
                    updateNeeded = true;
                    // tell if it is a critical update
                    isCritical = isCritical
                            || (parts.length == INDEXROWCOUNT && (parts[INDEXCRITICAL].equalsIgnoreCase("critical")));
                    // The last well-formed row in list order becomes the target.
                    setFirmwareVersionTarget(parts[INDEXVERSION]);    // standard format: xx.xx.xx
                    setFirmwareFileMd5(parts[INDEXVERSION], parts[INDEXMD5]);
                }
            }
        }

        // Returns whether any well-formed row was flagged critical.
        if (onlyCritical) {
            if (!isCritical) {
                isCritical = false;
            }
            return isCritical;
        }

        return updateNeeded; // true when at least one well-formed row has been found
    }

    public abstract String getExecName();

    /**
     * The target version is the only message parameter, so it has to be set by
     * firmwareNeedsUpgrade first.
     */
    public String getConfirmMessage() {
        String[] messageParams = new String[1];
        messageParams[0] = getFirmwareVersionTarget();
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmSimple", messageParams);
    }

    public String[] getFirmwareDetails() {
        return null;
    }

    public boolean firmwareDetailsIsSupported() {
        return false;
    }

    public String getSuccessMessage() {
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceededAli");
    }

    /**
     * Runs the installer from the firmware folder, with that folder as current directory, then
     * deletes the folder on every path before reporting an error.
     */
    private void upgradeFirmware(String firmwareFolder) throws ExceptionCantUpgradeFirmware {
        String errorReturned = null;

        // run the installer executable from the firmware folder
        String installerExecutable = FileHelper.ensureLastFSEP(firmwareFolder) + getExecName();
        CommandLineArgs args = new CommandLineArgs(installerExecutable);
        if (!args.setCurrentDirectory(firmwareFolder)) {
            errorReturned = "ERROR_UNABLE_TO_SET_CURRENT_DIR";
        } else {
            final StringBuffer installerMessage = new StringBuffer();
            // Every output line of the installer is collected, each followed by "\n", so it can be
            // checked once the process ends.
            ProcessExec execInst = new ProcessExecAdapter(2, null) {
                @Override
                protected void doTraceLine(String line, int ligneIndex) {
                    installerMessage.append(line).append("\n");
                }
            };
            execInst.exec(args);
            if (!execInst.isError() && !execInst.isInterrupted()) {
                // no error, check the output of the installer
                String message = installerMessage.toString();
                System.out.println(message);
                // Succeeds on empty output or on output containing "NO_ERROR". Any other output
                // becomes the error detail.
                if (message != null && message.length() > 0 && !message.contains("NO_ERROR")) {
                    errorReturned = message;
                } else {
                    errorReturned = null;
                }
            } else {
                errorReturned = "ERROR_INSTALLER_FAILED";
            }
        }

        // clean the firmware folder
        FileHelper.fileDelete(firmwareFolder);

        if (errorReturned != null) {
            ExceptionCantUpgradeFirmware exception = new ExceptionCantUpgradeFirmware();
            MessageInfo msg = new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"));
            msg.addDetail(errorReturned);
            exception.setMessageInfo(msg);
            throw exception;
        }
    }

    public abstract boolean preStuff();

    /**
     * Mac is rejected before anything runs. preStuff runs next, and the flow goes on whatever it
     * returns.
     */
    public void upgradeFirmware(ProgressIndicator progressIndicator, String packageFolder) throws ExceptionCantUpgradeFirmware {
        // not supported on Mac
        if (SystemProperties.isMac()) {
            ExceptionCantUpgradeFirmware exception = new ExceptionCantUpgradeFirmware();
            exception.setMessageInfo(new MessageInfo(2,
                    "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"),
                    LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
            throw exception;
        } else {
            preStuff();
        }

        // run the installer of the target version
        String firmwareFolder = FileHelper.ensureLastFSEP(packageFolder) + getFirmwareVersionTarget();
        upgradeFirmware(firmwareFolder);    // run the executable, then delete the folder
    }

    public boolean needsConfirm() {
        return false;
    }

    public String getCurrentFirmwareVersion() {
        return getFirmwareVersionSource();
    }

    public String getAdditionalServerPathPart() {
        return "";
    }

    /**
     * Builds base + encoded lowercase device id, then "/" + USB id and "_" + manufacturer + "_" +
     * product for USB hardware, ending with "/". If only one of manufacturer and product is known,
     * the other stays empty between the underscores. Returns null without a configured base or a
     * device id.
     */
    @Override
    public String getRemoteFolder() {
        String baseFolder = UIProperties.getInstance().getValue("firmwareUpgradeServer");
        if (baseFolder != null && baseFolder.length() != 0 && getDeviceId() != null && getDeviceId().length() != 0) {
            String vidPidSuffix = "";
            String mfrSuffix = "";
            String productSuffix = "";
            DeviceInstance deviceInstance = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
            if (deviceInstance != null) {
                IDeviceHardwareId hardwareId = deviceInstance.getHardwareId();
                if (hardwareId != null && hardwareId instanceof USBInfo) {
                    vidPidSuffix = ((USBInfo) hardwareId).getUSBid().toString();
                    mfrSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getManufacturer());
                    productSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getProduct());
                }
            }
            // The base is concatenated directly, so it must already end with a separator.
            String firmwareUpgradeServerAddress = baseFolder + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase());
            if (vidPidSuffix != null && vidPidSuffix.length() > 0) {
                firmwareUpgradeServerAddress += ("/" + vidPidSuffix);
                if ((mfrSuffix != null && mfrSuffix.length() > 0) ||
                        (productSuffix != null && productSuffix.length() > 0)) {
                    firmwareUpgradeServerAddress += ("_" + mfrSuffix + "_" + productSuffix);
                }
            }
            firmwareUpgradeServerAddress += "/";
            return firmwareUpgradeServerAddress;
        } else {
            return null;
        }
    }

    @Override
    public String getLocalFolder() {
        // Downloaded packages go to the system temp path.
        return SystemProperties.getInstance().getTempPath();
    }

    public boolean allowCancel() {
        return false;
    }
}
