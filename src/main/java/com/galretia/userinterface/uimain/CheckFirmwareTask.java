/*
 * Watches plug and unplug events for the main UI's current device. On a plug over the file-system
 * or KAPSYS transports, it loads a transport-specific IFirmwareUpgrader by reflection, using the
 * device format's transport parameters. A background task then runs the upgrader's pre-checks,
 * downloads the remote version.txt and runs the critical, normal or no-update callback; a critical
 * result also schedules firmwareUpgrade on the display thread. There the user confirms through
 * dialogs, and upgradeTask downloads and installs the firmware inside a progress dialog, then
 * reports the outcome. The firmwareUpgrader field is the shared state: it is replaced on each
 * check and cleared, with running tasks cancelled, on every plug or unplug of the current device.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgraderTools;
import com.galretia.datadispatcher.FirmwareUpgrader.IFirmwareUpgrader;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.ContinueCancelDialog;
import com.galretia.userinterface.dialogs.CustomBrowserDialog;
import com.galretia.userinterface.dialogs.FirmwareUpgradeProgressDialog;
import com.galretia.userinterface.dialogs.MessageBoxWithLink;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Check Firmware version and upgrade it if needed
 */
public final class CheckFirmwareTask {

    /**
     * Prefix of the upgrader class name; the transport parameter value is appended to it directly,
     * with no separator added.
     */
    private static final String FIRMWAREUPGRADERPACKAGE ="com.galretia.datadispatcher.FirmwareUpgrader.FirmwareUpgrader";
    /**
     * File name appended to the upgrader's remote folder to form the version file URL.
     */
    private static final String VERSIONTXT = "version.txt";

    /**
     * Upgrader for the current device, or null when no check has found one; the background task
     * and dialogs compare against it to detect plug events that happened meanwhile.
     */
    private IFirmwareUpgrader firmwareUpgrader = null;


    private MainEditorUI topUI;
    private DeviceAdapter deviceAdapter;

    /**
     * Each callback may be null; every call site checks before running it.
     */
    private Runnable criticalUpdate;
    private Runnable normalUpdate;
    private Runnable noUpdate;
    private Runnable deleteFirmwareUpgrader;

    /**
     * Both tasks are kept so killUpgraderTasks can cancel them while they are alive.
     */
    private AbstractProgressTask downloadFirmwareVersionTask;
    private AbstractProgressTask upgradeTask;

    /**
     * Fields stay null until initTask is called, and every other method relies on topUI, so
     * initTask must run first.
     */
    public CheckFirmwareTask() {
        super();
    }

    /**
     * Stores the UI and callbacks, then registers the device listener; from that point plug events
     * drive the firmware check.
     */
    public void initTask(MainEditorUI topUIElement,
                         Runnable criticalUpdateFoundCallback,
                         Runnable normalUpdateFoundCallback,
                         Runnable noUpdateFoundCallback,
                         Runnable deleteFirmwareUpgraderCallback) {

        this.topUI = topUIElement;
        criticalUpdate = criticalUpdateFoundCallback;
        normalUpdate = normalUpdateFoundCallback;
        noUpdate = noUpdateFoundCallback;
        deleteFirmwareUpgrader = deleteFirmwareUpgraderCallback;


        // Both handlers compare by identity with the UI's current device instance, so events for
        // any other instance are ignored.
        deviceAdapter = new DeviceAdapter() {
            @Override
            public void devicePlugged(final DeviceEvent event) {
                DeviceInstance plugged = (DeviceInstance) event.getSource();

                if (plugged != null && topUI.getCurrentDeviceInstance()==plugged) {
                    // The old upgrader and its tasks are dropped on every plug of the current
                    // device, even for transports that are not checked below.
                    deleteFirmwareUpgrader();

                    if (plugged.getTransportId().equals("FILESYS") || plugged.getTransportId().equals("FILESYS_FIXEDDRIVE") || plugged.getTransportId().equals("KAPSYS")) {
                        // Only these three transport ids start a new check; any other transport
                        // leaves firmwareUpgrader null.
                        checkNow(plugged.getId());
                    }
                }
            }

            @Override
            public void deviceUnplugged(final DeviceEvent event) {
                DeviceInstance plugged = (DeviceInstance) event.getSource();

                // plugged is not null-checked here, so if both the event source and the current
                // device are null, the upgrader is still dropped.
                if (topUI.getCurrentDeviceInstance()==plugged) {
                    deleteFirmwareUpgrader();
                }
            }
        };

        this.topUI.addDeviceEventListener(deviceAdapter);
    }

    private void checkNow(String pDeviceID) {
        // Cleared first so that a failed lookup below leaves no upgrader from an earlier device.
        firmwareUpgrader = null;
        DeviceInstance lCurrentDeviceInstance = topUI.getCurrentDeviceInstance();

        if ( (lCurrentDeviceInstance != null)
                && (pDeviceID != null)
                && (pDeviceID.compareToIgnoreCase(lCurrentDeviceInstance.getId()) == 0)
                && (lCurrentDeviceInstance.isReadyToSynchronize()) ) {

            // The id must match the current device ignoring case, and the device must report it is
            // ready to synchronize; otherwise nothing happens.
            DeviceFormat lRequestedDeviceFormat = topUI.getAllRepo().getDeviceRepository().getDeviceById(pDeviceID);

            if (lRequestedDeviceFormat != null) {
                Class lJustLoadedClass = null;
                try {
                    // Property key is the transport id plus ".FirmwareUpgrader", for example
                    // "FILESYS.FirmwareUpgrader".
                    final String lTransportFirmwareUpgraderProperty = lCurrentDeviceInstance.getTransportId() + "." + "FirmwareUpgrader";
                    if ( (lRequestedDeviceFormat.getTransportParameters().get(lTransportFirmwareUpgraderProperty) != null)
                            && (!lRequestedDeviceFormat.getTransportParameters().get(lTransportFirmwareUpgraderProperty).equals("")) ) {

                        // An absent or empty property value means the device has no upgrader, and
                        // no class is loaded.
                        lJustLoadedClass = Class.forName(FIRMWAREUPGRADERPACKAGE + lRequestedDeviceFormat.getTransportParameters().get(lTransportFirmwareUpgraderProperty));
                        if (lJustLoadedClass != null) {
                            // newInstance needs an accessible no-argument constructor; each
                            // reflection failure below is logged to MessageStack and leaves the
                            // field null.
                            firmwareUpgrader = (IFirmwareUpgrader) (lJustLoadedClass.newInstance());
                        }
                    }
                } catch (InstantiationException e) {
                    MessageStack.getInstance().addException(e);
                    firmwareUpgrader = null;
                } catch (IllegalAccessException e) {
                    MessageStack.getInstance().addException(e);
                    firmwareUpgrader = null;
                } catch (ClassNotFoundException e) {
                    MessageStack.getInstance().addException(e);
                    firmwareUpgrader = null;
                }
            }

            if (firmwareUpgrader != null) {
                // The upgrader is bound to the device before the version download, which runs on
                // its own task.
                firmwareUpgrader.setDevice(lCurrentDeviceInstance);
                downloadFirmwareVersion();
            }
        }
    }

    /**
     * Downloads the remote version file and runs the matching update callback
     */
    private void downloadFirmwareVersion() {
        // With a null or empty remote folder, the issue is only logged and no task is started, so
        // none of the update callbacks run.
        String lRemoteFolder = firmwareUpgrader.getRemoteFolder();

        if ((lRemoteFolder == null) || (lRemoteFolder.length() == 0)) {
            MessageStack.getInstance().addText("CheckFirmwareTask: downloadFirmwareVersion(): remoteFolder is null or empty");
        }else{
            // No separator is inserted, so the remote folder must already end with one; a folder
            // ending in "/fw/" yields ".../fw/version.txt".
            final String sVersionURL = lRemoteFolder + VERSIONTXT;
            // Local copy so the task keeps using the upgrader that started it, even if a plug
            // event nulls the field while it runs.
            final IFirmwareUpgrader lFirmwareUpgrader = firmwareUpgrader;

            downloadFirmwareVersionTask = new AbstractProgressTask() {

                @Override
                protected void execute() {
                    progress(0, 0, 1);

                    // A false result from checkFactoryReset stops the task with no callback and no
                    // final progress report.
                    boolean lResetIsHappening = !checkFactoryReset();
                    if (lResetIsHappening)  {
                        return;
                    }

                    // A false result here also ends the task silently; only true lets the check
                    // continue.
                    boolean lUpgradeIsNeeded = checkPreviousFirmwareUpgradeError();
                    if (!lUpgradeIsNeeded) {
                        return;
                    }

                    // The upgrader may show its own UI through topUI and veto the check by
                    // returning false.
                    boolean lStillWantToProceed = lFirmwareUpgrader.specificStuff(topUI);
                    if (!lStillWantToProceed) {
                        return;
                    }

                    // got all the infos we neeed, we can now download the firmware version file.
                    try {
                        // Runs on the task's thread, not the display thread, so a slow download
                        // does not block the UI.
                        byte[] buf = DownloadFileFromURL.download(sVersionURL);

                        // If the task was interrupted during the download, it stops before any
                        // callback runs.
                        if (isInterrupted()) {
                            return;
                        }

                        // Decodes the bytes with the platform default charset before the upgrader
                        // compares versions.
                        String remoteVersionInfo = new String(buf);

                        // firmware upgrade is critical ?
                        if (lFirmwareUpgrader.firmwareNeedsUpgrade(remoteVersionInfo, true)) {
                            //Need critical update
                            if (criticalUpdate != null) {
                                // The critical test runs first; the non-critical test is only
                                // reached when the update is not critical.
                                criticalUpdate.run();
                            }

                            // Only the critical path starts an upgrade; firmwareUpgrade posts its
                            // work to the display thread, so this task does not wait for the
                            // dialogs.
                            firmwareUpgrade();
                            // firmware upgrade is faculative ?
                        } else if (lFirmwareUpgrader.firmwareNeedsUpgrade(remoteVersionInfo, false)) {
                            //Need normal update
                            if (normalUpdate != null) {
                                // A normal update only runs the callback; no upgrade is started
                                // from here.
                                normalUpdate.run();
                            }
                        } else {
                            //No update found
                            if (noUpdate != null) {
                                noUpdate.run();
                            }
                        }
                    } catch (ExceptionCantDownloadFile e) {
                        // A failed download is recorded on the task and reported with a different
                        // final progress value than success; no callback runs.
                        addException(e);
                        progress(0, 100, 13);
                        return;
                    }
                    progress(0, 100, 5);
                }
            };

            downloadFirmwareVersionTask.start();
        }
    }

    /**
     * Public entry point that may be called from any thread; all dialog work is posted with
     * asyncExec to the SWT display thread.
     */
    public void firmwareUpgrade() {
        topUI.getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Snapshot taken before the modal dialogs, so it can be compared with the field
                // after the user answers.
                IFirmwareUpgrader lFirmwareUpgrader = firmwareUpgrader;

                // Run those final checks here,
                // in order to get synch ui dialog box
                if (!lFirmwareUpgrader.lastCheckBeforeUpgrade(topUI)) {
                    // The upgrader's last check can cancel the whole flow before any dialog is
                    // shown.
                    return;
                }
                // popup info even when no window.
                ContinueCancelDialog lUpgradeConfirmDialog = new ContinueCancelDialog(topUI.getShell(),
                        LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"),
                        "dialog.firmwareupgrade");
                lUpgradeConfirmDialog.setCentered(true);
                lUpgradeConfirmDialog.setText(lFirmwareUpgrader.getConfirmMessage());

                // Only SWT.OK goes ahead; any other result from the dialog shows the cancel
                // message.
                switch (lUpgradeConfirmDialog.open()) {
                    case SWT.OK:

                        if (lFirmwareUpgrader.needsConfirm()) {
                            if (!confirmEraseAllData()) {
                                // Declining the erase confirmation leaves the switch without
                                // showing the cancel message.
                                break;
                            }
                        }

                        // firmwareUpgrader can be set to null when a plug event occurred meanwhile.
                        if ( (firmwareUpgrader == null)
                                || (lFirmwareUpgrader != firmwareUpgrader)) {
                            // Besides a cleared field, this also catches a field replaced by a
                            // newer check, so the upgrade never runs with a different upgrader
                            // than the one the user confirmed.
                            showInfoOnCancel();
                            break;
                        }

                        if (lFirmwareUpgrader != null) {
                            // The information page is shown only when the feature is enabled, the
                            // URL is non-empty and a HEAD request gets a response; otherwise the
                            // upgrade proceeds without it.
                            if (SystemProperties.getInstance().hasFeatureFirmwareUpgraderWebPopup()) {
                                String lInfosURL = lFirmwareUpgrader.getInfosURL();

                                if ((lInfosURL != null) && (lInfosURL.length() > 0) && (DownloadFileFromURL.getHTTPResponseHead(lInfosURL) != null)) {
                                    CustomBrowserDialog lBrowserDialog = new CustomBrowserDialog(topUI.getShell(),
                                            LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"),
                                            lInfosURL);
                                    lBrowserDialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradePopupMessage",
                                            new String[]{AllRepositories.getInstance().getFavoriteDeviceRepository().getFavoriteDevice(
                                                    firmwareUpgrader.getDeviceId()
                                            ).getLocalizedName()}));
                                    lBrowserDialog.setCentered(true);

                                    // Any result other than OK from the browser dialog cancels the
                                    // upgrade.
                                    int lReturnCode = lBrowserDialog.open();
                                    if (lReturnCode != SWT.OK) {
                                        showInfoOnCancel();
                                        break;
                                    }
                                }
                            }
                        }

                        // Runs on the display thread, so the progress dialog opened inside
                        // upgradeTask blocks this runnable until it closes.
                        upgradeTask(lFirmwareUpgrader);
                        break;
                    default:
                        showInfoOnCancel();
                        break;
                }
            }
        });
    }

    /**
     * Shows a modal message telling the user the firmware download was aborted.
     */
    private void showInfoOnCancel() {
        MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
        lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
        lMessageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted"));
        lMessageBox.open();
    }

    /**
     * Check Factory Settings
     */
    private boolean checkFactoryReset() {
        // Delegates to the upgrader; the background task treats a false result as a reason to
        // stop.
        return firmwareUpgrader.checkFactoryReset();
    }

    /**
     * Check Firware Upgrade
     */
    private boolean checkPreviousFirmwareUpgradeError() {
        // Delegates with topUI; the background task stops the check when this returns false.
        return firmwareUpgrader.checkPreviousFirmwareUpgradeError(topUI);
    }

    /**
     * Confirm the Erasing of data
     */
    private boolean confirmEraseAllData() {
        // Returns true only when the user picks OK; Cancel or closing the box gives false.
        MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
        lMessageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirmErase"));

        if (lMessageBox.open() == SWT.OK) {
            return true;
        }

        return false;
    }

    private void upgradeTask(final IFirmwareUpgrader pFirmwareUpgrader) {
        // One-element array, because the anonymous task cannot assign a local variable; only
        // downloadFirmware receives it, and a non-null entry is read after a cancel to delete the
        // partial download.
        final String[] URL = new String[1];	// useful to know which file to delete if download was interrupted...

        upgradeTask = new AbstractProgressTask(){
            @Override
            protected void execute() {
                try {
                    // Both failures record the exception on the task and stop; only the download
                    // failure also reports a final progress value.
                    FirmwareUpgraderTools.downloadFirmware(pFirmwareUpgrader, this, URL);
                } catch (ExceptionCantDownloadFirmware e) {
                    progress(3, 100, 12);
                    addException(e);
                    return;
                } catch (ExceptionInterrupt e) {
                    addException(e);
                    return;
                }

                String lLocalDriveSystemPath = pFirmwareUpgrader.getLocalFolder();

                // A null local folder stops the upgrade with ExceptionCantUpgradeFirmware before
                // anything is written to the device.
                if (lLocalDriveSystemPath == null) {
                    System.err.println("firmwareUpgradeTask: unable to get a local folder");
                    addException(new ExceptionCantUpgradeFirmware());
                    return;
                }

                try {
                    // The progress calls frame the install step; a failure reports the same value
                    // as a failed download.
                    progress(3, 0, 1);
                    pFirmwareUpgrader.upgradeFirmware(this, lLocalDriveSystemPath);
                    progress(3, 100, 4);
                } catch (ExceptionCantUpgradeFirmware e) {
                    progress(3, 100, 12);
                    addException(e);
                    return;
                }

                // Only a successful upgrade triggers a fresh device check.
                topUI.getCheckDeviceTask().checkNow();
            }
        };

        // The dialog drives upgradeTask; whether Cancel is offered and whether the last step shows
        // indeterminate progress both come from the upgrader.
        FirmwareUpgradeProgressDialog lFirmwareUpgradeProgressDialog = new FirmwareUpgradeProgressDialog(topUI.getShell(),
                LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrading"),
                upgradeTask, pFirmwareUpgrader.allowCancel(), pFirmwareUpgrader.isLastStepIndeterminate(), true);
        lFirmwareUpgradeProgressDialog.setWindowTrim(SWT.BORDER | SWT.TITLE);
        lFirmwareUpgradeProgressDialog.setNoTopWindow(true);

        lFirmwareUpgradeProgressDialog.setCentered(true);

        // The maximum is set before open so the task's progress is scaled from its first report.
        upgradeTask.setProgressMax(100);
        int lResultCode = lFirmwareUpgradeProgressDialog.open();

        // The outcome is read from the dialog after open returns: any exception other than
        // ExceptionInterrupt shows a generic error.
        if (lFirmwareUpgradeProgressDialog.getLastException() != null) {
            if (!(lFirmwareUpgradeProgressDialog.getLastException() instanceof ExceptionInterrupt)) {
                // msgbox info
                MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
                lMessageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeError"));
                lMessageBox.open();
            } else {
                // An interrupt with a Cancel result cleans the local folder, removes any partial
                // download and shows an abort message; any other result is reported as suspended.
                if (lResultCode == SWT.CANCEL) {
                    // si la tache a ete interrupted, appelle le cleanlocalfolder.
                    // et msgbox info
                    pFirmwareUpgrader.cleanLocalFolder();

                    // if download has been cancelled (between end of device erase and file download ends
                    // delete the partially downloaded file
                    if (URL[0] != null) {
                        DownloadFileFromURL.removeUncompleteDownloadFile(URL[0]);
                    }

                    MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                    lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
                    lMessageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadAborted"));
                    lMessageBox.open();
                } else {
                    // suspend
                    // msgbox info
                    MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
                    lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend"));
                    lMessageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDownloadSuspended"));
                    lMessageBox.open();
                }
            }
        } else {
            // Without an exception, the local folder is cleaned for every result code except
            // 16777301.
            if (lResultCode != 16777301) {
                // enleve le contenu du dossier
                pFirmwareUpgrader.cleanLocalFolder();
            }

            // After a successful upgrade, the device is ejected before the success message is
            // shown.
            pFirmwareUpgrader.eject();

            String lSuccessMessage = pFirmwareUpgrader.getSuccessMessage();

            // A success message containing an HTML link goes to MessageBoxWithLink; plain text
            // uses a standard message box.
            if (lSuccessMessage.contains("<a href=")) {
                MessageBoxWithLink lSpecialMessageBox = new MessageBoxWithLink(topUI.getShell(),
                        LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"),
                        lSuccessMessage,
                        SWT.ICON_INFORMATION
                );

                lSpecialMessageBox.open();

            } else {
                MessageBox lMessageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
                lMessageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgrade"));
                lMessageBox.setMessage(lSuccessMessage);
                lMessageBox.open();
            }
        }

    }

    /**
     * Returns null when no upgrader was found for the current device.
     */
    public String[] getFirmwareDetails() {
        if (firmwareUpgrader!= null) {
            return firmwareUpgrader.getFirmwareDetails();
        }

        return null;
    }

    /**
     * this method will call IFirmwareUpgrader.firmwareDetailsIsSupported() method
     */
    public boolean firmwareDetailsIsSupported() {
        // Returns false when there is no current upgrader.
        if (firmwareUpgrader != null) {
            return firmwareUpgrader.firmwareDetailsIsSupported();
        }

        return false;
    }

    /**
     * get Current FirmwareVersion
     */
    public String getCurrentFirmwareVersion() {
        // Returns null when no current upgrader exists.
        if (firmwareUpgrader != null) {
            return firmwareUpgrader.getCurrentFirmwareVersion();
        }
        return null;
    }

    /**
     * Only alive tasks are cancelled and cleared; finished tasks keep their reference until the
     * next run.
     */
    public void killUpgraderTasks() {
        if ((downloadFirmwareVersionTask != null) && downloadFirmwareVersionTask.isAlive()) {
            downloadFirmwareVersionTask.cancel();
            downloadFirmwareVersionTask = null;
        }
        if ((upgradeTask != null) && upgradeTask.isAlive()) {
            upgradeTask.cancel();
            upgradeTask = null;
        }
    }

    /**
     * Tasks are cancelled before the field is cleared, and the callback runs last so it sees the
     * upgrader already gone.
     */
    private void deleteFirmwareUpgrader() {
        killUpgraderTasks();
        firmwareUpgrader = null;
        if (deleteFirmwareUpgrader!= null) {
            deleteFirmwareUpgrader.run();
        }
    }
}
