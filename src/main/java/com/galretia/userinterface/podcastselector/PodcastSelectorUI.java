package com.galretia.userinterface.podcastselector;

import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The podcasts tab: it browses the podcast directory in a
 * {@link PodcastSelector} and adds the selected podcasts to the wallet, by
 * the "add to wallet" action, a double click or a drag to the wallet.
 */
public final class PodcastSelectorUI extends MainPane {

	// Side tab visibility setting
	private static final String PODCASTSSIDEVISIBLE = "PODCASTSSIDEVISIBLE";

	private PodcastSelector podcastSelector;
	private PodcastSelectorActiveAction podcastAction;

	/**
	 * Constructor
	 */
	public PodcastSelectorUI() {
	}

	/**
	 * Constructor
	 * 
	 * @param topUI the top ui
	 * @param parent the parent container of the pane
	 */
	public PodcastSelectorUI(MainEditorUI topUI, Composite parent) {
		super(topUI, parent);
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeaturePodcastsTab();
	}

	// ------------------------ GUI ------------------------

	@Override
	public void initObjects() {
		if (podcastAction == null) {
			podcastAction = new PodcastSelectorActiveAction(this);
			setActiveAction(podcastAction);
		}
	}

	@Override
	public void mainInterface(boolean showToolbar) {
		getParent().setLayout(new FormLayout());

		if (showToolbar) {
			addToolbarUI(newToolbarUI());
		}

		podcastSelector = new PodcastSelector(getParent(), getTopUI().getWalletEditor() != null);
		podcastSelector.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				launchAddPodcastsToWallet();
			}
		});
		podcastSelector.addFocusListener(getFocusListenerHelper());

		layoutPane();
	}

	@Override
	public AbstractToolBarUI newToolbarUI() {
		return new PodcastSelectorToolBarUI(getTopUI(), this);
	}

	/**
	 * @return the selector of the pane, which browses the podcast directory
	 */
	public PodcastSelector getPodcastSelector() {
		return podcastSelector;
	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		// The podcast items are in the menu part of the wallet
		return null;
	}

	@Override
	public void changeLanguage() {
		if (podcastSelector != null) {
			podcastSelector.changeLanguage();
		}
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void close() {
		if (PodcastDirectory.getInstance().isChanged()) {
			PodcastDirectory.getInstance().save();
		}
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// The podcast selector has no parameter
	}

	@Override
	public void onTabSwitch() {
		selectionChange();
	}

	@Override
	public Composite getPaneContent() {
		if (podcastSelector == null) {
			return null;
		}
		return podcastSelector.getControl();
	}

	@Override
	protected void fillSideTab() {
		// The podcast selector adds no item to the side tab
	}

	@Override
	public boolean isSideTabVisible() {
		return ApplicationProperties.getInstance().getBooleanValue(true, PODCASTSSIDEVISIBLE);
	}

	@Override
	public void setSideTabVisible(boolean sideTabVisible) {
		ApplicationProperties.getInstance().setValue(PODCASTSSIDEVISIBLE, String.valueOf(sideTabVisible));
	}

	// ------------------------ Wallet ------------------------

	/**
	 * Add the selected podcasts to the wallet
	 */
	public void launchAddPodcastsToWallet() {
		WalletEditorUI walletEditor = getTopUI().getWalletEditor();
		PodcastReference[] podcasts = podcastSelector.getSelection();
		if (walletEditor != null && podcasts.length > 0) {
			walletEditor.addPodcasts(podcasts);
		}
	}

	// ------------------------ Delegates of the main menu or toolbar action ------------------------

	@Override
	public void selectionChange() {
		if (podcastSelector == null) {
			return;
		}
		int selected = podcastSelector.getSelection().length;
		podcastAction.setAddToWalletEnabled(selected > 0 && getTopUI().getWalletEditor() != null);
		podcastAction.setDeleteEnabled(selected > 0);
		getTopUI().selectionChange(podcastAction);
	}

	@Override
	public void selectAll() {
		podcastSelector.selectAll();
	}

	@Override
	public void deleteCurrent() {
		podcastSelector.removeSelection();
		selectionChange();
	}

	@Override
	public void refreshCurrent() {
		PodcastDirectory.getInstance().reload();
		podcastSelector.refresh();
		selectionChange();
	}

	@Override
	public void search() {
		// No search in the directory: the action stays disabled
	}

	@Override
	public void renameCurrent() {
		// The podcasts are not renamed: the action stays disabled
	}

	@Override
	public void copyCurrent() {
		// The podcasts go to the wallet by drag and drop: the action stays
		// disabled
	}

	@Override
	public void pasteClipboard() {
		// The podcasts go to the wallet by drag and drop: the action stays
		// disabled
	}

	@Override
	public void playerPlay() {
		// The directory has nothing to play: the tool bar has no player
	}

	@Override
	public void playerPause() {
		// The directory has nothing to play: the tool bar has no player
	}

	@Override
	public void playerStop() {
		// The directory has nothing to play: the tool bar has no player
	}

	@Override
	public void changeDevice(String device) {
		// The directory does not depend on the device
	}

	@Override
	public void changeDisk() {
		// The directory does not depend on the device
	}

	@Override
	public String getWalletId() {
		return null;
	}

	// ------------------------ Tool bar ------------------------

	/**
	 * Tool bar of the podcast selector: add to the wallet, add a podcast to
	 * the directory, remove podcasts from it
	 */
	private static final class PodcastSelectorToolBarUI extends AbstractToolBarUI {
		private PodcastSelectorUI podcastSelectorUI;
		private ToolItem itemAddToWallet;
		private ToolItem itemDelete;

		PodcastSelectorToolBarUI(MainEditorUI topUI, PodcastSelectorUI podcastSelectorUI) {
			super(topUI, podcastSelectorUI);
			this.podcastSelectorUI = podcastSelectorUI;
			setPlayerControls(false);
			setDeviceSelelectorControls(true);
		}

		@Override
		public void populateToolBar(ToolBar toolBar) {
			itemAddToWallet = new ToolItem(toolBar, SWT.PUSH);
			itemAddToWallet.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-addtowallet.png"));
			UIUtil.setHotImage(toolBar, itemAddToWallet, "24-addtowallet-hot.png");
			itemAddToWallet.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.AddToWallet"));
			itemAddToWallet.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getTopUI().switchTab("WALLET", null);
					podcastSelectorUI.launchAddPodcastsToWallet();
				}
			});

			ToolItem itemAdd = new ToolItem(toolBar, SWT.PUSH);
			itemAdd.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-addpodcast.png"));
			UIUtil.setHotImage(toolBar, itemAdd, "24-addpodcast-hot.png");
			itemAdd.setToolTipText(UIUtil.stripMnemonic("$ui.AddPodcastMenu"));
			itemAdd.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					podcastSelectorUI.getPodcastSelector().openAddDialog("");
				}
			});

			itemDelete = new ToolItem(toolBar, SWT.PUSH);
			itemDelete.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-delete.png"));
			itemDelete.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-delete-disabled.png"));
			UIUtil.setHotImage(toolBar, itemDelete, "24-delete-hot.png");
			itemDelete.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
			itemDelete.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					podcastSelectorUI.deleteCurrent();
				}
			});
		}

		@Override
		public void selectionChange(AbstractActiveAction action) {
			if (action instanceof PodcastSelectorActiveAction && action.getSourceTab() == podcastSelectorUI) {
				if (itemAddToWallet != null && !itemAddToWallet.isDisposed()) {
					itemAddToWallet.setEnabled(((PodcastSelectorActiveAction) action).isAddToWalletEnabled());
				}
				if (itemDelete != null && !itemDelete.isDisposed()) {
					itemDelete.setEnabled(action.isDeleteEnabled());
				}
			}
			selectionChangeCommonBar(action);
		}
	}
}
