/*
 * Builds a main-pane tab that shows a summary of the current device and keeps that summary in step
 * with device events. mainInterface sets up the parent with a form layout, an optional toolbar and
 * a grid-laid composite that holds the summary pane supplied by BrandElementFactory, and then
 * registers a single device listener. The listener ignores events from other devices, then moves
 * its work onto the UI thread, where it toggles the DeviceActiveAction's connected state and
 * redraws or updates the summary. The summary pane stays null until mainInterface runs, so each
 * method that touches it checks for null first. canClose and close link closing the tab to
 * stopping the DLNA server when that feature is enabled.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Provides support for a DeviceUILite tab. This tab will display
 * the summary of the current device.
 */
public final class DeviceUILite extends MainPane {


    /**
     * Created in buildMainComp; null before mainInterface runs, which is why every use below is
     * guarded by a null check.
     */
    private IDeviceSummary summaryPane;
    /**
     * Grid-laid composite holding the summary and returned by getPaneContent; null until
     * mainInterface has run.
     */
    private Composite mainComp;
    /**
     * Action passed to the top ui in selectionChange; device events set its connected flag and
     * selectionChange sets its refresh flag.
     */
    private DeviceActiveAction deviceAction;

    /**
     * Ensures initCheckDeviceTask adds its listener only once, even if mainInterface is called
     * again.
     */
    private boolean deviceEventsInstalled = false;

    /**
     * Only read and written through isSideTabVisible and setSideTabVisible in this class.
     */
    private boolean sideTabVisible = true;    // side tab is visible by default


    /**
     * Unlike the other constructor, this one does not call initObjects, so deviceAction is left
     * unset.
     */
    public DeviceUILite() {
    }

    /**
     * Constructor of the class.
     *
     * @param topPane the parent of the device panel
     * @param parent  the parent widget of the device panel
     */
    public DeviceUILite(MainEditorUI topPane, Composite parent) {
        // The base class is set up first; deviceAction is created only afterwards.
        super(topPane, parent);
        initObjects();
    }

    /**
     * Helper function to initialize swt objects.
     */
    @Override
    public void initObjects() {
        // The action keeps a reference back to this pane.
        deviceAction = new DeviceActiveAction(this);
    }

    /**
     * Registers, once, a device listener that reflects the state and content changes
     * of the current device in the ui (connection status and summary).
     */
    private void initCheckDeviceTask() {
        if (!deviceEventsInstalled) {
            getTopUI().addDeviceEventListener(new DeviceAdapter() {
                @Override
                public void devicePlugged(DeviceEvent evt) {
                    // Events about any device other than the current one are dropped, as are
                    // events that arrive after the shell is disposed; the event source is cast to
                    // DeviceInstance.
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {

                        // SWT widgets may only be touched on the display thread, so the update is
                        // queued with asyncExec rather than run on the thread that raised the
                        // event.
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                deviceAction.setConnected(true);
                                // The tab may not have been built yet, so the summary may still be
                                // null.
                                if (summaryPane != null) {
                                    summaryPane.redrawSummary();
                                }
                            }
                        });
                    }
                }

                // An unplugged device is marked disconnected and the summary is only redrawn.
                @Override
                public void deviceUnplugged(DeviceEvent evt) {
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                deviceAction.setConnected(false);
                                if (summaryPane != null) {
                                    summaryPane.redrawSummary();
                                }
                            }
                        });
                    }
                }

                // A change of roots leaves the connected state alone and only redraws the summary.
                @Override
                public void deviceRootsChanged(DeviceEvent evt) {
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                if (summaryPane != null) {
                                    summaryPane.redrawSummary();
                                }
                            }
                        });
                    }
                }

                // A ready device is marked connected and gets updateSummary instead of a plain
                // redraw.
                @Override
                public void deviceReady(DeviceEvent evt) {
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                deviceAction.setConnected(true);
                                if (summaryPane != null) {
                                    summaryPane.updateSummary();
                                }
                            }
                        });
                    }
                }

                // A busy device is treated as not connected while its summary is updated.
                @Override
                public void deviceBusy(DeviceEvent evt) {
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                deviceAction.setConnected(false);
                                if (summaryPane != null) {
                                    summaryPane.updateSummary();
                                }
                            }
                        });
                    }
                }

                @Override
                public void deviceChangedTransport(DeviceEvent evt) {
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource())) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                if (summaryPane != null) {
                                    summaryPane.redrawSummary();
                                }
                            }
                        });
                    }
                }

                @Override
                public void deviceContentChanged(DeviceEvent evt) {
                    // Content-change events whose data value is 1 are skipped in addition to the
                    // usual device and shell checks.
                    if (!getShell().isDisposed() && getTopUI().isCurrentDevice((DeviceInstance) evt.getSource()) && evt.data != 1) {
                        getShell().getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                // The shell is checked again because it can be disposed between
                                // queuing this task and running it.
                                if (!getShell().isDisposed()) {
                                    // rescan is empty in this class, so the visible effect is the
                                    // relayout done by updateExplorer.
                                    rescan();
                                    updateExplorer();
                                }
                            }
                        });
                    }
                }
            });
            // Set only after the listener is added, so a later call skips registration.
            deviceEventsInstalled = true;
        }
    }

    /**
     * This function creates the main DeviceUILite panel.
     */
    @Override
    public void mainInterface(boolean hasToolbar) {
        getParent().setLayout(new FormLayout());

        addDefaultSideTabIfNeeded(170, 2);

        if (hasToolbar) {
            // A toolbar is added only when the caller asks for one.
            addToolbarUI(new DeviceToolBarUI(getTopUI(), this));
        }

        mainComp = new Composite(getParent(), SWT.NONE);

        // Skins the composite with the "device" style key.
        Skinner.getInstance().skinThis("device", mainComp);

        GridLayout gl = new GridLayout();
        // Zero margins let the summary fill the composite edge to edge.
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        mainComp.setLayout(gl);

        // The summary must exist before layoutPane runs, and the listener is installed last so its
        // callbacks already find the summary in place.
        buildMainComp();
        layoutPane();

        initCheckDeviceTask();

    }

    /**
     * Builds the device summary inside the main composite.
     */
    private void buildMainComp() {
        // The factory chooses the summary implementation and gives it the top ui and this pane.
        summaryPane = BrandElementFactory.getDeviceSummary(this.getTopUI(), this);
        summaryPane.createUI(mainComp);
    }


    /**
     * The device tab adds no buttons to the side tab.
     */
    @Override
    protected void fillSideTab() {
    }

    @Override
    public void changeLanguage() {
        // Language changes are forwarded only to the summary.
        if (summaryPane != null) summaryPane.changeLanguage();
    }

    /**
     * This function returns if the application can really close (don't allow it if
     * the user refuses to stop the DLNA server).
     */
    @Override
    public boolean canClose() {
        // Returns false only when the DLNA feature is on, a summary exists and warnStopDLNAServer
        // returns false; every other case allows closing.
        if (SystemProperties.getInstance().hasFeatureDLNA() && summaryPane != null && !summaryPane.warnStopDLNAServer()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void close() {
        // Stops the server under the same feature and null conditions, without checking any
        // result.
        if (SystemProperties.getInstance().hasFeatureDLNA() && summaryPane != null) summaryPane.stopDLNAServer();
    }


    @Override
    protected void initParameters(Hashtable<String, String> p) {
    }


    /**
     * Method called when a tab is switched to and displayed.
     */
    @Override
    public void onTabSwitch() {
        // The summary is refreshed first, then the action is handed to the top ui.
        updateTab();
        selectionChange();
    }


    /**
     * This function updates the summary and lays out the pane.
     */
    public void updateTab() {

        // A full summary update is followed by a relayout of the content composite.
        if (summaryPane != null) summaryPane.updateSummary();
        if (getPaneContent() != null) getPaneContent().layout();
    }

    /**
     * Update Explorer
     */
    public void updateExplorer() {
        // Only lays out the content again; nothing is reloaded.
        if (getPaneContent() != null)
            getPaneContent().layout();
    }

    /**
     * Rescan device
     */
    public void rescan() {
    }

    @Override
    public Composite getPaneContent() {
        // Null until mainInterface has built the composite.
        return mainComp;
    }


    /**
     * This function is called when the selection changes; it enables the refresh
     * action and passes it to the top ui.
     */
    @Override
    public void selectionChange() {

        // Refresh is enabled on every selection change, whatever the selection.
        deviceAction.setRefreshEnabled(true);

        getTopUI().selectionChange(deviceAction);

    }


    @Override
    public void playerPause() {
    }

    @Override
    public void playerPlay() {
    }

    /**
     * This function does nothing.
     */
    @Override
    public void playerStop() {
    }


    @Override
    public void changeDevice(String selectedDevice) {
        // A device change redraws the summary for the given device id.
        redrawPane(selectedDevice);
    }



    @Override
    public void changeDisk() {
        // A disk change triggers the same full update as switching to the tab.
        updateTab();
    }

    /**
     * This function updates all the labels of the selected device.
     */
    private void redrawPane(String deviceId) {
        // Uses the id-taking redraw, unlike the event callbacks, which redraw the current device.
        if (summaryPane != null) summaryPane.redrawSummary(deviceId);
        if (getPaneContent() != null) getPaneContent().layout();
    }


    @Override
    public void selectAll() {
    }


    @Override
    public IMainMenuPart getMainMenuPart() {
        // This tab contributes no main menu part.
        return null;
    }

    public IDeviceSummary getSummary() {
        return summaryPane;
    }

    @Override
    public void deleteCurrent() {
    }

    @Override
    public void renameCurrent() {
    }

    @Override
    public void refreshCurrent() {
        // Does the same work as the content-change callback, without the event filtering.
        rescan();
        updateExplorer();
    }

    @Override
    public boolean isAllowed() {
        // Whether the tab is shown depends only on the device-tab feature flag.
        return SystemProperties.getInstance().hasFeatureDeviceTab();
    }

    /**
     * File drops are accepted but do nothing.
     */
    public void dropFiles(DropTargetEvent event, boolean isLossyAllowed, boolean isAnyImageOnInsertion) {

    }

    @Override
    public String getWalletId() {
        // This tab has no wallet id.
        return null;
    }


    @Override
    public void copyCurrent() {
    }

    @Override
    public void pasteClipboard() {
    }

    @Override
    public void search() {
    }


    @Override
    public boolean isSideTabVisible() {
        return sideTabVisible;
    }

    @Override
    public void setSideTabVisible(boolean isVisible) {
        sideTabVisible = isVisible;
    }

    /**
     * No drag source or drop target is created for this tab.
     */
    public DragSource createDragSource(Control comp, int type) {
        return null;
    }

    public DropTarget createDropTarget(Control comp, int type) {
        return null;
    }

    @Override
    public AbstractToolBarUI newToolbarUI() {
        // Returns a new toolbar on each call, of the same class that mainInterface adds.
        return new DeviceToolBarUI(getTopUI(), DeviceUILite.this);
    }
}
