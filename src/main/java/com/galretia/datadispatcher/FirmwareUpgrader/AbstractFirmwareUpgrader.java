/*
 * Holds the state shared by the firmware upgraders: the device, the source and target versions,
 * the ordered list of versions to install, and an md5 per version. It takes the device's data
 * folder from its transport parameters. It builds the server folder for the firmware from the
 * firmwareUpgradeServer UI property, the device id and, for USB devices, the hardware identity,
 * and the informative page URL is built on that folder. The other hooks give neutral defaults, and
 * the confirm and success messages come from localized keys.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

import java.util.HashMap;
import java.util.Vector;

/**
 * AbstractFirmwareUpgrader : the device, the source and target firmware versions with
 * their md5, and the default behaviour shared by the firmware upgraders.
 */
public abstract class AbstractFirmwareUpgrader implements IFirmwareUpgrader {
    private static final String INFOSPAGE = "infos.html";

    private DeviceInstance device = null;
    private String firmwareVersionSource = null;
    private String firmwareVersionTarget = null;
    /**
     * In the order added; here the list only grows, and getFirmwareVersions hands out this same
     * Vector.
     */
    private Vector<String> firmwareVersions = new Vector<String>();
    /**
     * One md5 per version string; setting a version again replaces its md5, and an unknown version
     * gives null.
     */
    private HashMap<String, String> firmwareFileMd5 = new HashMap<String, String>();

    public void setDevice(DeviceInstance device) {
        this.device = device;
    }

    public DeviceInstance getDevice() {
        return device;
    }

    /**
     * Get the data folder of the device: the detected folder (parameter "6") when the
     * automatic detection is on (parameter "1"), the chosen folder (parameter "3") otherwise.
     * 
     * @return the data folder ending with a separator, or null or empty if none is set
     */
    public String getDataDir() {
        // With no device there is no folder; FirmwareUpgraderByCopy rejects null or empty.
        if (device == null) {
            return null;
        }
        HashMap<String, String> params = device.getTransportParameters();
        String dataDir;
        // Compared as text, ignoring case, so only "true" selects the detected folder.
        if ("true".equalsIgnoreCase(params.get("1"))) {
            dataDir = params.get("6");
        } else {
            dataDir = params.get("3");
        }
        // Null or empty is returned unchanged, so callers check both.
        if (dataDir == null || dataDir.length() == 0) {
            return dataDir;
        }
        return FileHelper.ensureLastFSEP(dataDir);
    }

    public String getDeviceId() {
        if (device == null) {
            return null;
        }
        return device.getId();
    }

    public String getFirmwareVersionSource() {
        return firmwareVersionSource;
    }

    public void setFirmwareVersionSource(String version) {
        firmwareVersionSource = version;
    }

    public String getFirmwareVersionTarget() {
        return firmwareVersionTarget;
    }

    /**
     * Set the target version, which is also added once to the versions to install.
     * 
     * @param version the target version
     */
    public void setFirmwareVersionTarget(String version) {
        firmwareVersionTarget = version;
        // A null target, or one already listed, adds nothing; when the target changes, the
        // previous one stays in the list.
        if (version != null && !firmwareVersions.contains(version)) {
            firmwareVersions.add(version);
        }
    }

    public Vector<String> getFirmwareVersions() {
        return firmwareVersions;
    }

    public void setFirmwareFileMd5(String version, String md5) {
        firmwareFileMd5.put(version, md5);
    }

    public String getFirmwareFileMd5(String version) {
        return firmwareFileMd5.get(version);
    }

    /**
     * The informative page is stored beside the version file on the server.
     */
    public String getInfosURL() {
        // Null when no server folder can be built.
        String remoteFolder = getRemoteFolder();
        if (remoteFolder == null || remoteFolder.length() == 0) {
            return null;
        }
        return remoteFolder + INFOSPAGE;
    }

    public String getAdditionalServerPathPart() {
        return "";
    }

    public String getRemoteFolder() {
        String baseFolder = UIProperties.getInstance().getValue("firmwareUpgradeServer");
        // Without a server base or a device id there is no remote folder.
        if (baseFolder != null && baseFolder.length() != 0 && getDeviceId() != null && getDeviceId().length() != 0) {
            String vidPidSuffix = "";
            String mfrSuffix = "";
            String productSuffix = "";
            // The hardware identity comes from the favorite device stored under this id, not from
            // the device field.
            DeviceInstance deviceInstance = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId());
            if (deviceInstance != null) {
                IDeviceHardwareId hardwareId = deviceInstance.getHardwareId();
                if (hardwareId != null && hardwareId instanceof USBInfo) {
                    vidPidSuffix = ((USBInfo) hardwareId).getUSBid().toString();
                    mfrSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getManufacturer());
                    productSuffix = HTTPUtils.encodeSpecific(((USBInfo) hardwareId).getProduct());
                }
            }
            // The base is used as is, with no separator added, and the id is lower-cased and
            // encoded. Example with base B, id "Abc" and USB identity V, M, P: B + "abc/V_M_P/";
            // without a USB identity: B + "abc/".
            String firmwareUpgradeServerAddress = baseFolder + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase());
            if (vidPidSuffix != null && vidPidSuffix.length() > 0) {
                firmwareUpgradeServerAddress += ("/" + vidPidSuffix);
                // Both names are appended when either one is non-empty, so an empty name leaves an
                // empty field, as in "V_M_/".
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

    public String getLocalFolder() {
        // Default download folder: the system temp path.
        return SystemProperties.getInstance().getTempPath();
    }

    public String getFirmwareFileName(String firmwareVersion) {
        // By default the name is the version itself; FirmwareUpgraderByCopy looks for each
        // version's extracted folder under this name.
        return firmwareVersion;
    }

    /**
     * Default hooks: the cleanups and eject do nothing, the URLs are null, the checks return true
     * and cancel is not offered; a subclass may override any of them.
     */
    public void cleanLocalFolder() {
    }

    public void cleanDestFolder() {
    }

    public void eject() {
    }

    public String getErrorFilePath() {
        return null;
    }

    public String getSupportUrl() {
        return null;
    }

    public String getSendDataUrl() {
        return null;
    }

    public boolean checkFactoryReset() {
        return true;
    }

    public boolean checkPreviousFirmwareUpgradeError(MainEditorUI caller) {
        return true;
    }

    public boolean specificStuff(MainEditorUI topUI) {
        return true;
    }

    public boolean lastCheckBeforeUpgrade(MainEditorUI topUI) {
        return true;
    }

    public boolean isLastStepIndeterminate() {
        return false;
    }

    public boolean allowCancel() {
        return false;
    }

    public String getConfirmMessage() {
        // The source version fills message parameter 0 and the target fills parameter 1; either
        // may be null if not set.
        String[] messageParams = new String[] { getFirmwareVersionSource(), getFirmwareVersionTarget() };
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", messageParams);
    }

    public String getSuccessMessage() {
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceeded");
    }
}
