package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.MainEditorUI;

import java.util.Vector;

/**
 * Internal device firmware upgrade.
 *
 */
public interface IFirmwareUpgrader
{
    /**
     * Set the device where to upgrade the firmware.
     * 
     * @param device The device where to upgrade the firmware.
     */
    public void setDevice(DeviceInstance device);

    /**
     * Tells whether fileContents lists a firmware newer than the device's one.
     * 
     * @param fileContents The list of the available firmware versions
     * @param onlyCriticalUpgrades If true only critical upgrades rather than all
     *        upgrades.
     * @return a boolean value which indicates if we have to upgrade or not
     */
    public boolean firmwareNeedsUpgrade(String fileContents, boolean onlyCriticalUpgrades);

    /**
     * Copy the firmware files on the device.
     * 
     * @param progress an object that report events about progress
     * @param updateFileDir the directory where to find the firmware files
     * @exception ExceptionCantUpgradeFirmware is fired when an error was encountered
     *            during a UF operation
     */
    public void upgradeFirmware(ProgressIndicator progress, String updateFileDir) throws ExceptionCantUpgradeFirmware;

    /**
     * Clean local update folder
     */
    public void cleanLocalFolder();

    /**
     * Allows to know if we have firmware details.
     * 
     * @return a boolean which indicates if we can have firmware features of the
     *         current device or not
     */
    public boolean firmwareDetailsIsSupported();

    /**
     * Obtain firmware details.
     * 
     * @return a table of string containing the details of various firmware of this
     *         device model
     */
    public String[] getFirmwareDetails();

    /**
     * Obtain the current firmware version : it corresponds to the firmware version
     * of the current device.
     * 
     * @return the current version of the firmware
     */
    public String getCurrentFirmwareVersion();

    /**
     * Indicate if you can cancel a firmware update.
     * 
     * @return true if you can cancel a firmware update.
     */
    public boolean allowCancel();

    /**
     * This method obtain the most recent firmware version available.
     * 
     * @return the target version of the firmware upgrade
     */
    public String getFirmwareVersionTarget();

    /**
     * Get the firmware versions to install.
     * 
     * @return the firmware versions
     */
    public Vector<String> getFirmwareVersions();

    /**
     * Get server base URL where the firmware may be downloaded.
     * 
     * @return a URL http corresponding to the directory where are stored the
     *         firmware update files for the current device.
     */
    public String getRemoteFolder();

    /**
     * Get the path of the local folder where to store the firmware after the
     * download.
     * 
     * @return the path of the local folder
     */
    public String getLocalFolder();

    /**
     * Get file name used during firmware download.
     * 
     * @param firmwareVersion A version of the firmware to search a file name.
     * @return The file name for the given firmware version.
     */
    public String getFirmwareFileName(String firmwareVersion);

    /**
     * Return the path of the error file.
     * 
     * @return A path name
     */
    public String getErrorFilePath();

    /**
     * Get the message telling the upgrade is a success.
     * 
     * @return the message
     */
    public String getSuccessMessage();

    /**
     * Get the question asking the user to confirm the firmware upgrade.
     * 
     * @return the message where to ask for confirmation
     */
    public String getConfirmMessage();

    /**
     * Return the url of an informative file
     * 
     * @return the url of the file
     */
    public String getInfosURL();

    /**
     * Return the device id where to update the firmware.
     * 
     * @return the id
     */
    public String getDeviceId();

    /**
     * Get MD5 for the firmware version targeted by this Upgrader.
     * 
     * @param firmwareVersion A version of the firmware to search for a MD5.
     * @return The MD5 corresponding to this firmware version
     */
    public String getFirmwareFileMd5(String firmwareVersion);

    /**
     * Get a boolean telling if we ask explicitly the user for confirming the
     * firmware upgrades.
     * 
     * @return true if we ask explicitly the user
     */
    public boolean needsConfirm();

    /**
     * Get the support url
     * 
     * @return a string which is the support url
     */
    public String getSupportUrl();

    /**
     * Get the url where to send data
     * 
     * @return a string which is the url where to send data
     */
    public String getSendDataUrl();

    /**
     * Allows to determine if we have to perform a factory reset or not.
     * 
     * @return a boolean telling if we have to perform a factory reset or not.
     */
    public boolean checkFactoryReset();

    /**
     * Allows to know if there was previously a firmware upgrade error.
     * 
     * @param caller the main ui
     * @return a boolean telling if there was a previous firmware upgrade error or
     *         not.
     */
    public boolean checkPreviousFirmwareUpgradeError(MainEditorUI caller);

    /**
     * Allows to know if the last step in the firmware update value is indeterminate
     * 
     * @return a flag which tells if the last step in the firmware update step is
     *         indeterminate
     */
    public boolean isLastStepIndeterminate();

    /**
     * Startup some specific stuff
     * 
     * @param topUI the main ui
     */
    public boolean specificStuff(MainEditorUI topUI);

    /**
     * Last check before upgrade
     * 
     * @param topUI the main ui
     */
    public boolean lastCheckBeforeUpgrade(MainEditorUI topUI);

    /**
     * Clean up disk
     */
    public void cleanDestFolder();

    /**
     * Eject the device
     */
    public void eject();

}
