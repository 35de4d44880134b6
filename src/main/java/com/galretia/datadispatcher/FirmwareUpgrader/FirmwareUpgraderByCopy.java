package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.IOException;

/**
 * FirmwareUpgraderByCopy : the firmware is upgraded by copying the extracted firmware
 * folder onto the device, then writing the new firmware version on it when the device
 * needs it.
 */
public abstract class FirmwareUpgraderByCopy extends AbstractFirmwareUpgrader {

    /**
     * Tells whether the firmware version file is written on the device after the copy.
     * 
     * @return true if the version file is written
     */
    protected abstract boolean needsToWriteFirmwareVersion();

    /**
     * Copy the contents of the extracted folder of each firmware version onto the device.
     * 
     * @param progress an object that report events about progress
     * @param updateFileDir the folder where the firmware folders were extracted
     * @exception ExceptionCantUpgradeFirmware if no firmware could be copied on the device
     */
    public void upgradeFirmware(ProgressIndicator progress, String updateFileDir) throws ExceptionCantUpgradeFirmware {
        String dataDir = getDataDir();
        if (updateFileDir == null || !FileHelper.folderExist(updateFileDir)
                || dataDir == null || dataDir.length() == 0 || !FileHelper.folderExist(dataDir)) {
            throw new ExceptionCantUpgradeFirmware();
        }

        JavaFile destFolder = new JavaFile(dataDir);
        boolean copied = false;
        for (String version : getFirmwareVersions()) {
            JavaFile firmwareFolder = new JavaFile(FileHelper.ensureLastFSEP(updateFileDir) + getFirmwareFileName(version));
            JavaFile[] files = firmwareFolder.listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            if (progress != null) {
                progress.setProgressMax(firmwareFolder.getFileCount());
                progress.progress(3, 0L, 2);
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].copy(destFolder, progress, true, false, true, true) == null
                        || (progress != null && progress.isInterrupted())) {
                    System.err.println("ERROR: Unable to copy all firmware files to device");
                    throw new ExceptionCantUpgradeFirmware();
                }
            }
            copied = true;
        }
        if (!copied) {
            throw new ExceptionCantUpgradeFirmware();
        }

        if (needsToWriteFirmwareVersion()) {
            try {
                FirmwareUpgraderTools.writeFirmwareVersion(dataDir, getFirmwareVersionTarget());
            } catch (IOException e) {
                MessageStack.getInstance().addException(e);
                throw new ExceptionCantUpgradeFirmware();
            }
        }
    }
}
