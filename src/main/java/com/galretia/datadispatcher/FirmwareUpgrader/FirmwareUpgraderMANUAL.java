/*
 * Reads a text list of available firmware versions, records the last well-formed row as the target
 * version with its MD5, and builds the server and local folders used for the download. The upgrade
 * step does not install anything: it opens the downloaded target-version folder in explorer.exe so
 * the user can finish by hand. firmwareNeedsUpgrade must run first, because getConfirmMessage,
 * getSuccessMessage and upgradeFirmware all read the target version it sets.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

import java.io.IOException;

/**
 * FirmwareUpgraderMANUAL : the firmware package is downloaded and its folder is opened
 * in the Windows explorer so that the upgrade is done manually.
 */
public class FirmwareUpgraderMANUAL extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {
    /**
     * Column positions in a row split on single spaces: version, MD5, then an optional critical
     * flag. INDEXROWCOUNT is the field count when the flag is present.
     */
    private static final int INDEXVERSION = 0;
    private static final int INDEXMD5 = 1;
    private static final int INDEXCRITICAL = 2;
    private static final int INDEXROWCOUNT = 3;
    protected static final String FIRMWARE_VERSION_FILE = "fwv.dat";

    public boolean allowCancel() {
        return false;
    }

    public boolean firmwareDetailsIsSupported() {
        return false;
    }

    /**
     * method invoked to know if a firmware upgrade if needed.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    public boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical) {
        if (deviceVersions == null) {
            return false; // no list of available versions
        }
        if (getDataDir() == null || getDataDir().equals("") || !FileHelper.fileExist(getDataDir())) {
            return false;
        }

        String[] parts;     // fields of a row: version, md5 and optional critical flag
        String[] lines = null;
        // Splits on each CR or LF separately, so a CRLF line ending produces empty strings; the
        // empty check below skips them.
        lines = deviceVersions.split("[\\n\\r]");
        boolean updateNeeded = false;
        boolean isCritical = false;
        for (String row : lines) {
            row = row.trim();
            if (!row.equals("")) { // passage on empty line
                if (row.indexOf(' ') > 0) {
                    row = row.trim();
                }
                // Each single space is a separator, so two spaces in a row make an empty field.
                // For example, "1.2.3  abc" gives ["1.2.3", "", "abc"]: the MD5 is empty and "abc"
                // sits in the flag position.
                parts = row.split("[ ]");
                // INDEXROWCOUNT - 1 is 2, so a row needs at least a version and an MD5. This keeps
                // parts[INDEXMD5] in range when it is read below.
                if (parts == null || parts.length < INDEXROWCOUNT - 1) {
                    continue;    // not a read detail
                }
                parts[INDEXVERSION] = parts[INDEXVERSION].trim();
                // For example, "2.10.3" splits into three parts and is kept, while "2.10" is
                // skipped. Trailing empty strings are dropped by split, so "2.10." also yields
                // only two parts and is skipped.
                String[] versionParts = parts[INDEXVERSION].split("[.]");
                if (versionParts.length != 3) {
                    continue;    // not a read version
                }
                // the version must have three numeric parts
                try {
                    // Only the format is checked and the parsed values are discarded.
                    // Long.parseLong accepts a leading sign, so "-1.0.0" still passes.
                    Long.parseLong(versionParts[0]);
                    Long.parseLong(versionParts[1]);
                    Long.parseLong(versionParts[2]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // every well-formed row is taken as an available upgrade
                {
                    // No comparison with the device's current version is made, and the target is
                    // overwritten on each row. With rows "1.0.0 aa" and "1.1.0 bb critical", the
                    // target ends as 1.1.0 with MD5 bb, and isCritical becomes true.
                    updateNeeded = true;
                    // tell if it is a critical update
                    isCritical = isCritical
                            || (parts.length == INDEXROWCOUNT && (parts[INDEXCRITICAL].equalsIgnoreCase("critical")));
                    setFirmwareVersionTarget(parts[INDEXVERSION]);    // standard format: xx.xx.xx
                    setFirmwareFileMd5(parts[INDEXVERSION], parts[INDEXMD5]);
                }
            }
        }
        // When only critical upgrades are wanted, the result is true only if some well-formed row
        // carried the flag.
        if (onlyCritical) {
            if (!isCritical) {
                return false;
            }
            return isCritical;
        }

        return updateNeeded; // true when at least one well-formed row has been found
    }

    public String getConfirmMessage() {
        String[] messageParams = new String[1];
        messageParams[0] = getFirmwareVersionTarget();
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmSimple", messageParams);
    }

    public String[] getFirmwareDetails() {
        return null;
    }

    public String getSuccessMessage() {
        String[] messageParams = new String[2];
        // Names the folder the package was downloaded into, which is the local folder followed by
        // the target version.
        messageParams[0] = getLocalFolder() + getFirmwareVersionTarget();
        messageParams[1] = getInfosURL();
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceededTS302", messageParams);
    }

    private void upgradeFirmware(String firmwareFolder) throws ExceptionCantUpgradeFirmware {
        try {
            // The explorer process is started and not waited for. An IOException goes to the
            // message stack instead of being raised, so a failed launch does not reach the caller
            // as ExceptionCantUpgradeFirmware.
            Runtime.getRuntime().exec(new String[]{"explorer.exe", firmwareFolder});
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        }
    }

    public void upgradeFirmware(ProgressIndicator progressIndicator, String packageFolder) throws ExceptionCantUpgradeFirmware {
        // not supported on Mac
        if (SystemProperties.isMac()) {
            ExceptionCantUpgradeFirmware exception = new ExceptionCantUpgradeFirmware();
            exception.setMessageInfo(new MessageInfo(2,
                    "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"),
                    LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
            throw exception;
        }

        // open the folder of the target version
        String firmwareFolder = FileHelper.ensureLastFSEP(packageFolder) + getFirmwareVersionTarget();
        upgradeFirmware(firmwareFolder);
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

    @Override
    public boolean isLastStepIndeterminate() {
        return true;
    }

    @Override
    public void cleanLocalFolder() {
    }

    @Override
    public String getRemoteFolder() {
        String baseFolder = UIProperties.getInstance().getValue("firmwareUpgradeServer");
        // Returns null when the server property or the device id is missing or empty.
        if (baseFolder != null && baseFolder.length() != 0 && getDeviceId() != null && getDeviceId().length() != 0) {
            String vidPidSuffix = "";
            String mfrSuffix = "";
            String productSuffix = "";
            DeviceInstance deviceInstance = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
            if (deviceInstance != null) {
                IDeviceHardwareId hardwareId = deviceInstance.getHardwareId();
                // Only USB hardware ids add the vendor/product segment; any other id type leaves
                // all three suffixes empty.
                if (hardwareId != null && hardwareId instanceof USBInfo) {
                    vidPidSuffix = ((USBInfo) hardwareId).getUSBid().toString();
                    mfrSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getManufacturer());
                    productSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getProduct());
                }
            }
            String firmwareUpgradeServerAddress = baseFolder + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase());
            if (vidPidSuffix != null && vidPidSuffix.length() > 0) {
                firmwareUpgradeServerAddress += ("/" + vidPidSuffix);
                if ((mfrSuffix != null && mfrSuffix.length() > 0) ||
                        (productSuffix != null && productSuffix.length() > 0)) {
                    // Added when either name is non-empty, keeping both underscores. For example,
                    // with base B, device id "AB", USB id U, manufacturer M and an empty product,
                    // the result is B + "ab/U_M_/".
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
        // Uses a backslash separator, matching the Windows-only explorer.exe launch.
        return SystemProperties.getInstance().getUserDocumentsPath() + "temp\\";
    }
}
