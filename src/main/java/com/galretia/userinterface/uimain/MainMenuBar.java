/*
 * Builds the main window's menus (File, Edit, View, contributed parts, Tools, Help) and keeps
 * references to the items whose enablement or labels follow the UI state. createMenuBar reads the
 * skin's menu bar style and either installs the menu as the shell's bar or as its pop-up menu; in
 * pop-up mode a display-wide key filter handles the accelerators. populateMenuBar fills one menu
 * in a fixed order. changeLanguage disposes the top-level items and refills the same menu, so the
 * item fields are reassigned on each rebuild. selectionChange pushes the active action's
 * enablement into the items, into boolean copies read by the key filter, and into every registered
 * part.
 */
package com.galretia.userinterface.uimain;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.userinterface.captureaudio.CaptureAudioDialog;
import com.galretia.userinterface.cdrip.CdRipDialog;
import com.galretia.userinterface.dialogs.AboutDialog;
import com.galretia.userinterface.dialogs.OptionsDialog;
import com.galretia.userinterface.dialogs.PasswordManagerDialog;
import com.galretia.userinterface.interfaces.IUpdateManager;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.util.GalreTiaMenuBar;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Make the menu item for the main window.
 * Hold reference on items for state updates.
 */
public final class MainMenuBar implements GalreTiaMenuBar {
	/** Menu items that are refresh. */
	private MenuItem itemUndo, itemRedo;

	/** Menu items that are selection dependent. */
	private MenuItem itemCopy, itemPaste, itemRename, itemRefresh, itemDelete, itemSelectAll, itemSearch, 
	itemCdRip, itemAudioRecorder, itemToolBar;

	/**
	 * Extra menu contributors; each adds its own top-level entries between View and Tools during
	 * populateMenuBar and also receives every selectionChange. A part added after createMenuBar
	 * only shows up at the next rebuild through changeLanguage.
	 */
	private Vector<IMainMenuPart> parts = new Vector<IMainMenuPart>();

	/** Reference on the main UI. */
	private MainEditorUI parentUI;

	/** Flag to enable some menu items. */
	private boolean hasMultiWalletEditor = true, hasDevicePanelEditor = false;

	/**
	 * Flag for an instant skin switch.
	 */
	private boolean bInstantSwitchSkin = false;

	/** Locale enablement state*. */
	private boolean copyEnabled = false, pasteEnabled = false, deleteEnabled = false, renameEnabled = false,
	refreshEnabled = false, selectAllEnabled = false, searchEnabled = false;

	/***
	 * Constructor.
	 * @param parent Parent UI.
	 */
	public MainMenuBar(MainEditorUI parent) {
		// Only stores the parent; no widget exists until createMenuBar, which needs the parent's
		// shell.
		this.parentUI = parent;
		
	}

	/**
	 * Create the menu bar.
	 * @return the main menu bar.
	 */
	public Menu createMenuBar() {
		// Computed on each createMenuBar call and reused by later rebuilds through changeLanguage;
		// the wallet items in File need a wallet editor and a product that is neither
		// pod-catcher-only nor media-catcher-only.
		hasMultiWalletEditor = parentUI.getWalletEditor() != null &&
			!SystemProperties.getInstance().isPodCatcherOnly() && !SystemProperties.getInstance().isMediaCatcherOnly();

		// Style passed to the Menu constructor when the skin's menu bar style is not 1; it is
		// replaced by SWT.POP_UP otherwise.
		int underStylePosition = 262146;
		int skinStyle = UIRepository.getInstance().getSkin().getMenuBarStyle();
		// Style 1 means the menu becomes the shell's pop-up menu instead of its menu bar.
		boolean underShellMenu = UIRepository.getInstance().getSkin()
			.getMenuBarStyle() == 1;

		// In pop-up mode the accelerator texts on the items are not handled by a bar, so the key
		// filter installed here replays them while the main shell has focus.
		if (underShellMenu) {
			underStylePosition = SWT.POP_UP;
			// Initialize the keyboard filter
			initKBFilter();
		}

		// The menu is created on the main shell in both modes; only the attach call below differs.
		Menu mBar = new Menu(parentUI.getShell(), underStylePosition);

		populateMenuBar(mBar);

		// setMenuBar for the bar style and setMenu for the pop-up style; changeLanguage looks in
		// the same two places, bar first.
		if (!underShellMenu) {
			parentUI.getShell().setMenuBar(mBar);
		} else {
			parentUI.getShell().setMenu(mBar);
		}

		return mBar;
	}

	/**
	 * A null part is ignored; duplicates are not filtered, so a part added twice populates its
	 * entries twice.
	 */
	public void addMainMenuPart(IMainMenuPart part) {
		if (part != null) {
			parts.add(part);
		}
	}

	/**
	 * Show latest chosen language on the specified Menu.
	 */
	private void populateMenuBar(Menu mBar) {
		// The call order here is the visible order of the top-level entries, and each create
		// method may skip its entry (File on Mac without the wallet editor, Edit without any
		// editor).
		if (mBar != null) {
			createFileMenu(mBar);
			createEditMenu(mBar);
			
			// When the skin hides View, itemRefresh and itemToolBar are not recreated, so
			// selectionChange finds them null or disposed and skips them.
			if (!UIRepository.getInstance().getSkin().getMenuBarHideViewItem()) {			
				createViewMenu(mBar);
			}
			
			for (IMainMenuPart part : parts) {
				part.populateMenuPart(mBar);			
			}
			
			createToolsMenu(mBar);
			createHelpMenu(mBar);
		}
	}

	/**
	 * Update the language for all menu items.
	 */
	public void changeLanguage() {
		// Bar first, then pop-up menu, matching the two attach modes of createMenuBar; if neither
		// is set nothing happens.
		Menu menuBar = parentUI.getShell().getMenuBar() != null ? parentUI.getShell().getMenuBar() : parentUI.getShell().getMenu();
		if (menuBar != null) {
			MenuItem[] items = menuBar.getItems();
			for (int i = 0; i < items.length; i++) {
				// After this loop the item fields may still point to widgets of the old menu until
				// the refill replaces them, which is why the update methods test isDisposed.
				items[i].dispose();
			}
			// Refilling the same Menu object keeps its attachment to the shell; every text is
			// looked up again from LocaleMessageManager in the current language.
			populateMenuBar(menuBar);
		}
	}

	/**
	 * Create the File selection.
	 * @param mBar the menu bar.
	 */
	private void createFileMenu(final Menu mBar) {
		
		// On Mac with no wallet editor the File entry is not created at all; the Exit item below
		// is never added on Mac either.
		if (!hasMultiWalletEditor && SystemProperties.isMac()) {
			return;
		}

		MenuItem fileMenu = new MenuItem(mBar, SWT.CASCADE);
		fileMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.File"));
		Menu menu = new Menu(fileMenu);

		if (hasMultiWalletEditor) {			
			MenuItem iNew = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(iNew, "$ui.New",  UIConstant.ACCEL_NEW);
			iNew.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-new-wallet.png"));
			iNew.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {					
					// Each wallet command brings the WALLET tab forward before calling the wallet
					// editor; getWalletEditor is non-null here because hasMultiWalletEditor tested
					// it when the menu was built.
					parentUI.switchTab("WALLET", null);
					parentUI.getWalletEditor().newWallet();
				}
			});

			MenuItem iOpen = new MenuItem(menu, SWT.PUSH);		
			UIUtil.setMenuItemTextAccel(iOpen, "$ui.Open",  UIConstant.ACCEL_OPEN);
			iOpen.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-open.png"));
			iOpen.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.switchTab("WALLET", null);
					parentUI.getWalletEditor().openAnotherWallet();
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem iSave = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(iSave, "$ui.Save", UIConstant.ACCEL_SAVE);
			iSave.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-save.png"));
			iSave.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.switchTab("WALLET", null);
					parentUI.getWalletEditor().saveCurrent();
				}
			});

			MenuItem iSaveAs = new MenuItem(menu, SWT.PUSH);
			iSaveAs.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveAs"));
			iSaveAs.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-saveas.png"));
			iSaveAs.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.switchTab("WALLET", null);
					parentUI.getWalletEditor().saveAs();
				}
			});

			// No Exit item follows on Mac, so no separator there
			if(!SystemProperties.isMac()) {
				new MenuItem(menu, SWT.SEPARATOR);
			}			
		}

		if (hasDevicePanelEditor) {
			// Add file and folder
			MenuItem iAddFile = new MenuItem(menu, SWT.PUSH);
			iAddFile.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFile"));
			iAddFile.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-open.png"));
			iAddFile.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem iAddFolder = new MenuItem(menu, SWT
				.PUSH);
			iAddFolder.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFolder"));
			iAddFolder.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-mediafolders.png"));
			iAddFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
				}
			});
		}

		if(!SystemProperties.isMac()) {
			MenuItem iExit = new MenuItem(menu, SWT.PUSH);
			iExit.setText(LocaleMessageManager.getInstance().getMessage("$ui.Exit"));
			iExit.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-quit.png"));
			iExit.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The stop request is recorded in ApplicationProperties before the main shell,
					// reached through the menu, is closed.
					ApplicationProperties.getInstance().askStop();
					mBar.getShell().close();
				}
			});
		}

		// Attaches the drop-down to its cascade entry; without it the File entry would open
		// nothing.
		fileMenu.setMenu(menu);
	}

	/**
	 * Create the Edit selection. The items are activated depending of the state.
	 * @param mBar the menu bar.
	 */
	private void createEditMenu(Menu mBar) {

		// Edit appears when at least one editor kind exists; undo and redo need the wallet editor,
		// while copy through search are always added and routed to the current editor.
		boolean hasWalletEditor = (parentUI.getWalletEditor() != null);
		boolean hasImageEditor = SystemProperties.getInstance().hasFeatureImageTab();
		boolean hasMultimediaEditor = SystemProperties.getInstance().hasFeatureMediaTab();

		if (!hasWalletEditor && !hasImageEditor && !hasMultimediaEditor) {
			return;
		}

		MenuItem editMenu = new MenuItem(mBar, SWT.CASCADE);
		editMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.Edit"));
		Menu menu = new Menu(editMenu);

		if (hasWalletEditor) {
			// itemUndo and itemRedo stay null when there is no wallet editor; updateUndoRedoState
			// checks for null before touching them.
			itemUndo = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(itemUndo, "$ui.Undo", UIConstant.ACCEL_UNDO);
			itemUndo.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-undo.png"));
			itemUndo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.undo();
				}
			});
			itemRedo = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(itemRedo, "$ui.Redo", UIConstant.ACCEL_REDO);
			itemRedo.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-redo.png"));
			itemRedo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.redo();
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);
		}

		// A new SWT item starts enabled, so these stay enabled until the first selectionChange
		// sets each one from the active action.
		itemCopy = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemCopy, "$ui.Copy", UIConstant.ACCEL_COPY);
		itemCopy.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-copy.png"));
		itemCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.getCurrentEditor().copyCurrent();
			}
		});

		itemPaste = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemPaste, "$ui.Paste", UIConstant.ACCEL_PASTE);
		itemPaste.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-paste.png"));
		itemPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.getCurrentEditor().pasteClipboard();
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		itemRename = new MenuItem(menu, SWT.PUSH);
		// Rename uses SWT.F2 directly rather than a UIConstant accelerator, and the key filter
		// matches the same key; it has no icon.
		UIUtil.setMenuItemTextAccel(itemRename, "$ui.RenameButton", SWT.F2);
		itemRename.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.getCurrentEditor().renameCurrent();
			}
		});

		itemDelete = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemDelete, "$ui.Delete", UIConstant.ACCEL_DEL);
		itemDelete.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-delete.png"));
		itemDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.getCurrentEditor().deleteCurrent();
			}
		});

		itemSelectAll = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemSelectAll, "$ui.SelectAll", UIConstant.ACCEL_SELECTALL);
		itemSelectAll.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-selectall.png"));
		itemSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Select all goes through the main UI, not the current editor.
				parentUI.selectAll();
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		itemSearch = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemSearch, "$ui.SearchMenu", UIConstant.ACCEL_SEARCH);
		itemSearch.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-search.png"));
		itemSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.search();
			}
		});

		editMenu.setMenu(menu);
	}

	/**
	 * Create the view selection.
	 * @param mBar the menu bar.
	 */
	private void createViewMenu(final Menu mBar) {
		MenuItem viewMenu = new MenuItem(mBar, SWT.CASCADE);
		viewMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.View"));
		Menu menu = new Menu(viewMenu);

		// Counts the entries placed above the first separator: the toolbar toggle, the flow pane
		// toggle, the skins submenu and each skin radio item.
		int nShowCount = 0;

		// Reset on every build; the listeners read this field at click time, so after a rebuild
		// they always see the newest toolbar item or null.
		itemToolBar = null;

		// The toolbar toggle is offered only when the skin gives the toolbar a position other than
		// None.
		boolean bShowToolBar = UIRepository.getInstance().getSkin().getToolbarPosition() != PositionType.PositionID.None;

		if (bShowToolBar) {
			nShowCount++;
			itemToolBar = new MenuItem(menu, SWT.CHECK);
			// The initial check state is read from the SHOWTOOLBAR property.
			boolean bDefaultToolBar = ApplicationProperties.getInstance().getBooleanValue(true,
																						  "SHOWTOOLBAR");
			itemToolBar.setSelection(bDefaultToolBar);
			itemToolBar.setText(LocaleMessageManager.getInstance().getMessage("$ui.ToolBar"));
		}

		// A final copy is needed because the anonymous listeners can only capture final locals,
		// and itemFlowPane is assigned conditionally so it cannot be final itself.
		final MenuItem fitemFlowPane;
		MenuItem itemFlowPane = null;
		// The flow pane toggle needs both the favorite pane feature and a pane that reports itself
		// hideable.
		if (SystemProperties.getInstance().hasFeatureFavPaneTab() && parentUI.getFavoritePaneUI().isHideable()) {
			nShowCount++;
			itemFlowPane = new MenuItem(menu, SWT.CHECK);
			itemFlowPane.setSelection(ApplicationProperties.getInstance().getBooleanValue(true,
																							 "SHOWFLOWPANE"));

			// Same toggle, different label for a pod-catcher-only product.
			if (SystemProperties.getInstance().isPodCatcherOnly()) {
				itemFlowPane.setText(LocaleMessageManager.getInstance().getMessage("$ui.PodcastPane"));
			} else {
				itemFlowPane.setText(LocaleMessageManager.getInstance().getMessage("$ui.FlowPane"));
			}
		}
		fitemFlowPane = itemFlowPane;
		if (itemToolBar != null) {
			itemToolBar.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean bShowFlowPane = false;
					if (fitemFlowPane != null) {
						bShowFlowPane = fitemFlowPane.getSelection();
					}

					// Both toggles pass the full pair of states, so changing one keeps the other
					// as currently checked; a missing item counts as unchecked. Example: toolbar
					// unchecked and no flow pane item gives arrangeLayout(false, false).
					parentUI.arrangeLayout(itemToolBar.getSelection(), bShowFlowPane);
				}
			});
		}

		if (fitemFlowPane != null) {
			fitemFlowPane.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// itemToolBar is the field, read when the click happens, not the value at
					// build time.
					parentUI.arrangeLayout(itemToolBar == null ? false : itemToolBar.getSelection(), fitemFlowPane.getSelection());
				}
			});
		}

		// Skins sub menu, only when there is a choice
		if (UIRepository.getInstance().getSkins().size() > 1) {
			nShowCount++;
			MenuItem skinMenuItem = new MenuItem(menu, SWT.CASCADE);
			skinMenuItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Skins"));
			Menu skinMenu = new Menu(menu);
			skinMenuItem.setMenu(skinMenu);

			// Raw Hashtable keyed by skin id; its key order is not sorted, so the radio items
			// follow the table's iteration order.
			final Hashtable skins = UIRepository.getInstance().getSkins();

			for (String skinId : (Set<String>) skins.keySet()) {
				nShowCount++;
				MenuItem skinMenuItem2 = new MenuItem(skinMenu, SWT.RADIO);
				// Pre-selects the radio item of the skin active when the menu is built.
				if (skinId.compareTo(UIRepository.getInstance().getSkin().getId()) == 0) {
					skinMenuItem2.setSelection(true);
				}
				Skin skin = (Skin) skins.get(skinId);
				skinMenuItem2.setText(LocaleMessageManager.getInstance().getMessage(skin.getName()));
				// The skin id is stored on the widget so that the listener, shared in shape across
				// items, reads which skin was picked.
				skinMenuItem2.setData("ID", skin.getId());
				skinMenuItem2.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						final String sId = (String) e.widget.getData("ID");
						// SWT radio items also send a selection event to the item being unchecked,
						// which holds the current skin's id; that event and re-picking the current
						// skin both return here without saving.
						if (UIRepository.getInstance().getSkin().getId().compareTo(sId) == 0) {
							return;
						} else {
							// The choice is saved to SKINID at once; it applies now only when
							// bInstantSwitchSkin is set, otherwise a dialog announces it for the
							// next restart.
							ApplicationProperties.getInstance().setValue("SKINID", sId);
							ApplicationProperties.getInstance().save();
							if (bInstantSwitchSkin) {
								// Instant path: set the skin, reskin the window, refresh tab texts
								// and the device tab title, then lay out again with the current
								// toggle states.
								UIRepository.getInstance().setSkin(sId);
								parentUI.reSkin();
								boolean bShowToolBar = false;
								if (itemToolBar != null) {
									bShowToolBar = itemToolBar.getSelection();
								}
								boolean bShowFlowPane = false;
								if (fitemFlowPane != null) {
									bShowFlowPane = fitemFlowPane.getSelection();
								}
								parentUI.changeTabLanguage();
								parentUI.updateDeviceTabTitle();
								parentUI.arrangeLayout(bShowToolBar, bShowFlowPane);
							} else {
								MessageBox srt = new MessageBox(mBar.getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION);
								srt.setText(LocaleMessageManager.getInstance().getMessage("$ui.SkinChangeNextRestart"));
								// The product name is the single argument of the restart message.
								String[] args = {SystemProperties.getInstance().getProductName()};
								srt.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.SkinChangeNextRestartDesc",
																								args));
								srt.open();
							}
						}
					}
				});
			}
		}

		// Separator below the toggles and skins only when at least one of them was added.
		if (nShowCount > 0) {
			new MenuItem(menu, SWT.SEPARATOR);
		}

		nShowCount++;

		itemRefresh = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(itemRefresh, "$ui.Refresh", UIConstant.ACCEL_REFRESH);
		itemRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentUI.getCurrentEditor().refreshCurrent();

			}
		});

		// nShowCount was just incremented for the refresh item, so this separator before the tab
		// list is always added.
		if (nShowCount > 0) {
			new MenuItem(menu, SWT.SEPARATOR);
		}

		// The tab switch items go last in View.
		createSwitchTabOptions(menu);

		viewMenu.setMenu(menu);
	}

	/**
	 * Create a menu item for each tab and select the current.
	 * @param menu
	 */
	private void createSwitchTabOptions(Menu menu) {
		// Tabs without an editor are skipped but the others keep their own index, so the number
		// accelerator follows the tab index, not the item's position. Example: tab 0 has no
		// editor, tab 1 gets ACCELS_NUMBER[1].
		for (int i = 0; i < UIRepository.getInstance().mainTabsCount(); i++) {
			if (parentUI.getEditor(i) == null) {
				continue;
			}
			final MainTab tabUi = UIRepository.getInstance().getMainTab(i);
			final String sTabId = tabUi.getId();
			MenuItem item = new MenuItem(menu, 0);
			// Only tabs whose index is below ACCELS_NUMBER's length get a text and shortcut; later
			// tabs get an item without text.
			if (i < UIConstant.ACCELS_NUMBER.length) {
				UIUtil.setMenuItemTextAccel(item, tabUi.getTitle(), UIConstant.ACCELS_NUMBER[i]);
			}
			if (parentUI.getCurrentTab() == i) {
				item.setSelection(true);
			}

			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Switches by the id captured when the menu was built.
					parentUI.switchTab(sTabId, null);
				}
			});
		}
	}

	/**
	 * Create the tool selection.
	 * @param mBar the menu bar.
	 */
	private void createToolsMenu(final Menu mBar) {

		MenuItem toolsMenu = new MenuItem(mBar, SWT.CASCADE);
		toolsMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.Tools"));
		Menu menu = new Menu(toolsMenu);

		// Device Manager is offered only with the feature and more than one visible device.
		if (SystemProperties.getInstance().hasFeatureDeviceManager() && parentUI.getAllRepo().getDeviceRepository().getVisibleCount() > 1) {
			// Device Manager
			MenuItem iDeviceM = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(iDeviceM, "$ui.DeviceMan", UIConstant.ACCEL_DEVMAN);
			iDeviceM.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-tab-device.png"));
			iDeviceM.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.manageDevices();
				}
			});
		}

		// Password Manager is left out for a pod-catcher-only product; the dialog gets the shell
		// and the password repository.
		if (!SystemProperties.getInstance().isPodCatcherOnly()) {
			// Password Manager
			MenuItem iPass = new MenuItem(menu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(iPass, "$ui.PassMan", UIConstant.ACCEL_PASMAN);
			iPass.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-lock.png"));
			iPass.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PasswordManagerDialog mpm = new PasswordManagerDialog(mBar.getShell(), parentUI.getAllRepo().getPasswordRepository());
					mpm.open();
				}
			});			
		}
		
		if (SystemProperties.getInstance().hasFeatureCdRip()) {
			itemCdRip = new MenuItem(menu, SWT.PUSH);
			itemCdRip.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-cdrip.png"));
			itemCdRip.setText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));
			itemCdRip.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Disabled while CdRipDialog.openDialog runs and re-enabled after it returns,
					// unless a rebuild disposed the item meanwhile.
					itemCdRip.setEnabled(false);
					CdRipDialog.openDialog(parentUI.getShell(), parentUI);
					if (!itemCdRip.isDisposed()) {
						itemCdRip.setEnabled(true);
					}
				}
			});
		}

		if (SystemProperties.getInstance().hasFeatureCaptureAudio()) {
			itemAudioRecorder = new MenuItem(menu, SWT.PUSH);
			itemAudioRecorder.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-turntable.png"));
			itemAudioRecorder.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudio"));
			itemAudioRecorder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Same guard as the CD rip item: disabled while the capture dialog is open,
					// re-enabled only if the item still exists.
					itemAudioRecorder.setEnabled(false);
					CaptureAudioDialog recDialog = new CaptureAudioDialog(parentUI.getShell(), parentUI);
					recDialog.open();
					if (!itemAudioRecorder.isDisposed()) {
						itemAudioRecorder.setEnabled(true);
					}
				}
			});

		}

		// Preferences
		MenuItem iPrefer = new MenuItem(menu, SWT.PUSH);
		iPrefer.setText(LocaleMessageManager.getInstance().getMessage("$ui.Options"));
		iPrefer.setImage(UIUtil.getIcon(mBar.getDisplay(), "16-preferences.png"));
		iPrefer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				OptionsDialog dlg = new OptionsDialog(mBar.getShell());
				dlg.setCentered(true);
				// Only an OK result reinitialises the media player and then asks the main UI to
				// change language.
				if (dlg.open() == SWT.OK) {
					parentUI.initMediaPlayer();
					parentUI.changeLanguage();
				}
			}
		});

		toolsMenu.setMenu(menu);
	}

	/**
	 * Create Help menu selection.
	 * @param mBar the menu bar.
	 */
	private void createHelpMenu(final Menu mBar) {
		MenuItem helpMenu = new MenuItem(mBar, SWT.CASCADE);
		helpMenu.setText(LocaleMessageManager.getInstance().getMessage("$ui.Help"));
		Menu menu = new Menu(helpMenu);

		// online help
		MenuItem iOnline = new MenuItem(menu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(iOnline, "$ui.HelpContent", UIConstant.ACCEL_HELP);
		iOnline.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Help opens with false; the overview entry below uses true.
				parentUI.launchHelp(false);
			}
		});

		// overview doc
		boolean bShowOverview = FileHelper.fileExist(SystemProperties.getInstance().getDocumentationPath() + "overview*.pdf");
		if (bShowOverview) {
			MenuItem iOverview = new MenuItem(menu, SWT.PUSH);
			iOverview.setText(LocaleMessageManager.getInstance().getMessage("$ui.HelpOverview"));
			iOverview.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parentUI.launchHelp(true);
				}
			});
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// Active registered users get the update check; others get a Buy entry when getRegType is
		// 1 and a Register entry otherwise.
		if (BrandElementFactory.getRegisterManager().isUserRegisteredActive()) {
			MenuItem iVersion = new MenuItem(menu, SWT.PUSH);
			iVersion.setText(LocaleMessageManager.getInstance().getMessage("$ui.SoftUpdateMenu"));
			iVersion.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IUpdateManager updateManager = BrandElementFactory.getUpdateManager();
					// Without an update manager the click does nothing.
					if (updateManager == null) {
						return;
					}
					boolean bUpdated  = false;
					boolean bCantDownload = false;
					try {						
						bUpdated = updateManager.checkUpdate();
					} catch (ExceptionCantDownloadFile e5) {
						// HTTP 404 is treated as no update and falls through to the up-to-date
						// message; any other status shows a connection error and returns without
						// unloading the manager.
						if( e5.httpStatus != 404 ) {
							MessageBox mbox = new MessageBox(parentUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
							mbox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
							mbox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CheckWebConnection"));
							mbox.open();
							return;
						}
						bCantDownload = true;
					}
					if(bCantDownload) {
						bUpdated = false;
					}
					if (bUpdated) {
						// On confirm the manager shows its follow-up message, is unloaded and the
						// main shell closes; on cancel it is only unloaded.
						boolean bPressOK = updateManager.askUI(parentUI.getShell());
						if (bPressOK) {
							updateManager.showMessageAfterConfirm();
							updateManager.unload();
							mBar.getShell().close();
						} else {
							updateManager.unload();
						}
					} else {
						updateManager.unload();
						// Stays empty when Version cannot be loaded, so the up-to-date message
						// still opens with an empty version argument.
						String sVersion = "";
						try {
							sVersion = Version.VERSION;
						} catch (NoClassDefFoundError ncf) {
							// Version class may be missing; show an empty version.
						}

						MessageBox mbox = new MessageBox(parentUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
						mbox.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateOk"));
						String[] args = {SystemProperties.getInstance().getProductName(), sVersion};
						mbox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.VersionUptodate", args));
						mbox.open();
					}
				}
			});

		} else {
			MenuItem iReg = new MenuItem(menu, SWT.PUSH);
			if (BrandElementFactory.getRegisterManager().getRegType() == 1) {
				iReg.setText(LocaleMessageManager.getInstance().getMessage("$ui.buy_button"));
			} else {
				iReg.setText(LocaleMessageManager.getInstance().getMessage("$ui.Register"));
			}

			iReg.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A new workflow per click; on success changeLanguage rebuilds the menus, and
					// createHelpMenu then re-reads the registration state, so Help can show the
					// update entry instead of Register.
					RegisterWorkflow regWfl = BrandElementFactory.getRegisterManager().newRegisterWorkflow();
					regWfl.setExecOnSuccess(new Runnable() {
						public void run() {
							changeLanguage();
						}

					});
					regWfl.execute(parentUI.getShell(), parentUI.getAllRepo(), true);
				}
			});
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// about
		MenuItem iAbout = new MenuItem(menu, SWT.PUSH);
		String[] args = {SystemProperties.getInstance().getProductName()};
		iAbout.setText(LocaleMessageManager.getInstance().getMessage("$ui.About", args));
		iAbout.setImage(UIUtil.getIcon(mBar.getDisplay(),"shell_logo_16.png"));
		iAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AboutDialog dlg = new AboutDialog(mBar.getShell(), parentUI);
				dlg.open();
			}
		});
		
		// Extensions are asked in vector order to append to Help after About, each with the main
		// UI.
		Vector vExtensions = MenuExtension.getInstance().getExtensions();		
		for (int i = 0; i < vExtensions.size(); i++) {
			IMenuExtension ext = (IMenuExtension) vExtensions.get(i);
			ext.extendHelpMenu(menu, parentUI);
		}

		helpMenu.setMenu(menu);
	}

	/**
	 * Update the state of the UNDO and REDO selection.
	 */
	public void updateUndoRedoState() {

		// The command name fills the label's argument; with no command the item is disabled and an
		// empty argument is used. Example: an undo name of "Delete" gives $ui.Undo with the
		// argument "Delete", enabled.
		final String sRedoCmd = parentUI.getUndoManager().getRedoCmdName();
		if (itemRedo != null && !itemRedo.isDisposed()) {
			if (sRedoCmd == null) {
				itemRedo.setEnabled(false);
				String[] args = {""};
				itemRedo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Redo", args));
			} else {
				itemRedo.setEnabled(true);
				String[] args = {sRedoCmd};
				itemRedo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Redo", args));
			}
		}
		final String sUndoCmd = parentUI.getUndoManager().getUndoCmdName();
		if (itemUndo != null && !itemUndo.isDisposed()) {
			if (sUndoCmd == null) {
				itemUndo.setEnabled(false);
				String[] args = {""};
				itemUndo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Undo", args));
			} else {
				itemUndo.setEnabled(true);
				String[] args = {sUndoCmd};
				itemUndo.setText(LocaleMessageManager.getInstance().getMessage("$ui.Undo", args));
			}
		}
	}

	/**
	 * Update the state the menu selection depending of the UI.
	 */
	public void selectionChange(AbstractActiveAction action) {
		// Each item may be null, when its menu was skipped, or disposed, when left from a menu
		// that changeLanguage replaced, so both are checked.
		if (itemCopy != null && !itemCopy.isDisposed()) {
			itemCopy.setEnabled(action.isCopyEnabled());
		}
		if (itemPaste != null && !itemPaste.isDisposed()) {
			itemPaste.setEnabled(action.isPasteEnabled());
		}
		if (itemDelete != null && !itemDelete.isDisposed()) {
			itemDelete.setEnabled(action.isDeleteEnabled());
		}
		if (itemRename != null && !itemRename.isDisposed()) {
			itemRename.setEnabled(action.isRenameEnabled());
		}
		if (itemRefresh != null && !itemRefresh.isDisposed()) {
			itemRefresh.setEnabled(action.isRefreshEnabled());
		}
		if (itemSelectAll != null && !itemSelectAll.isDisposed()) {
			itemSelectAll.setEnabled(action.isSelectAllEnabled());
		}
		if (itemSearch != null && !itemSearch.isDisposed()) {
			itemSearch.setEnabled(action.isSearchEnabled());
		}

		// Undo and redo are refreshed on every selection change as well.
		updateUndoRedoState();
		
		// Parts are updated after this class's own items.
		for (IMainMenuPart part : parts) {
			part.selectionChange(action);			
		}
		
		// Update enablement
		this.copyEnabled = action.isCopyEnabled();
		// These copies are what the key filter reads on each key press, so the shortcuts follow
		// the action even when the matching item was never built.
		this.pasteEnabled = action.isPasteEnabled();
		this.deleteEnabled = action.isDeleteEnabled();
		this.renameEnabled = action.isRenameEnabled();
		this.refreshEnabled = action.isRefreshEnabled();
		this.selectAllEnabled = action.isSelectAllEnabled();
		this.searchEnabled = action.isSearchEnabled();
	}

	/**
	 * Initialize the keyboard filter handling the global accelerators when
	 * the menu is a shell pop-up menu. Each accelerator only acts if the
	 * matching action is enabled.
	 */
	private void initKBFilter() {
		// The filter sits on the Display and sees key downs for every shell; it is added on each
		// createMenuBar call in pop-up mode, while changeLanguage adds none.
		parentUI.getShell().getDisplay().addFilter(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Get the focused control
				Shell mainShell = parentUI.getShell();
				Control focused = mainShell.getDisplay().getFocusControl();
				// Walks up to the enclosing shell; with no focused control this ends at null,
				// which differs from the main shell, so the key is ignored.
				while (focused != null && !(focused instanceof Shell)) {
					focused = focused.getParent();
				}
				if (mainShell != focused) {
					// focus is not in the main shell, so no accelerator
					// processing here (because all the modifications done here
					// anyway apply to the main shell's UI).
					return;
				}

				// Then look at all possible global accelerators. Each accelerator check must check the menu enablement.
				if (selectAllEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_SELECTALL)) {
					// Setting doit to false stops the key from reaching the focused control; the
					// else-if chain runs at most one command per key press.
					event.doit = false;
					parentUI.selectAll();
				} else if (refreshEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_REFRESH)) {
					event.doit = false;
					parentUI.getCurrentEditor().refreshCurrent();
				} else if (deleteEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_DEL)) {
					event.doit = false;
					parentUI.getCurrentEditor().deleteCurrent();
				} else if (searchEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_SEARCH)) {
					event.doit = false;
					parentUI.getCurrentEditor().search();
				} else if (renameEnabled && UIUtil.isAccelerator(event, SWT.F2)) {
					event.doit = false;
					parentUI.getCurrentEditor().renameCurrent();
				} else if (UIUtil.isAccelerator(event, UIConstant.ACCEL_HELP)) {
					event.doit = false;
					parentUI.launchHelp(false);
				} else if (copyEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_COPY)) {
					event.doit = false;
					parentUI.getCurrentEditor().copyCurrent();
				} else if (pasteEnabled && UIUtil.isAccelerator(event, UIConstant.ACCEL_PASTE)) {
					event.doit = false;
					parentUI.getCurrentEditor().pasteClipboard();
				}
			}
		});
	}
}
