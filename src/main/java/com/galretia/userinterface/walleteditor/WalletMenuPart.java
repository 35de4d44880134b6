/*
 * Builds the cascading top-level menu for the wallet editor and keeps its items' enabled state in
 * step with selection events. populateMenuPart hands off to createFlowMenu, which picks the
 * cascade title and item set from the podcatcher-only flag and calls addSpecificPodcastMenuItems
 * in that mode. Item handlers act on the wallet UI or on the podcast selector editor, usually
 * switching the main editor to the wallet or podcasts tab. Later, selectionChange enables or
 * disables the created items from WalletActiveAction and PodcastSelectorActiveAction events.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.podcastselector.PodcastSelectionDialog;
import com.galretia.userinterface.podcastselector.PodcastSelectorActiveAction;
import com.galretia.userinterface.podcastselector.PodcastSelectorUI;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class WalletMenuPart implements IMainMenuPart {

	protected static final String PODCASTFLOWID = "1" ; //$NON-NLS-1$

	private IWalletUI walletUI;
	private MainEditorUI mainUI;

	/**
	 * Items are kept as fields so selectionChange can toggle them; which ones exist depends on
	 * podcatcher-only mode, and any item not created stays null, which is why selectionChange
	 * checks each for null before use.
	 */
	private MenuItem itemAddToWallet;
	private MenuItem itemAddPodcast;
	private MenuItem itemImportOPML;
	private MenuItem itemSyncWallet;
	private MenuItem itemSyncSelection;
	private MenuItem itemRefresh;
	private MenuItem itemStopRefresh;
	private MenuItem itemProperties;
	private MenuItem itemSchedule;
	private MenuItem itemFilter;
	private MenuItem itemHistory;

	private MenuItem itemWalletSchedule;
	private MenuItem itemPodCastDir;

	/**
	 * The IWalletUI passed in must also be a MainPane, or the cast throws ClassCastException; its
	 * top UI is the main editor used for all tab switching and editor lookups.
	 */
	public WalletMenuPart(final IWalletUI walletUI) {
		this.walletUI = walletUI;
		mainUI = ((MainPane) this.walletUI).getTopUI();
	}

	public void populateMenuPart(final Menu menu) {
		createFlowMenu(menu);
	}

	private void addSpecificPodcastMenuItems(final Menu menuFlow) {

		itemAddToWallet = new MenuItem(menuFlow, SWT.PUSH);
		itemAddToWallet.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddToWallet")); //$NON-NLS-1$
		itemAddToWallet
				.setImage(UIUtil.getIcon(menuFlow.getDisplay(), "16-addtowallet.png")); //$NON-NLS-1$
		itemAddToWallet.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Acts only when the podcast selector is the current editor; its reference is
				// taken before switching to the wallet tab, so the launch still targets the
				// selector after the current editor changes.
				if (mainUI.getCurrentEditor() instanceof PodcastSelectorUI) {
					PodcastSelectorUI podcastSelectorUi = (PodcastSelectorUI) mainUI.getCurrentEditor();
					switchToWalletTab();
					podcastSelectorUi.launchAddPodcastsToWallet();
				}
			}
		});

		new MenuItem(menuFlow, SWT.SEPARATOR);

		// Dir.
		itemPodCastDir = new MenuItem(menuFlow, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemPodCastDir, "$ui.PodcastDir", UIConstant.ACCEL_PODDIR);
		itemPodCastDir
				.setImage(UIUtil.getIcon(menuFlow.getDisplay(), "16-poddir.png")); //$NON-NLS-1$
		itemPodCastDir.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Tabbed interfaces first try the PODCASTS tab; when switchTab returns false, or
				// the interface is not tabbed, a PodcastSelectionDialog in manager mode over all
				// repositories opens instead.
				boolean openDialog = false;
				if ( mainUI.isTabbedInterface() ) {
					if ( ! mainUI.switchTab("PODCASTS", null) )
						openDialog = true;
				} else {
					openDialog = true;
				}
				if ( openDialog ) {
					PodcastSelectionDialog dlg = new PodcastSelectionDialog(menuFlow.getShell(), mainUI.getAllRepo());
					dlg.setManagerMode(true);
					dlg.open();
				}
			}
		});

		// Add.
		itemAddPodcast = new MenuItem(menuFlow, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemAddPodcast, "$ui.AddPodcastMenu", UIConstant.ACCEL_ADDPOD);
		itemAddPodcast
				.setImage(UIUtil.getIcon(menuFlow.getDisplay(), "16-addpodcast.png")); //$NON-NLS-1$
		itemAddPodcast.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Switches to the wallet tab unless the wallet pane or the podcast selector is
				// already current, then opens the add dialog with an empty string on the editor
				// registered as PODCASTS, whichever tab is showing; the cast requires that id to
				// map to a PodcastSelectorUI.
				if ( mainUI.getCurrentEditor() != ((MainPane)walletUI) && !(mainUI.getCurrentEditor() instanceof PodcastSelectorUI))
					mainUI.switchTab("WALLET", null);
				((PodcastSelectorUI)mainUI.getEditorFromId("PODCASTS")).getPodcastSelector().openAddDialog("");
			}
		});

		// Import OPML.
		itemImportOPML = new MenuItem(menuFlow, SWT.PUSH);
		itemImportOPML.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton")); //$NON-NLS-1$
		itemImportOPML.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// The switch happens first and the current editor is checked afterwards, so if
				// switching does not make the podcast selector current, the OPML prompt is not
				// shown.
				mainUI.switchTab("PODCASTS", null);
				if (mainUI.getCurrentEditor() instanceof PodcastSelectorUI) {
					PodcastSelectorUI podcastSelectorUi = (PodcastSelectorUI) mainUI.getCurrentEditor();
					podcastSelectorUi.getPodcastSelector().promptImportOPML();
				}
			}
		});

	}

	private void createFlowMenu(final Menu menu) {
		final MenuItem item = new MenuItem(menu, SWT.CASCADE);
		final Menu menuFlow = new Menu(item);

		// In podcatcher-only mode the cascade is titled with the podcast label and gets the
		// podcast items plus a separator before the shared items; otherwise it gets the flow
		// label.
		if(SystemProperties.getInstance().isPodCatcherOnly()) {
			item.setText(LocaleMessageManager.getInstance().getMessage("$ui.Podcast")); //$NON-NLS-1$
			addSpecificPodcastMenuItems(menuFlow);
			new MenuItem(menuFlow, SWT.SEPARATOR);
		} else {
			item.setText(LocaleMessageManager.getInstance().getMessage("$ui.Flow")); //$NON-NLS-1$
		}

		// Refresh exists only outside podcatcher-only mode, so itemRefresh stays null there.
		if(!(SystemProperties.getInstance().isPodCatcherOnly())) {
			itemRefresh = new MenuItem(menuFlow, SWT.PUSH);
			itemRefresh.setText(LocaleMessageManager.getInstance().getMessage("$ui.RefreshMenu")); //$NON-NLS-1$
			itemRefresh
					.setImage(UIUtil.getIcon(menu.getDisplay(), "16-refresh.png")); //$NON-NLS-1$
			itemRefresh.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent event) {
					walletUI.refreshCurrent(true);
					switchToWalletTab();
				}
			});
		}

		itemSyncWallet = new MenuItem(menuFlow, SWT.PUSH);
		itemSyncWallet.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncWalletMenu"));
		itemSyncWallet
				.setImage(UIUtil.getIcon(menu.getDisplay(), "16-walletsync.png")); //$NON-NLS-1$
		itemSyncWallet.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// The two sync items differ only in syncCurrent's first argument: false here for
				// the wallet item, true for the selection item.
				walletUI.syncCurrent(false, false);
				switchToWalletTab();
			}
		});


		itemSyncSelection = new MenuItem(menuFlow, SWT.PUSH);
		itemSyncSelection.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncSelectionMenu")); 
		itemSyncSelection.setImage(UIUtil
				.getIcon(menu.getDisplay(), "16-selectionsync.png")); //$NON-NLS-1$
		itemSyncSelection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				walletUI.syncCurrent(true, false);
				switchToWalletTab();
			}
		});

		// Stop is created in both modes; its handler calls stopAll on the wallet UI and then shows
		// the wallet tab.
		itemStopRefresh = new MenuItem(menuFlow, SWT.PUSH);
		itemStopRefresh.setText(LocaleMessageManager.getInstance().getMessage("$ui.StopRefresh"));
		itemStopRefresh.setImage(UIUtil
				.getIcon(menu.getDisplay(), "16-stop-refresh.png")); //$NON-NLS-1$
		itemStopRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				walletUI.stopAll();
				switchToWalletTab();
			}
		});

		if(SystemProperties.getInstance().isPodCatcherOnly()) {
			itemWalletSchedule = new MenuItem(menuFlow, SWT.PUSH);
			itemWalletSchedule.setText(LocaleMessageManager.getInstance().getMessage("$ui.ScheduleMenu"));
			itemWalletSchedule.setImage(UIUtil.getIcon(
					menu.getDisplay(), "16-schedule.png")); //$NON-NLS-1$
			itemWalletSchedule.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent event) {
					// Unlike refresh, sync and stop, which act first and switch afterwards,
					// scheduling switches to the wallet tab before calling scheduleWallet.
					switchToWalletTab();
					walletUI.scheduleWallet();
				}
			});
		}

		// The submenu is attached only after all items have been added to it.
		item.setMenu(menuFlow);
	}

	private void switchToWalletTab() {
		mainUI.switchTab("WALLET", null);
	}

	public void selectionChange(final AbstractActiveAction event) {
		// Wallet items change only for WalletActiveAction events whose source tab is this wallet
		// UI; events from any other tab leave them as they were.
		if ((event instanceof WalletActiveAction)
				&& (event.getSourceTab() == walletUI)) {
			WalletActiveAction walletAction = (WalletActiveAction) event;

			if (itemRefresh != null && !itemRefresh.isDisposed()) {
				// Refresh and both syncs exclude each other: each needs its feature enabled and
				// neither a refresh nor a sync running. For example, with refreshing true and sync
				// enabled, both sync items are disabled while stop is enabled.
				itemRefresh.setEnabled(walletAction.isRefreshEnabled()
						&& !walletAction.isRefreshing()
						&& !walletAction.isSyncing());
			}
			if (itemSyncWallet != null && !itemSyncWallet.isDisposed()) {
				itemSyncWallet.setEnabled(walletAction.isSyncEnabled()
						&& !walletAction.isSyncing()
						&& !walletAction.isRefreshing());
			}
			if (itemSyncSelection != null && !itemSyncSelection.isDisposed()) {
				// Selection sync also needs at least one selected item, so a selection count of 0
				// disables it even when sync is enabled.
				itemSyncSelection.setEnabled(walletAction.isSyncEnabled()
						&& walletAction.getSelectedItems() > 0
						&& !walletAction.isSyncing()
						&& !walletAction.isRefreshing());
			}
			if (itemStopRefresh != null && !itemStopRefresh.isDisposed()) {
				// Stop is enabled whenever a refresh or a sync is running, and disabled when
				// neither is.
				itemStopRefresh.setEnabled(walletAction.isRefreshing()
						|| walletAction.isSyncing());
			}
			if (itemProperties != null && !itemProperties.isDisposed()) {
				itemProperties.setEnabled(walletAction.isEditEnabled());
			}
			if (itemSchedule != null && !itemSchedule.isDisposed()) {
				itemSchedule.setEnabled(walletAction.isEditEnabled());
			}
			// The filter item is touched only when filtering is supported; otherwise its enabled
			// state is not changed here.
			if (SystemProperties.getInstance().isFilterSupported() && itemFilter != null && !itemFilter.isDisposed()) {
				itemFilter.setEnabled(walletAction.isFilterEnabled());
			}
			if (itemHistory != null && !itemHistory.isDisposed()) {
				itemHistory.setEnabled(walletAction.isFilterEnabled());
			}
		}
		// Add-to-wallet is re-evaluated for every event, not only wallet events: only a
		// PodcastSelectorActiveAction reporting it as enabled turns it on, and any other event
		// type disables it.
		if (itemAddToWallet != null && !itemAddToWallet.isDisposed()) {
			if (event instanceof PodcastSelectorActiveAction) {
				PodcastSelectorActiveAction podcastSelectorAction = (PodcastSelectorActiveAction) event;
				itemAddToWallet.setEnabled(podcastSelectorAction
						.isAddToWalletEnabled());
			} else {
				itemAddToWallet.setEnabled(false);
			}
		}

	}
}
