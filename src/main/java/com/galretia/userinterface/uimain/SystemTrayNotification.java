package com.galretia.userinterface.uimain;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * It allows to send information to the OS using the system tray.
 * 
 */
public final class SystemTrayNotification {

    private Shell shell;

    private Tray tray;

    /**
     * Constructor.
     * 
     * @param shell
     *            shell
     */
    public SystemTrayNotification(Shell shell) {
        this.shell = shell;
        // Gets the Tray object
        this.shell.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                tray = Display.getDefault().getSystemTray();
            }
        });
        // Without a tray the Hide listener is never registered, so onHidden is never triggered,
        // even if isSupported later finds a tray.
        if (this.tray == null) {
            return;
        }

        // Add a listener to detect when the window is hidden
        this.shell.addListener(SWT.Hide, new Listener() {

            @Override
            public void handleEvent(Event event) {
                onHidden();
            }
        });

    }

    /**
     * Returns true if the platform allows system tray notifications.
     * 
     * @return True if, by nature, the os give the possibility to use
     *         notifications.
     */
    public boolean isSupported() {
        // Mac always reports unsupported, even when a tray exists.
        if (SystemProperties.isMac()) {
            return false;
        }
        if (this.tray != null) {
            return true;
        } else {
            // The lookup is retried here, so a tray missing at construction can still be picked
            // up; setBallonText calls this from its UI-thread runnable.
            this.tray = this.shell.getDisplay().getSystemTray();
            return (this.tray != null);
        }
    }

    /**
     * Returns true if those notifications also have to be displayed depending
     * on the build
     */
    public boolean hasFeature() {
        return SystemProperties.getInstance().hasFeatureSystemTrayNotfication();
    }

    /**
     * Sets a notification.
     * 
     * @param tip
     *            tip,
     * @param msg
     *            Message
     * @param swtIconId
     *            SWT icon id
     * @param autoHide
     *            flag to set if can autohide the bubble
     * @param itemIndex
     *            index of the item in the tray
     * @param bOnlyIfHidden
     *            true if the message appears only if the window
     */
    public void setBallonText(final String tip, final String msg, final int swtIconId, final boolean autoHide, final int itemIndex, final boolean bOnlyIfHidden) {
        // Checked before asyncExec because getDisplay on a disposed widget throws.
        if (this.shell.isDisposed())
            return;
        // asyncExec returns at once; every check below runs later on the UI thread, against the
        // state at that time.
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The tray may have been disposed between the call and the run, so this is checked
                // again here.
                if (!isSupported() || !hasFeature() || tray == null || tray.isDisposed()) {
                    return;
                }
                // With bOnlyIfHidden, the balloon only appears when the shell is hidden or
                // minimized.
                if (bOnlyIfHidden && shell.isVisible() && !shell.getMinimized()) {
                    return;
                }
                TrayItem[] items = tray.getItems();
                // An itemIndex at or past the item count is ignored without a message.
                if (items == null || itemIndex >= tray.getItemCount()) {
                    return;
                }
                TrayItem item = items[itemIndex];
                String tipStr = tip;
                if (tipStr == null) {
                    tipStr = "";
                }
                String msgStr = msg;
                if (msg == null) {
                    msgStr = "";
                }
                // The icon id is OR'ed with BALLOON, for example SWT.ICON_INFORMATION. Each call
                // creates a new ToolTip and sets it on the item in place of the previous one.
                final ToolTip tt = new ToolTip(shell, SWT.BALLOON | swtIconId);
                tt.setText(tipStr);
                tt.setMessage(msgStr);
                tt.setAutoHide(autoHide);
                item.setToolTip(tt);
                tt.setVisible(true);
            }
        });
    }

    /**
     * Sets a notification.
     * 
     * @param tip
     *            tip,
     * @param msg
     *            Message
     * @param swtIconId
     *            SWT icon id
     * @param autoHide
     *            flag to set if can autohide the bubble
     * @param bOnlyIfHidden
     *            true if the message appears only if the window
     */
    public void setBallonText(final String tip, final String msg, final int swtIconId, final boolean autoHide, final boolean bOnlyIfHidden) {
        // Index 0 is the first tray item; all the shorter overloads use it.
        this.setBallonText(tip, msg, swtIconId, autoHide, 0, bOnlyIfHidden);
    }

    /**
     * Sets an auto-hiding notification.
     * 
     * @param tip
     *            tip,
     * @param msg
     *            Message
     * @param swtIconId
     *            SWT icon id
     * @param bOnlyIfHidden
     *            true if the message appears only if the window
     */
    public void setBallonText(final String tip, final String msg, final int swtIconId, final boolean bOnlyIfHidden) {
        this.setBallonText(tip, msg, swtIconId, true, 0, bOnlyIfHidden);
    }

    /**
     * 
     * @param msg
     *            MSG
     * @param bOnlyIfHidden
     *            true if it displays the value
     */
    public void setBallonText(final String msg, final int swtIconId, final boolean bOnlyIfHidden) {
        this.setBallonText(SystemProperties.getInstance().getProductName(), msg, swtIconId, true, 0, bOnlyIfHidden);
    }

    public void setBallonText(final String tip, final String msg, final boolean bOnlyIfHidden) {
        this.setBallonText(tip, msg, SWT.ICON_INFORMATION, true, 0, bOnlyIfHidden);
    }

    public void setBallonText(final String msg, final boolean bOnlyIfHidden) {
        this.setBallonText(SystemProperties.getInstance().getProductName(), msg, SWT.ICON_INFORMATION, true, 0, bOnlyIfHidden);
    }

    /**
     * Changes the message.
     */
    public void onHidden() {
        // False, because the shell is already being hidden when this runs; the message takes the
        // product name as its argument.
        this.setBallonText(LocaleMessageManager.getInstance().getMessage("$ui.StillRunning", new String[] { SystemProperties.getInstance().getProductName() }), false);
    }

    /**
     * Allows to say that all jobs on the documents are done
     * 
     * @param bOnlyIfHidden
     *            boolean
     */
    public void allJobDone(boolean bOnlyIfHidden) {
        // Returns early so no runnable is scheduled; setBallonText repeats a similar check on the
        // UI thread.
        if (bOnlyIfHidden && this.isShellVisible())
            return;
        this.setBallonText(LocaleMessageManager.getInstance().getMessage("$ui.OperationSucceeded"), bOnlyIfHidden);
    }

    /**
     * @param deviceName
     *            device's name
     * @param deviceTypeKey
     *            device's type
     * @param bOnlyIfHidden
     *            boolean
     */
    public void devicePlugged(String deviceName, String deviceTypeKey, boolean bOnlyIfHidden) {
        if (bOnlyIfHidden && this.isShellVisible())
            return;
        // deviceTypeKey is itself used as a message key and translated before being inserted.
        this.setBallonText(LocaleMessageManager.getInstance().getMessage("$ui.SystemTrayNotifDevicePlugged", new String[] { deviceName, LocaleMessageManager.getInstance().getMessage(deviceTypeKey) }), bOnlyIfHidden);
    }

    /**
     * @param deviceName
     *            device's name
     * @param bOnlyIfHidden
     *            boolean
     */
    public void deviceUnPlugged(String deviceName, boolean bOnlyIfHidden) {
        if (bOnlyIfHidden && this.isShellVisible())
            return;
        this.setBallonText(LocaleMessageManager.getInstance().getMessage("$ui.SystemTrayNotifDeviceUnPlugged", new String[] { deviceName }), bOnlyIfHidden);
    }

    /**
     * @param bOnlyIfHidden
     *            boolean
     */
    public void scheduledSyncStarted(boolean bOnlyIfHidden) {
        if (bOnlyIfHidden && this.isShellVisible())
            return;
        this.setBallonText(LocaleMessageManager.getInstance().getMessage("$ui.SystemTrayNotifSheduledSyncStarted"), bOnlyIfHidden);
    }

    /**
     * @return true if the shell is shown and not minimized, false if it is disposed
     */
    private boolean isShellVisible() {
        // A one-element array, because the anonymous Runnable cannot assign a local variable.
        final boolean[] bVisible = new boolean[1];
        bVisible[0] = true;
        if (!this.shell.isDisposed()) {
            this.shell.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    bVisible[0] = SystemTrayNotification.this.shell.isVisible() && !SystemTrayNotification.this.shell.getMinimized();
                }
            });
            return bVisible[0];
        }
        // A disposed shell counts as not visible, so callers go on, and setBallonText then returns
        // on its own disposed check.
        return false;
    }
}
