/*
 * Builds and updates the toolbar shared by the media library tabs, with optional groups for
 * syncing, rescanning, removing from the device, showing hidden media and searching. The boolean
 * switches pick which groups exist, and populateToolBar reads them once, builds the chosen items
 * in a fixed order and then hands the toolbar to the subclass through populateSpecificToolBar.
 * Each item's listener sends its action to the MediaLibUI given to the constructor or to its media
 * library. Later, selectionChange turns the built items on or off from the flags carried by an
 * active action.
 */
package com.galretia.userinterface.medialibs;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toolbar manager for the media center.
 */
public abstract class MediaLibToolBarUI extends AbstractToolBarUI {

    /**
     * Same object that is passed to the superclass as the tab. It is kept here with its MediaLibUI
     * type so the listeners can reach media-library methods without a cast.
     */
    private MediaLibUI mediaLibUI;

    /**
     * Show synchronisation related controls
     */
    private boolean syncControls = true;

    /**
     * Send the selection to the media device
     */
    private ToolItem itemSyncSelection;

    /**
     * Stop any refresh
     */
    private ToolItem itemStopRefresh;

    /**
     * Show rescan controls
     */
    private boolean rescanControls = true;

    /**
     * Rescan medias
     */
    private ToolItem itemRescan = null;

    /**
     * Show management related controls
     */
    private boolean mgtControls = true;

    /**
     * Remove from device
     */
    private ToolItem itemRemoveFromDevice;

    /**
     * Show hide controls
     */
    private boolean showHideControls = true;

    /**
     * Show hidden medias
     */
    private ToolItem itemShowAll;

    /**
     * Show search controls
     */
    private boolean searchControls = true;

    /**
     * Search tool
     */
    private ToolItem itemSearch;

    /**
     * Show/hide and search follow system feature switches read once here. The other groups default
     * to true. Any setter call counts only if it happens before populateToolBar.
     */
    public MediaLibToolBarUI(MainEditorUI topUI, MediaLibUI mediaTabUI) {
        super(topUI, mediaTabUI);
        this.mediaLibUI = mediaTabUI;
        setMgtControls(true);
        setDeviceSelelectorControls(true);
        showHideControls = SystemProperties.getInstance().hasFeatureShowHideMedia();
        searchControls = SystemProperties.getInstance().hasFeatureSearchSwitchable();

    }

    /**
     * Groups are added in the order sync, rescan, management, show-all, search, and then the
     * subclass items. An item whose flag was false when this ran is never created, and its field
     * stays null.
     */
    public final void populateToolBar(ToolBar toolBar) {

        // needSeperator is called after the sync and management groups. addSeparatorIfNeeded is
        // called before the rescan, management, show-all and search groups.
        if (syncControls) {
            createProcessElement(toolBar);
            needSeperator();
        }

        if (rescanControls) {
            addSeparatorIfNeeded(toolBar);
            createRescanElement(toolBar);
        }

        if (mgtControls) {
            addSeparatorIfNeeded(toolBar);
            createMgtElement(toolBar);
            needSeperator();
        }

        if (showHideControls) {

            addSeparatorIfNeeded(toolBar);

            itemShowAll = new ToolItem(toolBar, SWT.CHECK);
            itemShowAll.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-showhidden.png"));
            itemShowAll.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-showhidden-disabled.png"));
            UIUtil.setHotImage(toolBar, itemShowAll, "24-showhidden-hot.png");
            itemShowAll.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.ShowAllMedia"));
            // The starting check state comes from the property key the subclass supplies. It is
            // false when that key is unset.
            itemShowAll.setSelection(ApplicationProperties.getInstance().getBooleanValue(false, getShowAllProperties()));
            itemShowAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Passes the item's new check state, so checking it shows hidden media and
                    // unchecking it hides them again.
                    getMediaLibUI().getMediaLib().showAllMedia(itemShowAll.getSelection());
                }
            });
        }

        if (searchControls) {

            addSeparatorIfNeeded(toolBar);

            itemSearch = new ToolItem(toolBar, SWT.CHECK);
            itemSearch.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-search.png"));
            UIUtil.setHotImage(toolBar, itemSearch, "24-search-hot.png");
            itemSearch.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SearchMenu"));
            itemSearch.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Checking the item starts a search. Unchecking it only hides the filter.
                    if (itemSearch.getSelection()) {
                        getMediaLibUI().search();
                    } else {
                        getMediaLibUI().getMediaLib().showFilter(false);
                    }
                }
            });

        }

        // Subclass items come last, after every common group that was enabled.
        populateSpecificToolBar(toolBar);
    }

    /**
     * Key under which the show-all state is read. Each subclass gives its own key so tabs do not
     * share the setting.
     */
    protected abstract String getShowAllProperties();

    protected abstract void populateSpecificToolBar(ToolBar toolBar);

    /**
     * Creates two push buttons: one sends the current selection to the target device, the other
     * stops running work. selectionChange later sets their enabled state from isSyncEnabled and
     * isSyncing.
     */
    protected final void createProcessElement(ToolBar toolBar) {

        itemSyncSelection = new ToolItem(toolBar, SWT.PUSH);
        itemSyncSelection.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-selectionsync.png"));
        itemSyncSelection.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-selectionsync-disabled.png"));
        UIUtil.setHotImage(toolBar, itemSyncSelection, "24-selectionsync-hot.png");
        itemSyncSelection.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SyncSelectionMenu"));
        itemSyncSelection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                mediaLibUI.transferSelectionToTargetDevice();
            }
        });

        itemStopRefresh = new ToolItem(toolBar, SWT.PUSH);
        itemStopRefresh.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-stop-refresh.png"));
        itemStopRefresh.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-stop-refresh-disabled.png"));
        UIUtil.setHotImage(toolBar, itemStopRefresh, "24-stop-refresh-hot.png");
        itemStopRefresh.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.StopRefresh"));
        itemStopRefresh.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                mediaLibUI.stopAll();
            }
        });

    }

    protected final void createRescanElement(ToolBar toolBar) {

        itemRescan = new ToolItem(toolBar, SWT.PUSH);
        itemRescan.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-refresh.png"));
        itemRescan.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-refresh-disabled.png"));
        UIUtil.setHotImage(toolBar, itemRescan, "24-refresh-hot.png");
        itemRescan.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.RescanFolders"));
        itemRescan.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                mediaLibUI.rescanList(false);
            }
        });
    }

    protected final void createMgtElement(ToolBar toolBar) {

        itemRemoveFromDevice = new ToolItem(toolBar, SWT.PUSH);
        itemRemoveFromDevice.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-delete.png"));
        itemRemoveFromDevice.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-delete-disabled.png"));
        UIUtil.setHotImage(toolBar, itemRemoveFromDevice, "24-delete-hot.png");

        String toolTipText = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromDevice");
        // The tooltip is built once, when the item is created. If a target device is known at that
        // moment its localized name is put into the text, otherwise the generic text is used.
        DeviceInstance deviceInstance = mediaLibUI.getTargetDeviceInstance();
        if (deviceInstance != null) {
            toolTipText = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFrom", new String[] { deviceInstance.getLocalizedBaseName() });
        }
        itemRemoveFromDevice.setToolTipText(toolTipText);

        itemRemoveFromDevice.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                mediaLibUI.getMediaLib().removeSelectionFromTargetDevice();
            }
        });

    }

    /**
     * Runs the typed update only for media-library actions raised by this toolbar's own tab, so
     * another tab's action cannot change these items. The common bar update runs for every action.
     */
    public final void selectionChange(AbstractActiveAction action) {

        if (action instanceof MediaLibActiveAction && action.getSourceTab() == mediaLibUI) {
            selectionChange((MediaLibActiveAction) action);
        }

        selectionChangeCommonBar(action);
    }

    /**
     * Each item is checked for null and for disposal, because it exists only if its group was
     * enabled when populateToolBar ran. The rescan and show-all items are not touched here.
     */
    public final void selectionChange(MediaLibActiveAction action) {

        if (itemSyncSelection != null && !itemSyncSelection.isDisposed()) {
            itemSyncSelection.setEnabled(action.isSyncEnabled());
        }
        if (itemStopRefresh != null && !itemStopRefresh.isDisposed()) {
            itemStopRefresh.setEnabled(action.isSyncing());
        }

        if (itemRemoveFromDevice != null && !itemRemoveFromDevice.isDisposed()) {
            itemRemoveFromDevice.setEnabled(action.isDeleteEnabled());
        }

        if (itemSearch != null && !itemSearch.isDisposed()) {
            itemSearch.setEnabled(action.isSearchEnabled());
            // Copies the media library's filter state into the search item, so the item stays in
            // step when the filter is opened or closed by other means.
            itemSearch.setSelection(mediaLibUI.getMediaLib().isShowFilter());
        }
    }

    public final MediaLibUI getMediaLibUI() {
        return mediaLibUI;
    }

    public final ToolItem getItemSyncSelection() {
        return itemSyncSelection;
    }

    /**
     * The setters replace the references that selectionChange enables and disables. They do not
     * create or dispose widgets.
     */
    public final void setItemSyncSelection(ToolItem itemSyncSelection) {
        this.itemSyncSelection = itemSyncSelection;
    }

    public final ToolItem getItemStopRefresh() {
        return itemStopRefresh;
    }

    public final void setItemStopRefresh(ToolItem itemStopRefresh) {
        this.itemStopRefresh = itemStopRefresh;
    }

    public final ToolItem getItemRemoveFromDevice() {
        return itemRemoveFromDevice;
    }

    public final void setItemRemoveFromDevice(ToolItem itemRemoveFromDevice) {
        this.itemRemoveFromDevice = itemRemoveFromDevice;
    }

    public final ToolItem getItemRescan() {
        return itemRescan;
    }

    public final void setItemRescan(ToolItem itemRescan) {
        this.itemRescan = itemRescan;
    }

    public final boolean hasMgtControls() {
        return mgtControls;
    }

    public final void setMgtControls(boolean mgtControls) {
        this.mgtControls = mgtControls;
    }

    public final void setSearchControls(boolean searchControls) {
        this.searchControls = searchControls;

    }

    public final void setShowHideControls(boolean showAll) {
        this.showHideControls = showAll;
    }

    public final void setSyncControls(boolean syncControls) {
        this.syncControls = syncControls;
    }

    public final void setRescanControls(boolean rescanControls) {
        this.rescanControls = rescanControls;
    }
}
