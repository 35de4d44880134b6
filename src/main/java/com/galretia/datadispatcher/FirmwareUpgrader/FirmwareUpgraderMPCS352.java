package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;

/**
 * FirmwareUpgraderMPCS352 : firmware upgrade is not supported for these players.
 */
public final class FirmwareUpgraderMPCS352 extends AbstractFirmwareUpgrader implements IFirmwareUpgrader {
    public boolean allowCancel() {
        return false;
    }

    public boolean firmwareDetailsIsSupported() {
        return false;
    }

    /**
     * method invoked to know if a firmware upgrade if needed, never the case for this player.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    public boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical) {
        // Always false, so this player is never offered an upgrade. This is why the other methods
        // return null or do nothing.
        return false;
    }

    public String getConfirmMessage() {
        return null;
    }

    public String[] getFirmwareDetails() {
        return null;
    }

    public String getSuccessMessage() {
        return null;
    }

    /**
     * Does nothing and throws nothing. The refusal is expressed by firmwareNeedsUpgrade instead.
     */
    public void upgradeFirmware(ProgressIndicator progressIndicator, String packageFolder) throws ExceptionCantUpgradeFirmware {
    }

    public boolean needsConfirm() {
        return true;
    }

    public String getCurrentFirmwareVersion() {
        return null;
    }

    public String getAdditionalServerPathPart() {
        return "";
    }
}
