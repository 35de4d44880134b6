package com.galretia.datadispatcher.FirmwareUpgrader;

/**
 * FirmwareUpgraderMP130 : implementation for firmware upgrade of MP130 players
 * by running the installer executable.
 */
public final class FirmwareUpgraderMP130 extends FirmwareUpgraderExec implements IFirmwareUpgrader {
    /**
     * method invoked to know if a firmware upgrade if needed.
     * the method reads the current firmware version of the player an compares it to the target one.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    @Override
    public boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical) {
        // Versions are whole numbers compared with the version file on the device; a missing file
        // makes any numeric row an upgrade.
        return super.firmwareNeedsUpgradeWithoutDots(deviceVersions, onlyCritical);
    }

    @Override
    public String getExecName() {
        // Run by FirmwareUpgraderExec from inside the downloaded package folder, so the package
        // has to contain this file.
        return "dd-fwMP130.exe";
    }

    @Override
    public boolean isLastStepIndeterminate() {
        return true;
    }

    @Override
    public boolean preStuff() {
        return true;
    }
}
