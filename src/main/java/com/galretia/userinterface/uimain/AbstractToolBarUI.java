package com.galretia.userinterface.uimain;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.players.TabBrowserPlayerToolBarUI;
import com.galretia.userinterface.util.DeviceSelector;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Define the toolbar common behavior
 */
public abstract class AbstractToolBarUI {
    private static final int TOOLBARITEMS = 5;
    private ToolBar toolBar;

    // Design
    private ToolItem itemPlay;
    private ToolItem itemPause;
    private ToolItem itemStop;
    private ToolItem logoBrand;
    private ToolItem itemHelp;
    private DeviceSelector deviceSel;

    // Commonbar
    private Composite uiBar;
    private Composite uiCommonBar;

    private MainEditorUI topUI;
    private MainPane mainPane;

    private String linkUrl = "http://www.vendor-site.example/";

    private boolean playerControls = true;
    private boolean deviceSelelectorControls = true;
    private ToolItem itemTree;
    private boolean treeControls = false;
    private boolean logoControls = false;
    private boolean helpControls = true;
    private boolean needSep = false;


    /**
     * Constructor with top UI, mainPane source
     */
    public AbstractToolBarUI(MainEditorUI topUI, MainPane mainPane) {
        this.topUI = topUI;
        this.mainPane = mainPane;
        // The tree toggle appears only when there is a side tab and the switchable-side-tab
        // feature is on. Changes made through the setters take effect at the next createToolBar or
        // redraw.
        setTreeControls(mainPane.getSideTab() != null && SystemProperties.getInstance().hasFeatureSideTabSwitchable());

        // if the icon exist, we want to display it
        if (SystemProperties.getInstance().getManufacturer() != null) {
            // The logo is shown only if the manufacturer's icon exists. The name uses the
            // lowercased manufacturer: "Xyz" gives "32-logo-xyz.png".
            logoControls = UIUtil.iconExist("32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase() + ".png");
        }
    }

    /**
     * Constructor with top UI, mainPane source and skip options
     */
    public AbstractToolBarUI(MainEditorUI topUI, MainPane mainPane, boolean skipLogo) {
        this.topUI = topUI;
        this.mainPane = mainPane;
        setTreeControls(mainPane.getSideTab() != null && SystemProperties.getInstance().hasFeatureSideTabSwitchable());
        // With skipLogo set, logoControls stays false, so no logo bar is ever built.
        if (!skipLogo) {
            // if the icon exist, we want to display it
            if (SystemProperties.getInstance().getManufacturer() != null) {
                logoControls = UIUtil.iconExist("32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase()
                                + ".png");
            }
        }
    }

    /**
     * Abstract that define toolbar specific content
     */
    public abstract void populateToolBar(ToolBar toolbar);

    /**
     * create toolbar / common bar for multi interface in editor.
     * @param parent Parent to layout
     * @return toolbar created
     */
    public final Composite createToolBar(Composite parent) {
        // create toolbar in one of the top of the UI.
        uiBar = new Composite(parent, SWT.NONE);

        // The bar has 5 grid columns, or 4 in pod-catcher-only mode.
        int toolBarSlices = TOOLBARITEMS;
        if (SystemProperties.getInstance().isPodCatcherOnly()) {
            toolBarSlices -= 1;
        }
        GridLayout uiBarLayout = new GridLayout(toolBarSlices, false);
        uiBarLayout.marginBottom = 0;
        uiBarLayout.marginTop = 0;
        uiBarLayout.marginHeight = 0;
        uiBar.setLayout(uiBarLayout);
        Skinner.getInstance().skinThis("toolbar", uiBar);

        toolBar = new ToolBar(uiBar, SWT.FLAT | SWT.RIGHT);
        Skinner.getInstance().skinThis(null, toolBar);
        // The build order is player controls, a separator, the subclass items, then the tree
        // controls. redraw repeats this same order, so the two must be kept in step.
        if (playerControls) {
            populatePlayerBar(toolBar);
            new ToolItem(toolBar, SWT.SEPARATOR);
        }
        populateToolBar(toolBar);

        if (treeControls) {
            addSeparator(toolBar);
            createSideTabControls(toolBar);
        }
        toolBar.pack();

        uiCommonBar = new Composite(uiBar, SWT.NONE);
        Skinner.getInstance().skinThis(null, uiCommonBar);
        uiCommonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

        // The common bar gets 2 columns, plus the selector's own columns when the device selector
        // is shown. For example, if getColumnCount returns 3, the layout has 5 columns.
        int commonBarSlices = 2;
        if (deviceSelelectorControls) {
            commonBarSlices += DeviceSelector.getColumnCount();
        }
        GridLayout commonLayout = new GridLayout(commonBarSlices, false);
        commonLayout.marginHeight = 0;
        commonLayout.marginWidth = 0;
        uiCommonBar.setLayout(commonLayout);
        createCommonBar(uiCommonBar);
        return uiBar;
    }

    /**
     * @return Returns the uiBar.
     */
    public final Composite getUIBar() {
        return uiBar;
    }

    /**
     * @param uiBar The uiBar to set.
     */
    public final void setUIBar(Composite uiBar) {
        this.uiBar = uiBar;
    }

    /**
     * Create common bar
     * @param commonBar group containing the controls.
     */
    protected final void createCommonBar(Composite commonBar) {

        // toolbar style 1 puts the logo before the device selector
        boolean logoBeforeDevice = UIRepository.getInstance().getSkin().getToolbarStyle() == 1;
        ToolBar localToolBar;

        if (logoBeforeDevice) {
            createLogoBar(commonBar);
        }

        if (deviceSelelectorControls) {
            createDeviceBar(commonBar);
            // A separator toolbar follows the device selector only when something comes after it:
            // the help bar, or the logo when the logo is placed last.
            if (helpControls || (!logoBeforeDevice && logoControls)) {
                localToolBar = new ToolBar(commonBar, SWT.FLAT);
                Skinner.getInstance().skinThis(null, localToolBar);
                new ToolItem(localToolBar, SWT.SEPARATOR);
            }
        }

        if (helpControls) {
            createHelpBar(commonBar);
        }

        if (!logoBeforeDevice) {
            createLogoBar(commonBar);
        }
    }


    /**
     * create the play bar
     * @param localToolBar toolbar that will contain the player controls
     */
    protected final void populatePlayerBar(ToolBar localToolBar) {
        createPlayElement(localToolBar);
        // Listeners are attached right after the items are created. redraw builds new items, so
        // each rebuild needs this call again.
        setPlayerBarListeners();

    }

    private void createPlayElement(ToolBar localToolBar) {
        itemPlay = new ToolItem(localToolBar, SWT.PUSH);
        itemPlay.setImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-play.png"));
        itemPlay.setDisabledImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-play-disabled.png"));
        UIUtil.setHotImage(localToolBar, itemPlay, "24-play-hot.png");

        itemPlay.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Play"));

        // Pause and Stop are created only for an MP3Player, or for the tab browser player toolbar
        // when the player-tab feature is on. Otherwise itemPause and itemStop stay null, or keep
        // items disposed by an earlier redraw, which is why later code checks both null and
        // disposed.
        if (getTopUI().getMPlayer() instanceof MP3Player
                        || (this instanceof TabBrowserPlayerToolBarUI && SystemProperties.getInstance().hasFeaturePlayerTab())) {
            itemPause = new ToolItem(localToolBar, SWT.PUSH);
            itemPause.setImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-pause.png"));
            itemPause.setDisabledImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-pause-disabled.png"));
            UIUtil.setHotImage(localToolBar, itemPause, "24-pause-hot.png");
            itemPause.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Pause"));

            itemStop = new ToolItem(localToolBar, SWT.PUSH);
            itemStop.setImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-stop.png"));
            itemStop.setDisabledImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-stop-disabled.png"));
            UIUtil.setHotImage(localToolBar, itemStop, "24-stop-hot.png");
            itemStop.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Stop"));
        }
    }

    /**
     * create the device dropdown
     * @param commonBar parent
     */
    protected final void createDeviceBar(Composite commonBar) {
        deviceSel = new DeviceSelector(topUI, commonBar);
    }

    /**
     * create the help bar
     * @param commonBar parent
     */
    protected final void createHelpBar(final Composite commonBar) {
        ToolBar localToolBar = new ToolBar(commonBar, SWT.FLAT);
        Skinner.getInstance().skinThis(".help", localToolBar);
        itemHelp = new ToolItem(localToolBar, SWT.PUSH);
        itemHelp.setImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-help.png"));
        UIUtil.setHotImage(localToolBar, itemHelp, "24-help-hot.png");
        itemHelp.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.HelpTitle"));

        itemHelp.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                topUI.launchHelp(false);
            }
        });
    }

    /**
     * create the logo bar
     * @param commonBar parent
     */
    private void createLogoBar(final Composite commonBar) {
        if (logoControls) {
            ToolBar localToolBar = new ToolBar(commonBar, SWT.FLAT);
            Skinner.getInstance().skinThis(".logo", localToolBar);
            logoBrand = new ToolItem(localToolBar, SWT.PUSH);
            String iconName = "32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase() + ".png";
            String hotIconName = "32-logo-" + SystemProperties.getInstance().getManufacturer().toLowerCase() + "-hot.png";
            // The site link is re-read from Brand whenever the logo is built. changeLanguage
            // re-reads it as well.
            linkUrl = Brand.getInstance().getSiteURL();

            logoBrand.setImage(UIUtil.getIcon(localToolBar.getDisplay(), iconName));
            UIUtil.setHotImage(commonBar, logoBrand, hotIconName);
            logoBrand.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));
            logoBrand.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    try {
                        UIUtil.openBrowser(linkUrl);
                    } catch (ExceptionCantOpenBrowser e) {
                        // A browser that fails to open is reported in a dialog rather than letting
                        // the exception propagate.
                        new MessageInfoDialog(uiCommonBar.getShell(), e.getMessageInfo()).showDialog();
                    }
                }
            });

        }
    }

    /**
     * set listener controlling the player
     */
    protected final void setPlayerBarListeners() {
        // An item can be null if it was never built, or disposed if redraw removed it and did not
        // recreate it. In either case it is skipped.
        if (itemPlay != null && !itemPlay.isDisposed()) {
            itemPlay.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().play();
                }
            });
        }
        if (itemPause != null && !itemPause.isDisposed()) {
            itemPause.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().pause();

                }
            });
        }

        if (itemStop != null && !itemStop.isDisposed()) {
            itemStop.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    getTopUI().stop();
                }
            });
        }
    }

    /**
     * if true enable player controls. true by default
     */
    public final void setPlayerControls(boolean controls) {
        playerControls = controls;
    }

    /**
     * @return Returns the toolBar.
     */
    public final ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * @param toolBar The toolBar to set.
     */
    public final void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    /**
     * @return Returns the topUI.
     */
    public final MainEditorUI getTopUI() {
        return topUI;
    }

    /**
     * take care of active action change. Abstract method implemented on a sub class of toolbar.
     * @param action due to the change.
     */
    public abstract void selectionChange(AbstractActiveAction action);

    /**
     * take care of active action change for the common part of the toolbar
     * @param action due to the change.
     */
    protected final void selectionChangeCommonBar(AbstractActiveAction action) {
        if (playerControls) {
            updatePlayerControls(action.getPlayerAction());
        }
        // if the device combo is in play
        if (deviceSel != null && !deviceSel.isDisposed()) {
            deviceSel.update();
        }
    }

    /**
     * update the control for the new device and layout
     * @param devId ID of the device
     */
    public final void updateDevice(String devId) {
        if (deviceSel != null) {
            deviceSel.setId(devId);
            // The selector's parent is laid out again after the id changes, so the common bar fits
            // the new content.
            deviceSel.getParent().layout();
        }
    }

    /**
     * Update toolbar components changing
     */
    public void changeLanguage() {
        if (deviceSel != null) {
            deviceSel.changeLanguage();
        }

        if (linkUrl != null) {
            linkUrl = Brand.getInstance().getSiteURL();
        }
        if (logoBrand != null) {
            logoBrand.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Website"));
        }
        if (itemHelp != null) {
            itemHelp.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.HelpTitle"));
        }
        redraw();
    }

    /**
     * redraw toolbar
     */
    public final void redraw() {
        // Every item, separators included, is disposed and rebuilt here. This needs createToolBar
        // to have run first, because toolBar and uiBar are null until then.
        ToolItem[] items = toolBar.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].dispose();
        }
        if (playerControls) {
            populatePlayerBar(toolBar);
            new ToolItem(toolBar, SWT.SEPARATOR);
        }
        populateToolBar(toolBar);

        if (treeControls) {
            addSeparator(toolBar);
            createSideTabControls(toolBar);
        }
        uiBar.layout();
        // New items start in SWT's default enabled state. The current editor's selectionChange
        // runs after the rebuild, and topUI must have a current editor at this point.
        topUI.getCurrentEditor().selectionChange();
    }

    /**
     * update the player controls.
     * @param action in the current player layout.
     */
    private void updatePlayerControls(PlayerActiveAction action) {

        if (itemPlay != null && !itemPlay.isDisposed()) {
            itemPlay.setEnabled(action.isPlayEnabled());
        }
        if (itemStop != null && !itemStop.isDisposed()) {
            itemStop.setEnabled(action.isStopEnabled());
        }
        if (itemPause != null && !itemPause.isDisposed()) {
            itemPause.setEnabled(action.isPauseEnabled());
        }
    }

    /**
     * change the device in the selection composite.
     * @param id of the device.
     */
    public final void setCurrentDevice(String id) {
        if (deviceSel != null) {
            deviceSel.setId(id);
        }
    }

    /**
     * call when the number of device change or the favorite number is updated.
     */
    public final void favoriteDeviceListChanged() {
        if (deviceSel != null) {
            deviceSel.favoriteDeviceListChanged();
        }
    }

    /**
     * Use to display the device current online status.
     * @param online if the device is online
     * @param active if devices are active
     * @param total devices
     * @param pods
     */
    public final void showDeviceState(boolean online, boolean active, long total, long pods) {
        if (deviceSel != null) {
            deviceSel.showDeviceState(online, active, total, pods);
        }
    }

    /**
     * allow the device display or not.
     * return true if the device is displayed. false otherwise
     */
    public final boolean isDeviceSelelectorControls() {
        return deviceSelelectorControls;
    }

    /**
     * If visible the device selector is displayed.
     * @param visible true if the selector need to be displayed.
     */
    public final void setDeviceSelelectorControls(boolean visible) {
        this.deviceSelelectorControls = visible;
    }

    /**
     * If control need separator to be added
     */
    protected final void needSeperator() {
        needSep = true;
    }

    /**
     * If nothing that needed separate precede, then add one
     */
    protected final void addSeparator(ToolBar localToolBar) {
        // needSep is always cleared. A separator is added only when the bar has items and its last
        // item is not already a separator, which prevents leading or doubled separators.
        needSep = false;
        if (!(localToolBar == null || localToolBar.getItemCount() == 0)) {
            if ((localToolBar.getItems()[localToolBar.getItems().length - 1].getStyle() & SWT.SEPARATOR) == 0) {
                new ToolItem(toolBar, SWT.SEPARATOR);
            }
        }
    }

    /**
     * If control need separator to be added, draw one
     */
    protected final void addSeparatorIfNeeded(ToolBar localToolBar) {
        // Subclasses call needSeperator after a group of items. The separator then appears only
        // when the next group calls this method.
        if (needSep) {
            addSeparator(localToolBar);
        }
    }

    /**
     * Create controls to swithc between tree and no-tree mode
     * @param localToolBar bar that will contain controls
     */
    protected final void createSideTabControls(ToolBar localToolBar) {
        itemTree = new ToolItem(localToolBar, SWT.CHECK);
        itemTree.setImage(UIUtil.getIcon(localToolBar.getDisplay(), "24-tree.png"));
        UIUtil.setHotImage(localToolBar, itemTree, "24-tree-hot.png");

        itemTree.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.TreeMusic"));
        // The check state starts out matching the side tab's visibility. Each click toggles the
        // side tab.
        itemTree.setSelection(mainPane.isSideTabVisible());

        itemTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                mainPane.toggleSideTab();
            }
        });
    }

    /**
     * Set common controls for checked/tree view
     * @param configured true if those controls are added or shown
     */
    public final void setTreeControls(boolean configured) {
        treeControls = configured;
    }

    /**
     * Set common help controls
     * @param configured true if those controls are added or shown
     */
    public final void setHelpControls(boolean configured) {
        helpControls = configured;
    }

}
