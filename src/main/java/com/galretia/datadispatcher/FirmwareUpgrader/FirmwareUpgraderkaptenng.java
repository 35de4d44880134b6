/*
 * Decides from a plain-text list of firmware versions whether the mounted device needs newer
 * firmware, and then copies the downloaded files onto it. firmwareNeedsUpgrade must run first,
 * because it stores the inherited source and target versions, the per-version MD5 values and the
 * sizes that getFirmwareFileName, getLocalFolder, getConfirmMessage and upgradeFirmware read
 * later. getRemoteFolder and getLocalFolder turn the device id, its USB id and the versions with
 * the dots removed into a server path and a cache path. upgradeFirmware then copies each version's
 * folder into the device's data directory. specificStuff and lastCheckBeforeUpgrade open SWT
 * dialogs that offer data downloads and a backup before the upgrade.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.Downloader;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerng.KapsysNGUtils;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.brand.kapsys.KapsysUIUtils;
import com.galretia.userinterface.dialogs.ContinueCancelDialog;
import com.galretia.userinterface.dialogs.FirmwareUpgradeProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Upgrades a kaptenNG device by copying the firmware files to it. The downloaded
 * firmware files are kept under {@code <downloadCache>/fw/update} as the local folder.
 */
public final class FirmwareUpgraderkaptenng extends FirmwareUpgraderByCopy
{
    /**
     * Positions of the space-separated tokens in one line of the version list: version, MD5, then
     * the optional critical flag and size.
     */
    private static final int INDEXVERSION = 0;

    private static final int INDEXMD5 = 1;

    private static final int INDEXCRITICAL = 2;

    private static final int INDEXSIZE = 3;

    /**
     * Token count of a full line; the critical flag and the size are read only when a line has
     * exactly this many tokens.
     */
    private static final int INDEXROWCOUNT = 4;

    private static final int TENBYTES = 10;

    /**
     * Declared size for each newer version found by firmwareNeedsUpgrade, or -1 when the line
     * gives no size or a size that is not positive.
     */
    private HashMap<String, Long> sizes = new HashMap<String, Long>();

    /** {@inheritDoc} */
    @Override
    public boolean firmwareNeedsUpgrade(String fileContents, boolean onlyCriticalUpgrades)
    {
        // A missing version list means no upgrade.
        if (fileContents == null)
        {
            return false;
        }

        String mntDir = getDataDir();
        // An empty or missing data directory means the device is not mounted, so no upgrade is
        // reported.
        if ((mntDir == null) || (mntDir.equals("")) || (! FileHelper.fileExist(mntDir)))
        {
            return false;
        }

        String currentVersion = KapsysNGUtils.getFirmwareVersion(getDevice());
        if (currentVersion == null)
        {
            return false;
        }
        // The source version is stored before parsing, so getCurrentFirmwareVersion returns it
        // even when parsing below fails.
        setFirmwareVersionSource(currentVersion);

        // Splits "major.minor.bug" at the first two dots and after the last dot, e.g. "2.10.3"
        // gives 2, 10 and 3.
        String sMajor = currentVersion.substring(0, currentVersion.indexOf("."));
        String sMinor = currentVersion.substring(sMajor.length() + 1, currentVersion
                .indexOf(".", sMajor.length() + 1));
        String sBug = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
        long major = 0;
        long minor = 0;
        long bug = 0;
        try
        {
            major = Long.parseLong(sMajor);
            minor = Long.parseLong(sMinor);
            bug = Long.parseLong(sBug);
        }
        catch (NumberFormatException e)
        {
            // A part that is not numeric makes the device version unusable, so no upgrade is
            // reported.
            return false;
        }

        boolean isCriticalUpgrade = false;
        boolean hasUpgrades = false;

        String[] lines = null;

        // Splits at each CR or LF character on its own, so a CRLF ending produces empty lines that
        // the check below skips.
        for (int i = 0; i < (lines = fileContents.split("[\\n\\r]")).length; i++)
        {
            String compositeVersion = lines[i].trim();
            if (! compositeVersion.equals(""))
            {
                if (compositeVersion.indexOf(' ') > 0)
                {
                    compositeVersion = compositeVersion.trim();
                }

                // Line format: version md5 [critical size]
                String[] tmpVersions = compositeVersion.split("[ ]");

                // A line without at least a version and an MD5 is ignored.
                if ((tmpVersions == null) || (tmpVersions.length < 2))
                {
                    continue;
                }

                String sTmpMajor;
                String sTmpMinor;
                String sTmpBug;

                String tmpVersion = tmpVersions[INDEXVERSION].trim();
                sTmpMajor = tmpVersion.substring(0, tmpVersion.indexOf("."));
                sTmpMinor = tmpVersion.substring(sTmpMajor.length() + 1,
                        tmpVersion.indexOf(".", sTmpMajor.length() + 1));
                sTmpBug = tmpVersion.substring(tmpVersion.lastIndexOf(".") + 1);

                long majorTmp = 0;
                long minorTmp = 0;
                long bugTmp = 0;
                try
                {
                    majorTmp = Long.parseLong(sTmpMajor);
                    minorTmp = Long.parseLong(sTmpMinor);
                    bugTmp = Long.parseLong(sTmpBug);
                }
                catch (NumberFormatException e)
                {
                    // A candidate version that does not parse is skipped; the remaining lines are
                    // still read.
                    continue;
                }

                // Strictly newer by numeric major, then minor, then bug. Against 2.10.3, the
                // candidate 2.11.0 qualifies, while 2.10.3 and 2.9.9 do not, because 10 is greater
                // than 9.
                if ((majorTmp > major) || ((majorTmp == major) && (minorTmp > minor))
                        || ((majorTmp == major) && (minorTmp == minor) && (bugTmp > bug)))
                {
                    hasUpgrades = true;
                    // Uses OR across lines, so any newer line flagged "critical" (in any case)
                    // makes the whole result critical.
                    isCriticalUpgrade |= ((tmpVersions.length == INDEXROWCOUNT) && tmpVersions[INDEXCRITICAL]
                            .equalsIgnoreCase("critical"));

                    // Overwritten for each newer line in file order, so the last newer line
                    // becomes the target, whether or not it is the highest version.
                    setFirmwareVersionTarget(tmpVersions[INDEXVERSION]);
                    // -1 is stored first so every newer version has an entry; a size in the fourth
                    // token replaces it only when it is positive.
                    sizes.put(tmpVersions[INDEXVERSION], new Long(-1));
                    if (tmpVersions.length == INDEXROWCOUNT)
                    {
                        Long l = Long.valueOf(tmpVersions[INDEXSIZE]);
                        if (l > 0)
                        {
                            sizes.put(tmpVersions[INDEXVERSION], l);
                        }
                    }

                    // Kept per version so that getFirmwareFileMd5 can check that version's
                    // download.
                    setFirmwareFileMd5(tmpVersions[INDEXVERSION], tmpVersions[INDEXMD5]);
                }
            }
        }

        // With the critical-only flag, newer but non-critical versions do not count.
        if (onlyCriticalUpgrades)
        {
            return isCriticalUpgrade;
        }

        return hasUpgrades;
    }

    /** {@inheritDoc} */
    @Override
    public void upgradeFirmware(ProgressIndicator progress, String updateFileDir) throws ExceptionCantUpgradeFirmware
    {
        // The download directory must exist before anything is copied.
        if ((updateFileDir == null) || (! FileHelper.fileExist(updateFileDir)))
        {
            throw new ExceptionCantUpgradeFirmware();
        }

        for (String version : getFirmwareVersions())
        {
            // Each version's files are under a subfolder named by getFirmwareFileName, e.g. source
            // 2.10.3 and version 2.11.0 give "2103_2110".
            String updateFolderPath = FileHelper.ensureLastFSEP(updateFileDir) + getFirmwareFileName(version);
            JavaFile updateFolder = new JavaFile(updateFolderPath);
            if (updateFolder != null)
            {
                JavaFile[] files = updateFolder.listFiles();

                if ((files == null) || (files.length <= 0))
                {
                    // A version folder that is empty or cannot be listed is skipped without error.
                    continue;
                }

                // The destination is relative to the data directory and comes from the stored
                // favorite device for this device id.
                String toDir = KapsysNGUtils.getFirmwareDestPath(AllRepositories.getInstance()
                        .getFavoriteDeviceRepository().getFavoriteDevice(getDeviceId()));
                if (toDir == null)
                {
                    System.err.println("ERROR: Unable to get a firmware dest path");
                    throw new ExceptionCantUpgradeFirmware();
                }

                toDir = FileHelper.ensureLastFSEP(toDir);

                // The progress maximum is set to this folder's file count.
                long total = updateFolder.getFileCount();

                if (progress != null)
                {
                    progress.setProgressMax(total);
                    progress.progress(3, 0L, 2);
                }

                for (int i = 0 ; i < files.length ; i++)
                {
                    JavaFile curFile = new JavaFile(files[i].getAbsolutePath());
                    // The destination tree is created before each copy, so a missing directory on
                    // the device does not fail the copy.
                    JavaFile curToDir = new JavaFile(getDataDir() + toDir);
                    curToDir.getData().mkdirs();
                    // Stops with an exception if a copy returns null or the user interrupts. Files
                    // copied before that point stay on the device.
                    if ((curFile.copy(curToDir, progress, true, false, true, true) == null)
                            || ((progress != null) && progress.isInterrupted()))
                    {
                        System.err
                                .println("ERROR: Unable to copy all firmware files to device: restoring device");
                        throw new ExceptionCantUpgradeFirmware();
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean firmwareDetailsIsSupported()
    {
        String currentVersion = KapsysNGUtils.getFirmwareVersion(getDevice());

        // Details count as supported only when the device reports a non-empty firmware version.
        return ((currentVersion != null) && (currentVersion.length() > 0)) ? true : false;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getFirmwareDetails()
    {
        // Two empty detail strings are returned.
        return new String[]
        {
                "", ""
        };
    }

    /** {@inheritDoc} */
    @Override
    public boolean needsToWriteFirmwareVersion()
    {
        // The firmware version is never written back by this upgrader.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getSuccessMessage()
    {
        return LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeSucceeded");
    }

    /** {@inheritDoc} */
    @Override
    public boolean needsConfirm()
    {
        // No explicit confirmation is requested for this device.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getCurrentFirmwareVersion()
    {
        return getFirmwareVersionSource();
    }

    /** {@inheritDoc} */
    @Override
    public String getConfirmMessage()
    {
        String[] sf = new String[]
        {
                getFirmwareVersionSource(), getFirmwareVersionTarget()
        };

        // The confirmation text is built from the source version followed by the target version.
        return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", sf);
    }

    /** {@inheritDoc} */
    @Override
    public String getRemoteFolder()
    {
        // Without a configured server base there is no remote folder.
        String serverBase = UIProperties.getInstance().getValue("firmwareUpgradeServer");

        if ((serverBase == null) || (serverBase.length() == 0))
        {
            return null;
        }

        if ((getDeviceId() == null) || (getDeviceId().length() == 0))
        {
            return null;
        }

        DeviceInstance favorite = AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(
                getDeviceId());
        // The USB id segment is left out when the hardware id is not USB-based or its id is empty.
        String sn = "";
        if ((favorite != null) && (favorite.getHardwareId() != null))
        {
            IDeviceHardwareId hardwareId = favorite.getHardwareId();
            if (hardwareId instanceof USBInfo)
            {
                USBInfo usbInfos = (USBInfo) hardwareId;
                sn = usbInfos.getUSBid().toString();
                if (sn.length() != 0)
                {
                    sn += "/";
                }
            }
        }

        // Built as base + encoded lower-case device id + "/" + USB id + "/" + version without dots
        // + "/". For example, id "Ab", USB id "123" and version "2.10.3" give base +
        // "ab/123/2103/".
        String firmwareServerUrl = serverBase + HTTPUtils.encodeSpecific(getDeviceId().toLowerCase()) + "/" + sn;

        String version = KapsysNGUtils.getFirmwareVersion(getDevice());
        if ((version != null) && (version.length() != 0))
        {
            String tmp = version.replaceAll("[.]", "");
            firmwareServerUrl += tmp + "/";
        }
        else
        {
            // Getting version from device has failed -> giveup
            return null;
        }

        return firmwareServerUrl;
    }

    /** {@inheritDoc} */
    @Override
    public String getLocalFolder()
    {
        String localCache = SystemProperties.getInstance().getDownloadCachePath();
        if ((localCache == null) || (localCache.length() == 0))
        {
            System.err.println("FirmwareUpgradeKapten: unable to get a download cache path");
            return null;
        }

        String version = KapsysNGUtils.getFirmwareVersion(getDevice());
        if ((version == null) || (version.length() == 0))
        {
            System.err.println("FirmwareUpgradeKapten: unable to read firmware version on device");
            return null;
        }
        // The cache folder is named "<source>_<target>" with the dots removed, matching
        // getFirmwareFileName, so it relies on a target already set by firmwareNeedsUpgrade.
        version = version.replaceAll("[.]", "");
        String targetVersion = this.getFirmwareVersionTarget();
        targetVersion = targetVersion.replaceAll("[.]", "");
        // The path is created if missing and returned with a trailing separator, e.g. cache +
        // "fw/update/2103_2110/".
        return FileHelper.checkAndCreate(localCache + "fw" + File.separator + "update" + File.separator + version + "_"
                + targetVersion + File.separator);
    }

    /** {@inheritDoc} */
    @Override
    public String getFirmwareFileName(String firmwareVersion)
    {
        StringBuffer sb = new StringBuffer();
        // Source and requested version with the dots removed, joined by an underscore.
        sb.append(getFirmwareVersionSource().replaceAll("[.]", "")).append("_").append(
                firmwareVersion.replaceAll("[.]", ""));
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void cleanDestFolder()
    {        
        String mntDir = getDataDir();
        // Nothing is cleaned when the device data directory is missing.
        if ((mntDir == null) || (mntDir.equals("")) || (! FileHelper.folderExist(mntDir)))
        {
            return;
        }
        // Clears the device's "system/updates" folder under the data directory.
        FileHelper.cleanFolder(mntDir + "system/updates", false, "system/updates");  
    }

    /** Offers to download the missing data files before the upgrade; always returns true. */
    @Override
	public boolean specificStuff(final MainEditorUI topUI) {
        final Downloader downloader = new Downloader(getDataDir(), topUI);
        final boolean[] canceled = new boolean[1];
        canceled[0] = false;
        // Only when the Downloader reports missing files is the user asked; otherwise no dialog
        // appears.
        if (downloader.needsDownload())
        {
            String[] fileDescs = new String[1];
            fileDescs[0] = "";
            // Lists one "   -   " line per download item, separated by newlines, and substitutes
            // the list into the notification message.
            for (int i = 0; i < downloader.getFileList().size(); i++)
            {
                if (i > 0)
                {
                    fileDescs[0] += "\n";
                }
                fileDescs[0] += "   -   "
                    + LocaleMessageManager.getInstance().getMessage(
                            "$mfkapsys.DownloadDesc" + downloader.getFileList().get(i).getMessageId());
            }
            final String message = LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataUpdateMessage", fileDescs);

            // syncExec runs the dialogs on the SWT display thread and blocks this call until they
            // close.
            topUI.getShell().getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    final ContinueCancelDialog warningDlg = new ContinueCancelDialog(topUI.getShell(),
                            LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataUpdateNotificationTitle"),
                            "dialog.firmwareupgrade");
                    warningDlg.setCentered(true);
                    warningDlg.setText(message);
                    if (warningDlg.open() != SWT.OK)
                    {
                        // Cancelling skips every download, but the method still returns true.
                        canceled[0] = true;
                        return;
                    }


                    for (final Downloader.DownloadItem item : downloader.getFileList())
                    {
                        // Each item is downloaded and then extracted inside its own progress task,
                        // shown by the dialog below.
                        AbstractProgressTask task = new AbstractProgressTask()
                        {
                            @Override
                            protected void execute()
                            {
                                progress(0, 0L, 1);
                                item.download(this);
                                progress(1, 100L, 1);
                                progress(2, 0L, 1);
                                item.extract(this, null);
                                progress(2, 100L, 5);
                            }
                        };

                        FirmwareUpgradeProgressDialog pDlg = new FirmwareUpgradeProgressDialog(topUI.getShell(),
                                LocaleMessageManager.getInstance().getMessage("$ui.DataUpdateTitle",
                                        new String[]
                                        {
                                            LocaleMessageManager.getInstance().getMessage(item.getMessageId())
                                        }), task, false, true, false);
                        pDlg.setCentered(true);
                        pDlg.open();
                        // Each item reports its own success or error, and a failure does not stop
                        // the next item.
                        if (pDlg.getLastException() != null)
                        {
                            MessageBox infDlg = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                            infDlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
                            infDlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.DataDownloadNotificationError" + item.getMessageId()));
                            infDlg.open();
                        }
                        else
                        {
                            MessageBox infDlg = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
                            infDlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
                            String key = "$mfkapsys.DataDownloadNotification" + item.getMessageId();
                            String manual = LocaleMessageManager.getInstance().getMessage(key);
                            infDlg.setMessage(manual);
                            infDlg.open();
                        }
                    }
                }
            });
        }

		return true;
	}

    /** {@inheritDoc} */
	@Override
	public boolean lastCheckBeforeUpgrade(final MainEditorUI topUI) {
		// Ask for backup
		String backupPath = KapsysNGUtils.getBackupArchivePath() + KapsysNGUtils.getBackupArchiveName(topUI.getCurrentDeviceInstance());
		// Backup is offered only when no archive exists yet at the device's backup path.
		if ((backupPath != null) && (! FileHelper.fileExist(backupPath)))
		{
			MessageBox infDlg = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			infDlg.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
			infDlg.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.FirmwareUpgradeNeedsBackup"));
			if (infDlg.open() == SWT.OK)
			{
				// Runs the backup only if the user pressed OK; cancelling still lets the upgrade
				// proceed.
				KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupPath);
			}
		}
		
		return true;
	}

    @Override
    public final void cleanLocalFolder() {
        // Resolves the same "<source>_<target>" cache folder that getLocalFolder creates.
        String localFolder = this.getLocalFolder();
        if ((localFolder != null) && (localFolder.length() > 0))
        {
        	String targetVersion = this.getFirmwareVersionTarget();
        	if (targetVersion != null)
        	{
        		targetVersion = targetVersion.replace(".", "");
        	}
            // Passes the target version without dots, or null when no target was set.
            FileHelper.cleanFolder(localFolder, true, targetVersion);            
        }

    }

    /**
     * This device needs no eject step, so the method does nothing.
     */
    @Override
    public void eject()
    {
    }

}
