package com.galretia.datadispatcher.FirmwareUpgrader;

/**
 * OV15 players are upgraded by running an installer executable, with dotted three-part versions.
 */
public final class FirmwareUpgraderMPOV15 extends FirmwareUpgraderExec implements IFirmwareUpgrader {
    /**
     * method invoked to know if a firmware upgrade if needed.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    @Override
    public boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical) {
        // Any well-formed "x.y.z" row counts as available, without comparing it to the device
        // version.
        return super.firmwareNeedsUpgradeWithDots(deviceVersions, onlyCritical);
    }

    @Override
    public String getExecName() {
        return "dd-fwMPOV15.exe";
    }

    @Override
    public boolean isLastStepIndeterminate() {
        return true;
    }

    @Override
    public boolean preStuff() {
        return false;
    }
}
