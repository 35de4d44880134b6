package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.IOException;

/**
 * FirmwareUpgraderDVBTTV5 : implementation for upgrade firmware of DVBT TV5 devices,
 * the firmware is copied to the device.
 */
public final class FirmwareUpgraderDVBTTV5 extends FirmwareUpgraderByCopy {
    /**
     * A version row holds fields split on single spaces: version, MD5 and an optional "critical"
     * flag. INDEXROWCOUNT is the field count when the flag is present.
     */
    private static final int INDEXVERSION = 0;
    private static final int INDEXMD5 = 1;
    private static final int INDEXCRITICAL = 2;
    private static final int INDEXROWCOUNT = 3;
    /**
     * Rows with fewer than LINESCOUNT - 1 = 2 fields have no MD5 and are skipped.
     */
    private static final int LINESCOUNT = 3;
    private static final int HEXABASE = 16;

    /**
     * method invoked to know if a firmware upgrade if needed.
     * the method reads the current firmware version of the device an compares it to the target one.
     * @param onlyCritical boolean
     * @param deviceVersions String
     * @return boolean
     */
    @Override
    public boolean firmwareNeedsUpgrade(String deviceVersions, boolean onlyCritical) {
        if (deviceVersions == null) {
            return false; // no list of available versions
        }
        // The data dir must name an existing path, otherwise no upgrade is ever reported.
        if (getDataDir() == null || getDataDir().equals("") || !FileHelper.fileExist(getDataDir())) {
            return false;
        }
        try {
            // read the current version file
            String fwVersion;
            try {
                fwVersion = FirmwareUpgraderTools.readFirmwareVersionOnDisk(getDataDir());
            } catch (IOException e) {
                e.printStackTrace();
                fwVersion = null;
            }
            // Covers both a missing file and a read failure. "0.000" parses as 0 and 0, so any
            // well-formed row with a positive part counts as newer.
            if (fwVersion == null) { // no version on disk => set the default version value
                setFirmwareVersionSource("0.000"); // initialization of the current firmware version
            } else {
                setFirmwareVersionSource(fwVersion); // version read on disk
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
        // The current version must be exactly two dot-separated parts, e.g. "1.20". Anything else
        // stops the check with no upgrade.
        String[] partsCurr = getFirmwareVersionSource().split("[.]");
        if (partsCurr.length != 2) {
            return false;    // because not supported by the upgrader
        }
        long currNumber0;
        long currNumber1;
        try {
            // Each part is compared as a number, not as text, so "1.020" reads as 1 and 20, the
            // same as "1.20".
            currNumber0 = Long.parseLong(partsCurr[0]);
            currNumber1 = Long.parseLong(partsCurr[1]);
        } catch (NumberFormatException e) {
            return false;    // because not supported by the upgrader
        }
        //  the source file is analyzed, parts are computed and then compared to the current version of the device
        String[] parts;     // fields of a row: version, md5 and optional critical flag
        String[] lines = null;
        // A "\r\n" line end yields an empty string between the two characters, which the empty-row
        // check below skips.
        lines = deviceVersions.split("[\\n\\r]");
        boolean updateNeeded = false;
        boolean isCritical = false;
        for (String row : lines) {
            row = row.trim();
            if (!row.equals("")) { // passage on empty line
                if (row.indexOf(' ') > 0) {
                    row = row.trim();
                }
                // Fields must be separated by exactly one space, since two spaces produce an empty
                // field.
                parts = row.split("[ ]");
                if (parts == null || parts.length < LINESCOUNT - 1) {
                    continue;    // not a read detail
                }
                String[] versionParts = parts[INDEXVERSION].trim().split("[.]"); // format x.y
                if (versionParts.length != 2) {
                    continue;    // not a read version
                }
                // parts are converted to long and compared
                // between the content of the row and the current version of the device
                long number0;
                long number1;
                try {
                    number0 = Long.parseLong(versionParts[0]);
                    number1 = Long.parseLong(versionParts[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // a version newer than the current one means that an upgrade is needed
                if (number0 > currNumber0 ||
                        (number1 > currNumber1 && number0 == currNumber0)) {
                    // Newer means a higher major part, or the same major part with a higher minor
                    // one. Against current 1.20, rows 1.21 and 2.0 qualify but 1.3 does not,
                    // because 3 < 20. The critical flag stays set once any newer row carries it,
                    // even if that row is not the final target.
                    updateNeeded = true;
                    // tell if it is a critical update
                    isCritical = isCritical || (parts.length == INDEXROWCOUNT
                            && (parts[INDEXCRITICAL].equalsIgnoreCase("critical")));
                    // Every newer row overwrites the target and its MD5, so the last newer row in
                    // list order wins, not the highest version.
                    setFirmwareVersionTarget(parts[INDEXVERSION]);
                    setFirmwareFileMd5(parts[INDEXVERSION], parts[INDEXMD5]);
                }
            }
        }
        // The target and MD5 are set by then whatever this returns.
        if (onlyCritical) {
            return isCritical;
        }
        return updateNeeded; // true when at least one newer version has been found
    }

    /**
     * method used to have detailed information on the firmware of the hardware
     * @return String[]           couples of title values , null if the method doesn't read the firmware details
     */
    public String[] getFirmwareDetails() {
        // read the current version file
        try {
            String currentFirmware;
            currentFirmware = FirmwareUpgraderTools.readFirmwareVersionOnDisk(getDataDir());
            if (currentFirmware != null && currentFirmware.length() > 0) {
                // Three title/value pairs: VID, PID and firmware version.
                String[] result = new String[6];
                int pos = 0;
                result[pos++] = LocaleMessageManager.getInstance().getMessage("$ui.VID");
                int vid = DiskProperties.getVID(getDataDir());
                // -1 means the VID could not be read, and its value is then shown empty. Otherwise
                // it is lowercase hex without padding, e.g. 31 gives "0x1f".
                if (vid != -1) {
                    result[pos++] = "0x" + Integer.toString(vid, HEXABASE);
                } else {
                    result[pos++] = "";
                }
                result[pos++] = LocaleMessageManager.getInstance().getMessage("$ui.PID");
                int pid = DiskProperties.getPID(getDataDir());
                if (pid != -1) {
                    result[pos++] = "0x" + Integer.toString(pid, HEXABASE);
                } else {
                    result[pos++] = "";
                }
                result[pos++] = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion");
                result[pos++] = currentFirmware;
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Supported only when a non-empty version can be read from the data dir. A read failure counts
     * as unsupported.
     */
    public boolean firmwareDetailsIsSupported() {
        // read the current version file
        try {
            String currentFirmware;
            currentFirmware = FirmwareUpgraderTools.readFirmwareVersionOnDisk(getDataDir());
            if (currentFirmware != null && currentFirmware.length() > 0) {
                return true;
            }
            return false;    // because not supported by the upgrader
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected boolean needsToWriteFirmwareVersion() {
        return true;
    }

    public String getAdditionalServerPathPart() {
        return "";
    }

    public boolean needsConfirm() {
        return true;
    }

    public String getCurrentFirmwareVersion() {
        return null;
    }
}
