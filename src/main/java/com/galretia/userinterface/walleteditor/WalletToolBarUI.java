/*
 * Builds the wallet editor toolbar and keeps its buttons in step with the wallet tab passed to the
 * constructor, to which every button forwards its click. populateToolBar adds up to three groups
 * of tool items: refresh, sync and stop; then podcast directory, up, down and delete; then edit,
 * schedule, filter and history. Which groups and items are built depends on the three control
 * flags and on SystemProperties features. selectionChange later enables or disables the built
 * items from a WalletActiveAction whose source tab is that same wallet tab. The drop-down sync
 * button keeps a mode in syncSelectionOnly: its menu switches the mode, a plain click reuses it,
 * and an empty selection resets it to false.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class WalletToolBarUI extends AbstractToolBarUI {
    
    /**
     * When true, populateToolBar builds the refresh, sync and stop group; it is read only while
     * the toolbar is being built.
     */
    private boolean syncControls=true;
    /**
     * Stays null in pod-catcher-only mode, which is why selectionChange checks it for null before
     * use.
     */
    private ToolItem itemRefresh=null;
    private ToolItem itemSync;
    private ToolItem itemStopRefresh;
    
    /**
     * Gates both the creation of the move group and its updates in selectionChange. The group is
     * created only when the wallet management toolbar feature is also present.
     */
    private boolean moveControls=true;
    private ToolItem itemAddPodcast;
    private ToolItem itemUp;
    private ToolItem itemDown;
    private ToolItem itemDelete;

    /**
     * Gates the edit group in the same way that moveControls gates the move group.
     */
    private boolean editControls=true;
    private ToolItem itemEdit;
    private ToolItem itemSchedule;
    private ToolItem itemFilter;
    private ToolItem itemHistory;
    
    private IWalletUI walletUI;
    private Menu syncMenu;
    
    /**
     * Passed as the first argument of syncCurrent when the drop-down button is clicked. The
     * selection menu entry sets it to true and the wallet entry sets it to false.
     */
    private boolean syncSelectionOnly = false;
    /**
     * True when the last wallet action reported at least one selected item. It sets the enabled
     * state of the selection sync menu entry each time the menu is rebuilt.
     */
    private boolean selectedItems = false;
    
    /**
     * The wallet UI is cast to MainPane for the superclass, so the object passed in must implement
     * both types, or the constructor throws ClassCastException.
     */
    public WalletToolBarUI(final MainEditorUI parentEditor,final IWalletUI walletUI) {
        super(parentEditor,(MainPane)walletUI);
        this.walletUI=walletUI;
        setPlayerControls(true);
        setDeviceSelelectorControls(true);
    }
    
    private void createProcessElement(final ToolBar toolBar) {
        // In pod-catcher-only mode no refresh button is built.
        if (!SystemProperties.getInstance().isPodCatcherOnly()) {
            itemRefresh=new ToolItem(toolBar, SWT.PUSH);
            itemRefresh.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-refresh.png"));
            itemRefresh.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-refresh-disabled.png"));
            UIUtil.setHotImage(toolBar, itemRefresh, "24-refresh-hot.png");
            itemRefresh.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Refresh"));
            itemRefresh.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    walletUI.refreshCurrent(true);
                }
            });
        }
        
        final boolean showToolbars = SystemProperties.getInstance().hasFeatureWalletManagementToolbar();
        // Without the management toolbar feature, sync is a plain push button that always syncs
        // the selection and shows a text label. With the feature, it is a drop-down whose main
        // part uses the current mode.
        if(!showToolbars) {
            itemSync=new ToolItem(toolBar, SWT.PUSH);
            updateSyncButtonIconAndText("24-selectionsync", UIUtil.stripMnemonic("$ui.SyncSelectionMenu"));
            itemSync.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    walletUI.syncCurrent(true, false);
                }
            });
        } else {
            syncSelectionOnly = false;

            itemSync=new ToolItem(toolBar, SWT.DROP_DOWN);
            updateSyncButtonIconAndText("24-walletsync", UIUtil.stripMnemonic("$ui.SyncWalletMenu"));
            itemSync.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    // SWT sets detail to ARROW only when the arrow part of a drop-down item is
                    // clicked. That click opens the mode menu instead of syncing.
                    if (e.detail != SWT.ARROW) {
                        walletUI.syncCurrent(syncSelectionOnly,false);
                    } else {
                        showSyncMenu();
                    }
                }
            });

        }
        // The stop button is always built whenever this group is built, so its existence follows
        // from that of the refresh or sync item.
        itemStopRefresh=new ToolItem(toolBar, SWT.PUSH);
        itemStopRefresh.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-stop-refresh.png"));
        itemStopRefresh.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-stop-refresh-disabled.png"));
        UIUtil.setHotImage(toolBar, itemStopRefresh, "24-stop-refresh-hot.png");
        itemStopRefresh.setToolTipText(UIUtil.stripMnemonic("$ui.StopRefresh"));
        itemStopRefresh.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.stopAll();
            }
        });
    }
    
    /**
     * Disposes the previous menu so that only one exists, and rebuilds it so the selection entry
     * reflects the latest selectedItems. The entry for the current mode goes at index 0. The item
     * bounds are relative to the toolbar, and map with a null target converts them to display
     * coordinates. For example, an item at x=40, y=2, height=30 opens the menu at toolbar point
     * (40, 32), mapped to the screen.
     */
    private void showSyncMenu() {
        if (syncMenu != null) {
            syncMenu.dispose();
        }

        final ToolBar bar = itemSync.getParent();
        syncMenu = new Menu(bar);
        if (syncSelectionOnly) {
            createSyncSelectionMenuItem(syncMenu, 0);
            createSyncWalletMenuItem(syncMenu, 1);
        } else {
            createSyncWalletMenuItem(syncMenu, 0);
            createSyncSelectionMenuItem(syncMenu, 1);
        }

        final Rectangle bounds = itemSync.getBounds ();
        final int x = bounds.x;
        final int y = bounds.y + bounds.height;
        final Point p = bar.getDisplay().map(bar, null, x, y);
        syncMenu.setLocation(p.x, p.y);

        syncMenu.setVisible(true);
    }
    
    /**
     * The icon base name gets the suffixes ".png", "-disabled.png" and "-hot.png". For example,
     * "24-walletsync" loads "24-walletsync-hot.png" as its hot image. The tooltip is always set,
     * but the visible label is set only for the plain button that is built without the management
     * toolbar feature.
     */
    private void updateSyncButtonIconAndText(final String icon, final String text) {
        itemSync.setImage(UIUtil.getIcon(itemSync.getDisplay(), icon + ".png"));
        itemSync.setDisabledImage(UIUtil.getIcon(itemSync.getDisplay(),icon + "-disabled.png"));
        UIUtil.setHotImage(itemSync.getParent(), itemSync, icon + "-hot.png");
        itemSync.setToolTipText(text);
        if(!SystemProperties.getInstance().hasFeatureWalletManagementToolbar()) {
            itemSync.setText(text);
        }
    }
    
    private MenuItem createSyncWalletMenuItem(final Menu menu, final int index) {
            
        // The item is created in the syncMenu field. showSyncMenu passes that same menu as the
        // menu argument, and index places the item first or second.
        final MenuItem mi = new MenuItem(syncMenu, SWT.PUSH, index);
        mi.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncWalletMenu"));
        mi.setImage(UIUtil.getIcon(menu.getDisplay(), "16-walletsync.png"));
        mi.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(final SelectionEvent e) {
                   // Picking an entry makes it the button's mode for later clicks, swaps the
                   // button icon and tooltip, and then runs a sync right away.
                   syncSelectionOnly = false;
                   updateSyncButtonIconAndText("24-walletsync", UIUtil.stripMnemonic("$ui.SyncWalletMenu"));
                   walletUI.syncCurrent(syncSelectionOnly, false); 
               }
       });
       return mi;
    }
    
    private MenuItem createSyncSelectionMenuItem(final Menu menu, final int index) {

        final MenuItem mi = new MenuItem(syncMenu, SWT.PUSH, index);
        mi.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncSelectionMenu"));
        mi.setImage(UIUtil.getIcon(menu.getDisplay(), "16-selectionsync.png"));
        // Disabled when the last selection change reported no selected items.
        mi.setEnabled(selectedItems);
        mi.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(final SelectionEvent e) {
                   syncSelectionOnly = true;
                   updateSyncButtonIconAndText("24-selectionsync", UIUtil.stripMnemonic("$ui.SyncSelectionMenu"));
                   walletUI.syncCurrent(syncSelectionOnly, false);
               }
       });
       return mi;
    }

    /**
     * The podcast directory button switches the top UI to the "PODCASTS" tab instead of calling
     * the wallet UI. It has no disabled image, and selectionChange never changes its state.
     */
    private void createMoveElement(final ToolBar toolBar) {
        itemAddPodcast=new ToolItem(toolBar, SWT.PUSH);
        itemAddPodcast.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-poddir.png"));
        UIUtil.setHotImage(toolBar, itemAddPodcast, "24-poddir-hot.png");
        itemAddPodcast.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir"));
        itemAddPodcast.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                getTopUI().switchTab("PODCASTS", null);
            }
        });
       
        itemUp=new ToolItem(toolBar, SWT.PUSH);
        itemUp.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-up.png"));
        itemUp.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-up-disabled.png"));
        UIUtil.setHotImage(toolBar, itemUp, "24-up-hot.png");
        itemUp.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowUp"));
        itemUp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.upCurrent();
            }
        });
    
        itemDown=new ToolItem(toolBar, SWT.PUSH);
        itemDown.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-down.png"));
        itemDown.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-down-disabled.png"));
        UIUtil.setHotImage(toolBar, itemDown, "24-down-hot.png");
        itemDown.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowDown"));
        itemDown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.downCurrent();
            }
        });
    
        itemDelete=new ToolItem(toolBar, SWT.PUSH);
        itemDelete.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-delete.png"));
        itemDelete.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-delete-disabled.png"));
        UIUtil.setHotImage(toolBar, itemDelete, "24-delete-hot.png");
        // In pod-catcher-only mode the delete tooltip uses the podcast deletion message instead of
        // the flow one.
        if (SystemProperties.getInstance().isPodCatcherOnly()) {
            itemDelete.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
        } else {
            itemDelete.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowDelete"));
        }
        itemDelete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.deleteCurrent();
            }
        });
    }

    private void createEditElement(final ToolBar toolBar) {
        itemEdit=new ToolItem(toolBar, SWT.PUSH);
        itemEdit.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-properties.png"));
        itemEdit.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-properties-disabled.png"));
        UIUtil.setHotImage(toolBar, itemEdit, "24-properties-hot.png");
        itemEdit.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowEdit"));
        itemEdit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.editCurrent();
            }
        });
        // Schedule is built only outside pod-catcher-only mode, and filter only when filters are
        // supported, so either field may stay null.
        if (!SystemProperties.getInstance().isPodCatcherOnly()) {
            itemSchedule=new ToolItem(toolBar, SWT.PUSH);
            itemSchedule.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-schedule.png"));
            itemSchedule.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-schedule-disabled.png"));
            UIUtil.setHotImage(toolBar, itemSchedule, "24-schedule-hot.png");
            itemSchedule.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowSchedule"));
            itemSchedule.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    walletUI.scheduleCurrent();
                    }
            });
        }
        if (SystemProperties.getInstance().isFilterSupported()) {
            itemFilter=new ToolItem(toolBar, SWT.PUSH);
            itemFilter.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-filter.png"));
            itemFilter.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-filter-disabled.png"));
            UIUtil.setHotImage(toolBar, itemFilter, "24-filter-hot.png");
            itemFilter.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.FlowFilter"));
            itemFilter.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    walletUI.filterCurrent();
                    }
            });
        }
        itemHistory=new ToolItem(toolBar, SWT.PUSH);
        itemHistory.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-history.png"));
        itemHistory.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(),"24-history-disabled.png"));
        UIUtil.setHotImage(toolBar, itemHistory, "24-history-hot.png");
        itemHistory.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.HistoryMenu"));
        itemHistory.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                walletUI.editHistoryCurrent();
                }
        });
    }

    /**
     * nextItemPresent records whether the sync group was added, so a separator goes between it and
     * the later groups only when both exist. No separator is placed between the move and edit
     * groups. For example, with syncControls false the move group starts the bar with no
     * separator. Without the management toolbar feature, only the sync group can appear.
     */
    public void populateToolBar(final ToolBar toolBar) {
        boolean nextItemPresent = false;
        if (syncControls) {
            createProcessElement(toolBar);
            nextItemPresent = true;
        }
        if (SystemProperties.getInstance().hasFeatureWalletManagementToolbar()) {
            if (nextItemPresent) {
            addSeparator(toolBar);
            nextItemPresent = false;
            } 
            if (moveControls) {
                createMoveElement(toolBar);
                nextItemPresent=true;
            }
            
            if (editControls) {
                createEditElement(toolBar);
                nextItemPresent=true;
            }
        }
    }

    
    public void changeLanguage() {
        super.changeLanguage();
        getUIBar().layout();
    }
    
    /**
     * Only actions from this toolbar's own wallet tab update the wallet buttons. The common part
     * of the bar is updated for every action.
     */
    public void selectionChange(final AbstractActiveAction ativeAction) {
        if ( ativeAction instanceof WalletActiveAction && ativeAction.getSourceTab()==walletUI ) {
            selectionChange((WalletActiveAction)ativeAction);
        }
        selectionChangeCommonBar(ativeAction);
    }
    
    private void selectionChange(final WalletActiveAction activeAction) {
        if (itemRefresh!=null && !itemRefresh.isDisposed()) {
            // Refresh and sync each need their own enable flag, and both stay disabled while
            // either a refresh or a sync is running. Stop is the reverse: it is enabled only while
            // one of them runs.
            itemRefresh.setEnabled(activeAction.isRefreshEnabled() && !activeAction.isRefreshing() && !activeAction.isSyncing());
        }
        if (itemSync!=null && !itemSync.isDisposed()) {
            itemSync.setEnabled(activeAction.isSyncEnabled() && !activeAction.isSyncing() && !activeAction.isRefreshing());
            // When nothing is selected, the mode falls back to wallet sync, so the next plain
            // click on the drop-down syncs the whole wallet.
            selectedItems = activeAction.getSelectedItems() > 0;
            if ( !selectedItems) {
                syncSelectionOnly = false;
            }
        }
        // itemStopRefresh is built in the same method as refresh and sync, so a non-null refresh
        // or sync item means it exists too.
        if ( (itemRefresh != null || itemSync != null) && !itemStopRefresh.isDisposed()) {
            itemStopRefresh.setEnabled(activeAction.isRefreshing() || activeAction.isSyncing());
        }
        if (moveControls) {
            if (itemUp!=null && !itemUp.isDisposed()) {
                itemUp.setEnabled(activeAction.isUpEnabled());
            }
            if (itemDown!=null && !itemDown.isDisposed()) {
                itemDown.setEnabled(activeAction.isDownEnabled());
            }
            if (itemDelete!=null && !itemDelete.isDisposed()) {
                itemDelete.setEnabled(activeAction.isDeleteEnabled());
            }
        }  
        if (editControls) {
            if (itemEdit!=null && !itemEdit.isDisposed()) {
                itemEdit.setEnabled(activeAction.isEditEnabled());
            }
            if (itemSchedule!=null && !itemSchedule.isDisposed()) {
                // Schedule follows the edit flag, and history follows the filter flag.
                itemSchedule.setEnabled(activeAction.isEditEnabled());
            }
            if (itemFilter!=null && !itemFilter.isDisposed() && SystemProperties.getInstance().isFilterSupported()) {
                itemFilter.setEnabled(activeAction.isFilterEnabled());
            }
            if (itemHistory!=null && !itemHistory.isDisposed()) {
                itemHistory.setEnabled(activeAction.isFilterEnabled());
            }
            
        }
    }

    /**
     * The control setters take effect only if called before populateToolBar. moveControls and
     * editControls also keep gating the updates in selectionChange.
     */
    public void setMoveControls(final boolean moveControls) {
        this.moveControls=moveControls;
    }

    public void setSyncControls(final boolean syncControls) {
        this.syncControls=syncControls;
    }

    public void setEditControls(final boolean editControls) {
        this.editControls=editControls;
    }
}
