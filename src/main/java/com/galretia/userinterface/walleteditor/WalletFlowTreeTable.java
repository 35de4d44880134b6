/*
 * Displays a wallet model as an SWT tree table in which each top-level row is a flow and each
 * child row is one of that flow's history items; child rows are filled lazily through the virtual
 * tree's SetData event. Every row stores an ItemIdentifier under the IID data key, and
 * mapGraphicFlow maps flow unique ids to their rows so that model-driven updates such as
 * setProgress, updateFlowColumn and moveElement can find the row to redraw. createUI must run
 * first, and displayWallet must supply walletModel before most other methods are used, since
 * nearly all of them read it. Selection, checkbox, key and mouse listeners turn user actions into
 * model changes or calls on the parent WalletEditorUI, and the popup menu is rebuilt from the
 * current selection each time it opens.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.models.BaseProperties;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree table graphic component to display the Wallet, Flow and History to the user
 * 
 */
public final class WalletFlowTreeTable {
	/**
	 * Indexes into the Vector returned by getSelectedType; MOVEUP and MOVEDOWN are the offsets
	 * that moveElement adds to a flow's row index.
	 */
	public static final int WALLETCNT = 0;
	public static final int FLOWCNT = 1;
	public static final int HISTORYCNT = 2;
	public static final int MOVEUP = -1;
	public static final int MOVEDOWN = 1;

	/**
	 * Data key under which every TreeItem keeps its ItemIdentifier; setItemId writes it and
	 * getItemId reads it.
	 */
	private static final String IID = "IID";

	// Columns
	private static final int FLOWCOL = 0;
	/**
	 * Column indexes follow the order in which createUI creates the columns through addTreeColumn;
	 * FLOWCOL, index 0, is the name column.
	 */
	private static final int STATUSCOL = 1;
	private static final int LSDCOL = 2; // Last sync date
	private static final int SCHEDULECOL = 3;
	private static final int DURATIONCOL = 4;

	/**
	 * Extra width added to the left of a row's text bounds so that a double click on the row icon
	 * still counts as a hit on the row.
	 */
	private static final int ICONMARGIN = 32 + 4;
	/**
	 * Each default width is used when its paired key has no stored value in ApplicationProperties;
	 * the same key is where the width is written back on resize.
	 */
	private static final int DEFAULTNAMECOLSIZE = 400;
	private static final String NAMECOLSIZE = "NAMECOLSIZE";
	private static final int DEFAULTSTATUSCOLSIZE = 95;
	private static final String STATUSCOLSIZE = "STATUSCOLSIZE";
	private static final int DEFAULTLSDCOLSIZE = 110;
	private static final String LSDCOLSIZE = "LSDCOLSIZE";
	private static final int DEFAULTSCHEDULECOLSIZE = 110;
	private static final String SCHEDULECOLSIZE = "SCHEDULECOLSIZE";
	private static final int DEFAULTDURATIONCOLSIZE = 65;
	private static final String DURATIONCOLSIZE = "DURATIONCOLSIZE";

	/** Main composite */
	private Composite mainPane = null;
	/** Tree table */
	private Tree tableTree = null;
	/** a tree root element */
	private Tree wallet = null;

	/**
	 * The columns are kept in fields so changeLanguage can set their header titles again.
	 */
	private TreeColumn flowname;
	private TreeColumn status;
	private TreeColumn lastsync;
	private TreeColumn schedule;
	private TreeColumn duration;
	/**
	 * Popup menu shared by the whole tree; its items are disposed and rebuilt every time it is
	 * shown.
	 */
	private Menu contextMenu;

	private WalletEditorUI parentUI;
	/** Maps the flow unique ids to their tree items */
	private HashMap<String, TreeItem> mapGraphicFlow = new HashMap<String, TreeItem>();
	/**
	 * Set by displayWallet and null until then, so methods that read it must not run before a
	 * wallet has been displayed.
	 */
	private WalletModel walletModel;
	/**
	 * Bold variant of the system font, created once in createUI; it marks enabled flows that have
	 * selected items and selected history items under a checked flow.
	 */
	private Font itemFontBold;
	private Composite parent;
	/**
	 * True while the key with code 131072 is held down; the selection listener then cleans the
	 * whole selection instead of treating the click as a single pick.
	 */
	private boolean modShift = false;

	/**
	 * When true, unselected history items are disposed from the tree instead of being shown, with
	 * the same effect as the SHOWONLYSELECTEDHISTORY property.
	 */
	private boolean showSelectedOnlyMode = false;

	/**
	 * Inline editor created by renameItem; it is disposed when editing ends.
	 */
	private Text itemRenameText;

	/**
	 * Panel laid over the same area as the tree; showTree and hideTree make exactly one of the two
	 * visible.
	 */
	private NoFlowPanel noFlowPanel;

	/**
	 * Create the UI
	 * 
	 * @param parentUI
	 *            Parent editor
	 * @param parent
	 *            Parent composite
	 * @return new composite
	 */
	public Composite createUI(final WalletEditorUI parentUI, final Composite parent) {
		// Both references are set before anything else because createNoFlowMessage and the
		// listeners below read parentUI and parent.
		this.parentUI = parentUI;
		this.parent = parent;
		Shell shell = this.parent.getShell();
		ToolTipTracker toolTipTracker = ToolTipTracker.getInstance(shell);

		// main
		mainPane = new Composite(this.parent, SWT.NULL);
		Skinner.getInstance().skinThis("wallet", mainPane);
		FormLayout layout = new FormLayout();
		mainPane.setLayout(layout);

		// The no-flow panel is created before the tree; both are attached at 0 and 100 on every
		// side, so they cover the same area and are toggled by showTree and hideTree.
		createNoFlowMessage(mainPane);

		// the table
		int style = SWT.V_SCROLL | SWT.CHECK | SWT.MULTI | SWT.NO_BACKGROUND | SWT.FULL_SELECTION | SWT.VIRTUAL;

		// add custom style bits specified in the skin
		style |= Skinner.getInstance().getStyleBits(".tree", mainPane, 0);

		// With SWT.VIRTUAL, child rows are created empty and SWT raises SetData for each one when
		// it must be shown; CHECK adds the checkboxes handled below and MULTI allows the
		// multi-selection that checkSelection cleans up.
		tableTree = new Tree(mainPane, style);
		Skinner.getInstance().skinThis(".tree", tableTree);
		// wallet and tableTree refer to the same Tree; flows are added to wallet as top-level
		// rows.
		wallet = tableTree;
		tableTree.setHeaderVisible(true);

		// derive a bold font
		FontData fontData[] = tableTree.getDisplay().getSystemFont().getFontData();
		// Only the first FontData entry gets the bold bit added; the new Font is then built from
		// the whole array.
		int fontStyle = fontData[0].getStyle();
		fontData[0].setStyle(fontStyle | SWT.BOLD);
		itemFontBold = new Font(tableTree.getDisplay(), fontData);

		// set layout information of the table
		FormData fd = new FormData();
		// Attachments at 0 and 100 on all four sides stretch the tree over the whole pane.
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.top = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(100, 0);
		tableTree.setLayoutData(fd);

		// For a virtual child row, event.index is its position under its parent, and it is used
		// directly as the index into that flow's history item list.
		tableTree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;

				// Top-level flow rows are filled eagerly by uiUpdateFlowColumn, so only child rows
				// are handled here.
				if (item.getParentItem() != null) {
					ItemIdentifier flowId = getItemId(item.getParentItem());
					if (flowId.isFlow()) {
						FlowProperties flowData = walletModel.getFlow(flowId);
						// If the flow has left the model, the row is left empty rather than
						// failing.
						if (flowData == null) {
							return;
						}

						uiUpdateFlowHistoryItem(item, flowData, event.index);
					}
				}
			}
		});

		// create the table columns
		flowname = addTreeColumn(tableTree, SWT.LEFT, DEFAULTNAMECOLSIZE, NAMECOLSIZE);
		status = addTreeColumn(tableTree, SWT.LEFT, DEFAULTSTATUSCOLSIZE, STATUSCOLSIZE);
		lastsync = addTreeColumn(tableTree, SWT.LEFT, DEFAULTLSDCOLSIZE, LSDCOLSIZE);
		schedule = addTreeColumn(tableTree, SWT.LEFT, DEFAULTSCHEDULECOLSIZE, SCHEDULECOLSIZE);
		duration = addTreeColumn(tableTree, SWT.LEFT, DEFAULTDURATIONCOLSIZE, DURATIONCOLSIZE);

		// Listeners are attached before changeLanguage sets the column titles and calls
		// updateAllItems; at this point the tree has no rows yet.
		setSelectionEvent();

		changeLanguage();

		contextMenu = new Menu(shell, SWT.POP_UP);
		// The menu's content depends on the selection, so each time it opens the old items are
		// disposed and, if anything is selected, updateContextMenu adds new ones.
		contextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				clearContextMenu();
				TreeItem[] selected = getSelection();

				if (selected != null && selected.length > 0) {
					updateContextMenu();
				}
			}

		});

		// Hides the popup whenever the shell loses focus.
		this.parent.getShell().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				contextMenu.setVisible(false);
			}
		});
		tableTree.setMenu(contextMenu);
		tableTree.addFocusListener(this.parentUI.getFocusListenerHelper());

		toolTipTracker.activateHoverHelp(tableTree);

		return mainPane;
	}

	/**
	 * Creates a column whose width is read from ApplicationProperties under attName, falling back
	 * to defaultSize, and writes the new width back under the same key on every resize, so later
	 * reads return the last width the user set.
	 */
	private TreeColumn addTreeColumn(Tree tree, int align, int defaultSize, final String attName) {
		TreeColumn c = new TreeColumn(tree, align);
		ApplicationProperties props = ApplicationProperties.getInstance();
		c.setWidth(props.getIntValue(defaultSize, attName));

		c.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent event) {
				ApplicationProperties props = ApplicationProperties.getInstance();
				TreeColumn col = (TreeColumn) event.widget;
				props.setValue(attName, Integer.toString(col.getWidth()));
			}
		});

		return c;
	}

	/**
	 * Requires displayWallet to have been called, since it reads walletModel.
	 */
	public String getWalletName() {
		return walletModel.getWallet().getName();
	}

	/**
	 * Removes item from the working selection list; it returns true only if the item was in the
	 * list, so callers can tell whether the selection changed. A null item, such as the missing
	 * parent of a top-level row, returns false.
	 */
	private boolean unSelectItem(TreeItem item, Vector<TreeItem> tableItem) {
		if (item == null)
			return false;

		// unselect the item
		if (tableItem.contains(item)) {
			tableItem.remove(item);
			return true;
		}
		return false;
	}

	/**
	 * Walks up through every ancestor of item and removes each one found in tableItem, keeping
	 * item itself. Example: for a selected history row, its flow row is dropped if it was also
	 * selected.
	 */
	private boolean unSelectParents(TreeItem item, Vector<TreeItem> tableItem) {
		boolean unselected = false;
		if (item == null) {
			return false;
		}

		unselected |= unSelectItem(item.getParentItem(), tableItem);
		unselected |= unSelectParents(item.getParentItem(), tableItem);

		return unselected;
	}

	/**
	 * Recursively removes every descendant of item from tableItem, depth first, leaving item
	 * itself in place; returns true if anything was removed.
	 */
	private boolean unSelectChildren(TreeItem item, Vector<TreeItem> tableItem) {
		boolean unselected = false;
		TreeItem childs[] = item.getItems();

		for (int i = 0; i < childs.length; i++) {
			unselected |= unSelectItem(childs[i], tableItem);
			unselected |= unSelectChildren(childs[i], tableItem);
		}

		return unselected;
	}

	/**
	 * Registers all tree listeners: selection cleanup, collapse notification, double click,
	 * keyboard, and checkbox toggles.
	 */
	private void setSelectionEvent() {
		tableTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// With modShift set, checkSelection(null) cleans the whole selection; otherwise
				// the clicked item is passed, so only its own ancestors and descendants are
				// dropped while it stays selected.
				if (modShift) {
					// shift button : all the hierarchy are selected
					// restore selection
					checkSelection(null);
				} else
					checkSelection((TreeItem) event.item); // only one selection
				selectionChange();
			}
		});

		// Collapsing can hide selected children, so the parent editor is told the selection may
		// have changed.
		tableTree.addTreeListener(new TreeAdapter() {
			public void treeCollapsed(TreeEvent e) {
				selectionChange();
			}
		});

		tableTree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem[] selected = getSelection();

				if (selected != null && selected.length > 0) {
					ItemIdentifier flowId = getItemId(selected[0]);

					if (selected == null || selected.length == 0) {
						return;
					}

					// getBounds covers only the text cell; moving x left and widening by
					// ICONMARGIN lets the icon area hit too. Example: bounds x=50, width=100
					// become x=14, width=136.
					Rectangle rect = selected[0].getBounds();

					// Double clicking on the icon should also work
					rect.x -= ICONMARGIN;
					rect.width += ICONMARGIN;

					// History items start playback, but only when a single row is selected; flows
					// toggle their expansion; any other row opens the editor for the selection.
					if (rect.contains(e.x, e.y)) {
						if (flowId.isHistoryItem()) {
							if (selected.length == 1) {
								parentUI.playerPlay();
							}
						} else if (flowId.isFlow()) {
							selected[0].setExpanded(!selected[0].getExpanded());
						} else {
							parentUI.editSelected(0, false);
						}
					}
				}
			}
		});

		tableTree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				// Enter opens the editor on the current selection.
				if (event.character == SWT.CR) {
					parentUI.editSelected(0, false);
				}

				// modShift follows key code 131072: a key press sets it and the matching key
				// release clears it.
				if (event.keyCode == 131072) {
					modShift = true;
				}
			}

			public void keyReleased(KeyEvent event) {
				if (event.keyCode == 131072) {
					modShift = false;
				}
			}
		});

		// A second Selection listener that reacts only to checkbox toggles, identified by detail
		// SWT.CHECK, and writes the check state into the model.
		tableTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				FlowProperties flowData;
				FlowHistoryItemProperties historyItemData;

				if (event.detail == SWT.CHECK) {
					if (!(event.item instanceof TreeItem)) {
						return;
					}

					TreeItem item = (TreeItem) event.item;
					ItemIdentifier id = getItemId(item);

					// A flow's checkbox is the inverse of its disabled flag; redraw is true so its
					// history children are rebuilt and their bold font follows the new state.
					if (id.isFlow()) {
						flowData = walletModel.getFlow(id);
						if (flowData != null) {
							flowData.setDisabled(!item.getChecked());
							uiUpdateFlowColumn(item, flowData, true);
						}
					} else if (id.isHistoryItem()) {
						// A history item's checkbox is its selected flag; the parent flow row is
						// then refreshed without rebuilding its children so its bold font and
						// status reflect the new selection.
						historyItemData = walletModel.getFlowHistoryItem(id);
						if (historyItemData != null) {
							historyItemData.setSelected(item.getChecked());

							TreeItem flowHistoryItem = item.getParentItem();

							uiUpdateFlowHistoryItemColumn(item, historyItemData);

							flowData = historyItemData.getFlowHistoryProperties().getFlowProperties();
							uiUpdateFlowColumn(flowHistoryItem, flowData, false); // no need to redraw
																					// children
						}
					} else if (!item.isDisposed()) {
						// other items always stay checked
						if (!item.getChecked()) {
							// Rows that are neither flows nor history items cannot be unchecked;
							// the check is put back at once.
							item.setChecked(true);
						}
					}

					// Every checkbox toggle marks the model as changed, even when no model object
					// was found for the row.
					walletModel.setChanged(true);
				}
			}
		});
	}

	/**
	 * Starts an inline rename of the single selected row, but only when the podcast custom tags
	 * feature is enabled.
	 */
	public void renameCurrentItem() {
		// activate the feature
		if (!SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			return;
		}

		// to rename we need to have one -and only one- selected item
		TreeItem[] selected = getSelection();
		// With no selected row or several selected rows nothing happens.
		if (selected != null && selected.length == 1) {
			ItemIdentifier flowId = getItemId(selected[0]);

			if (selected != null && selected.length == 1) {
				boolean bIsHistoryItem = flowId.isHistoryItem(); // rename only podcast item
				boolean bIsFlowItem = flowId.isFlow(); // possibly, rename podcast channel name

				renameItem(selected[0], bIsHistoryItem, bIsFlowItem);
			}
		}
	}

	/**
	 * Opens a Text editor over the name column of the row. Only history rows get an editor, so in
	 * practice only episode titles are renamed this way.
	 */
	private void renameItem(final TreeItem selectedItem, final boolean bIsHistoryItem, final boolean bIsFlowItem) {
		if (selectedItem == null || selectedItem.isDisposed()) 
			return;

		// only podcast episodes names are available for rename
		if (bIsHistoryItem) {
			final TreeEditor editor = new TreeEditor(tableTree);
			editor.horizontalAlignment = SWT.LEFT;
			editor.grabHorizontal = true;

			itemRenameText = new Text(tableTree, SWT.NONE);
			// A one-element array lets the anonymous listener write the save flag.
			final boolean[] bSave = { false };

			// Focus loss and Return both commit; Escape disposes the editor without saving. Return
			// also copies the text into the row at once and cancels the traversal with doit=false
			// so the key does not move focus.
			Listener textListener = new Listener() {
				public void handleEvent(final Event e) {
					switch (e.type) {
					case SWT.FocusOut:
						bSave[0] = true;
						break;
					case SWT.Traverse:
						switch (e.detail) {
						case SWT.TRAVERSE_RETURN:
							selectedItem.setText(FLOWCOL, itemRenameText.getText());
							e.doit = false;
							bSave[0] = true;
							break;
						case SWT.TRAVERSE_ESCAPE:
							e.doit = false;
							itemRenameText.dispose();
							bSave[0] = false;
							break;
						}
						break;
					}

					// On commit, the text is stored as the custom title on the history item's RSS
					// item and the row is redrawn through uiUpdateFlowHistoryItemColumn; the
					// editor is disposed afterwards.
					if (bSave[0] == true) {
						final FlowHistoryItemProperties historyItemData;
						final FlowProperties flowData;
						if (bIsHistoryItem) {
							ItemIdentifier flowId = getItemId(selectedItem);
							historyItemData = walletModel.getFlowHistoryItem(flowId);
							if (historyItemData != null) {
								historyItemData.getRssItem().setCustomTitle(itemRenameText.getText());
								uiUpdateFlowHistoryItemColumn(selectedItem, historyItemData);
							}
						} else if (bIsFlowItem) {
							flowData = walletModel.getFlow(getItemId(selectedItem));

							if (flowData != null) {
								flowData.setName(itemRenameText.getText());
								uiUpdateFlowColumn(selectedItem, flowData, true);

								flowData.getHistory().getCustomTags().setPodcastName(itemRenameText.getText());
							}

						}
						itemRenameText.dispose();
					}
				}
			};

			itemRenameText.addListener(SWT.FocusOut, textListener);
			itemRenameText.addListener(SWT.Traverse, textListener);

			// The editor is attached to the row's name column, then filled with the current name,
			// fully selected and focused, so typing replaces the whole name.
			editor.setEditor(itemRenameText, selectedItem, FLOWCOL);
			itemRenameText.setText(selectedItem.getText(FLOWCOL));

			itemRenameText.selectAll();
			itemRenameText.setFocus();
		}
	}

	/**
	 * Returns null when the tree has not been created or is already disposed; callers check for
	 * that.
	 */
	private TreeItem[] getSelection() {
		if (tableTree != null && !tableTree.isDisposed()) {
			return tableTree.getSelection();
		}

		return null;
	}

	/**
	 * Get the ID items selected
	 * 
	 * @return item ID array
	 */
	public ItemIdentifier[] getSelectedItems() {
		// Returns one identifier per selected row, in the order of the tree's selection, or null
		// when the tree is unavailable.
		if (tableTree != null && !tableTree.isDisposed()) {
			TreeItem[] selectedItems = tableTree.getSelection();
			ItemIdentifier[] selectedItemsIdentifier = new ItemIdentifier[selectedItems.length];

			for (int idx = 0; idx < selectedItems.length; idx++) {
				selectedItemsIdentifier[idx] = getItemId(selectedItems[idx]);
			}

			return selectedItemsIdentifier;
		}
		return null;
	}

	/**
	 * Menu for a single wallet row: properties and schedule items, the wallet schedule item, a
	 * separator, then synchronize and refresh history.
	 */
	private void createContextMenuWallet() {
		addEditItems(contextMenu);

		MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
		item.setText(UIUtil.stripAccel("$ui.ScheduleMenu"));
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-schedule.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionevent) {
				parentUI.scheduleWallet();
			}
		});

		new MenuItem(contextMenu, SWT.SEPARATOR);
		addSynchronizeItem(contextMenu);
		addRefreshHistoryItem(contextMenu);
	}

	/**
	 * Menu for a single flow: synchronize or stop, refresh history, copy, paste and delete, an
	 * optional Filter item, then properties and schedule.
	 */
	private void createContextMenuFlow() {
		addSynchronizeItem(contextMenu);
		addRefreshHistoryItem(contextMenu);

		new MenuItem(contextMenu, SWT.SEPARATOR);
		addCopyItems(contextMenu);

		new MenuItem(contextMenu, SWT.SEPARATOR);
		// add "Filter"
		if (SystemProperties.getInstance().isFilterSupported()) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			item.setText(UIUtil.stripAccel("$ui.FilterMenu"));
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-tab-filter.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.filterCurrent();
				}
			});
		}

		addEditItems(contextMenu);
	}

	/**
	 * Menu used whenever history items are in the selection: play controls only when the wallet
	 * action reports exactly one selected item, then synchronize, then Rename when custom tags are
	 * enabled.
	 */
	private void createContextMenuItem() {
		// only enable "play" for single item selection
		if (parentUI.getWalletAction().getSelectedItems() == 1) {
			addPlayItems(contextMenu);
			new MenuItem(contextMenu, SWT.SEPARATOR);
		}

		addSynchronizeItem(contextMenu);

		if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			new MenuItem(contextMenu, SWT.SEPARATOR);
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(item, "$ui.RenameButton", SWT.F2);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.renameCurrent();
				}
			});
		}
	}

	/**
	 * Menu for several flows: synchronize and refresh history, then copy, paste and delete.
	 */
	private void createContextMenuGeneral() {
		addSynchronizeItem(contextMenu);
		addRefreshHistoryItem(contextMenu);

		new MenuItem(contextMenu, SWT.SEPARATOR);
		addCopyItems(contextMenu);
	}

	/**
	 * Play items appear only for exactly one selected row. With an MP3Player, Play is shown, plus
	 * Pause and Stop while playing; with any other player, either Stop or Play is offered
	 * depending on whether this item is already playing.
	 */
	private void addPlayItems(final Menu contextMenu) {
		if (tableTree.getSelectionCount() != 1) {
			return;
		}

		if (parentUI.getTopUI().getMPlayer() instanceof MP3Player) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			item.setText(UIUtil.stripAccel("$ui.Play"));
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-play.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.playerPlay();
				}
			});
			item.setEnabled(parentUI.getWalletAction().isPlayEnabled());

			// Pause and stop while playing
			if (parentUI.getWalletAction().isPlaying()) {
				MenuItem item1 = new MenuItem(contextMenu, SWT.PUSH);
				item1.setText(UIUtil.stripAccel("$ui.Pause"));
				item1.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-pause.png"));
				item1.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionevent) {
						parentUI.playerPause();
					}
				});

				MenuItem item2 = new MenuItem(contextMenu, SWT.PUSH);
				item2.setText(UIUtil.stripAccel("$ui.Stop"));
				item2.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-stop.png"));
				item2.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionevent) {
						parentUI.playerStop();
					}
				});
			}
		} else {
			TreeItem selectedItems[] = tableTree.getSelection();
			ItemIdentifier flowId = getItemId(selectedItems[0]);
			if (parentUI.getTopUI().isPlaying(flowId)) {
				MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
				item.setText(UIUtil.stripAccel("$ui.Stop"));
				item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-stop.png"));
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionevent) {
						// The selection is read again at click time, since it may have changed
						// after the menu was built.
						TreeItem selectedItems[] = tableTree.getSelection();
						if (selectedItems.length > 0) {
							SystemProperties.getInstance().getSyncherPlay().cancelChildJobs(getItemId(selectedItems[0]));
						}
					}
				});
			} else {
				MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
				item.setText(UIUtil.stripAccel("$ui.Play"));
				item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-play.png"));
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionevent) {
						parentUI.playerPlay();
					}
				});
				item.setEnabled(parentUI.getWalletAction().isPlayEnabled());
			}
		}
	}

	/**
	 * Properties is always added; Schedule is added only outside podcatcher-only mode.
	 */
	private void addEditItems(final Menu contextMenu) {
		MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
		item.setText(UIUtil.stripAccel("$ui.PropertiesMenu"));
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-properties.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionevent) {
				parentUI.editCurrent();
			}
		});

		if (!SystemProperties.getInstance().isPodCatcherOnly()) {
			MenuItem item2 = new MenuItem(contextMenu, SWT.PUSH);
			item2.setText(UIUtil.stripAccel("$ui.ScheduleMenu"));
			item2.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-schedule.png"));
			item2.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.scheduleCurrent();
				}
			});
		}

	}

	/**
	 * Copy and Paste are added only outside podcatcher-only mode while Delete is always added;
	 * each item's enabled state comes from the wallet action.
	 */
	private void addCopyItems(final Menu contextMenu) {
		// Not in podcatcher-only mode
		if (!SystemProperties.getInstance().isPodCatcherOnly()) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(item, "$ui.Copy", UIConstant.ACCEL_COPY);
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-copy.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.copyCurrent();
				}
			});
			item.setEnabled(parentUI.getWalletAction().isCopyEnabled());

			MenuItem item1 = new MenuItem(contextMenu, SWT.PUSH);
			UIUtil.setMenuItemTextAccel(item1, "$ui.Paste", UIConstant.ACCEL_PASTE);
			item1.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-paste.png"));
			item1.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.pasteClipboard();
				}
			});
			item1.setEnabled(parentUI.getWalletAction().isPasteEnabled());
		}

		// Delete
		MenuItem item2 = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item2, "$ui.Delete", UIConstant.ACCEL_DEL);
		item2.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
		item2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionevent) {
				parentUI.deleteCurrent();
			}
		});
		item2.setEnabled(parentUI.getWalletAction().isDeleteEnabled());
	}

	/**
	 * Add "Synchronize" menu. If all items are synchronizing, don't display it Display "Stop refresh" if an element is "in syncing phase"
	 * 
	 * @param contextMenu
	 */
	private void addSynchronizeItem(Menu contextMenu) {
		// One pass over the selection gathers four facts: whether any item is syncing, whether all
		// are syncing (allSynched), whether any is playing, and whether any history item is on the
		// device. Example: with two items of which one is syncing, both Synchronize and Stop
		// refresh are added.
		ItemIdentifier items[] = getSelectedItems();

		// Check if at least one item is in syncing state (allSynched)
		boolean atLeastOneSyncing = false;
		boolean atLeastOnePlaying = false;
		boolean allSynched = true;
		boolean atLeastOneOnDevice = false;
		for (int i = 0; i < items.length; i++) {
			ItemIdentifier flowHistoryId = items[i];

			if (flowHistoryId != null) {
				if (parentUI.getTopUI().isSyncing(flowHistoryId)) {
					atLeastOneSyncing = true;
				} else {
					allSynched = false;
				}

				// Once a playing item has been found, the remaining isPlaying checks are skipped.
				if (!atLeastOnePlaying && parentUI.getTopUI().isPlaying(flowHistoryId)) {
					atLeastOnePlaying = true;
				}
			}

			// The device check stops after the first item found on the device.
			if (!atLeastOneOnDevice) {
				FlowHistoryItemProperties flowHistoryItem = walletModel.getFlowHistoryItem(flowHistoryId);
				if (flowHistoryItem != null && flowHistoryItem.getStatus().isOnDevice()) {
					atLeastOneOnDevice = true;
				}
			}
		}

		// Synchronize appears only when at least one selected item is not syncing, and it is
		// disabled while any selected item is playing.
		if (!allSynched) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			item.setText(UIUtil.stripAccel("$ui.Synchronize"));
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-sync.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					parentUI.syncCurrent(true, false); // sync with podcasts episodes status check
				}
			});
			item.setEnabled(parentUI.getWalletAction().isSyncEnabled() && !atLeastOnePlaying);
		}

		// Stop refresh reads the selection again at click time and stops the sync of each non-null
		// identifier.
		if (atLeastOneSyncing) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			item.setText(UIUtil.stripAccel("$ui.StopRefresh"));
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-stop-refresh.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					ItemIdentifier items[] = getSelectedItems();

					for (int i = 0; i < items.length; i++) {
						ItemIdentifier flowHistoryId = items[i];
						if (flowHistoryId != null) {
							parentUI.getTopUI().stopSync(flowHistoryId);
						}
					}
				}
			});
		}
		// The removal entry names the target device when one is set and falls back to the generic
		// text otherwise; it stays disabled while isSyncing(null) reports a sync in progress.
		if (atLeastOneOnDevice) {
			MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
			String strMessage = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromDevice");

			DeviceInstance targetDeviceInstance = parentUI.getTargetDeviceInstance();
			if (targetDeviceInstance != null) {
				strMessage = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFrom", new String[] { targetDeviceInstance.getLocalizedBaseName() });
			}

			UIUtil.setMenuItemTextAccel(item, strMessage, UIConstant.ACCEL_DEL);
			item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-delete.png"));
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent selectionevent) {
					removeFromCurrentDevice();
				}
			});
			// deleteFromPlayer operation can be used only if no sync are processed ATM
			item.setEnabled(!parentUI.getTopUI().isSyncing(null));
		}
	}

	/**
	 * Updates rows only when the parent reports that removal from the target device succeeded:
	 * each selected history item gets status 3, is checked again against the target device, and
	 * its row is redrawn. Rows without a history model are skipped.
	 */
	public void removeFromCurrentDevice() {
		if (parentUI.removeSelectionFromTargetDevice()) {
			TreeItem selectedItems[] = tableTree.getSelection();
			for (int i = 0; i < selectedItems.length; i++) {
				FlowHistoryItemProperties flowHistoryItem = walletModel.getFlowHistoryItem(getItemId(selectedItems[i]));
				if (flowHistoryItem == null) {
					continue;
				}
				flowHistoryItem.getStatus().setStatus(3);
				flowHistoryItem.checkItemOnDevice(parentUI.getTargetDeviceInstance(), true);
				uiUpdateFlowHistoryItemColumn(selectedItems[i], flowHistoryItem);
			}
		}
	}

	/**
	 * The Refresh history item calls refreshHistoryCurrent(true) on the parent editor.
	 */
	private void addRefreshHistoryItem(Menu contextMenu) {
		MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
		UIUtil.setMenuItemTextAccel(item, "$ui.RefreshHistory", UIConstant.ACCEL_REFRESH);
		item.setImage(UIUtil.getIcon(contextMenu.getDisplay(), "16-refresh.png"));
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionevent) {
				parentUI.refreshHistoryCurrent(true);
			}
		});
	}

	public Composite getPane() {
		return mainPane;
	}

	/**
	 * Set the drop target on the table tree
	 * 
	 * @param transferAgents
	 * @param style
	 * @param listener
	 */
	public void setDropTarget(Transfer transferAgents[], int style, DropTargetListener listener) {
		// The same transfer types and listener are registered on both the tree and the no-flow
		// panel, so drops work on whichever one is visible; createUI must have run first.
		DropTarget dropTarget = new DropTarget(tableTree, style);
		dropTarget.setTransfer(transferAgents);
		dropTarget.addDropListener(listener);

		DropTarget dropTarget2 = new DropTarget(noFlowPanel, style);
		dropTarget2.setTransfer(transferAgents);
		dropTarget2.addDropListener(listener);
	}

	/**
	 * Adds a flow from a reference under a wait cursor. If the model cannot load it, the error is
	 * shown and null returned. Otherwise a row is created and selected; a flow that is not ready
	 * goes through editNew, and cancelling disposes the row and returns null.
	 */
	public FlowProperties addNewFlow(FlowReference flowReference) {
		FlowProperties newFlowData = null;

		try {
			// Every return path below stops the wait cursor again, so start and stop stay paired.
			CursorStock.startWaitCursor(parentUI.getShell());
			newFlowData = walletModel.addNewFlow(flowReference);
		} catch (ExceptionCantLoadFlowHistory e) {
			MessageInfo messageInfo = e.getMessageInfo();
			if (messageInfo != null) {
				MessageInfoDialog showMessage = new MessageInfoDialog(tableTree.getShell(), messageInfo);
				showMessage.showDialog();
			}
			CursorStock.stopWaitCursor(parentUI.getShell());
			return null;
		}

		TreeItem item = new TreeItem(wallet, SWT.NONE);
		// The row starts with no children until uiUpdateFlowColumn sets the count from the
		// history.
		item.setItemCount(0); // not yet history
		setItemId(item, new ItemIdentifier(walletModel.getWalletId(), newFlowData.getUniqueId()));

		// The new row is selected and the parent notified before editNew runs.
		tableTree.setSelection(item);
		selectionChange();

		if (!newFlowData.isReady()) {
			if (!parentUI.editNew()) {
				item.dispose();
				selectionChange();
				CursorStock.stopWaitCursor(parentUI.getShell());
				return null;
			}

			// Only a flow that was not ready is passed to walletModel.addFlow here, and only after
			// editing succeeds.
			walletModel.addFlow(newFlowData);
		}

		// The map entry is added only once the flow is kept, so a cancelled flow leaves no entry
		// behind.
		mapGraphicFlow.put(newFlowData.getUniqueId(), item);
		uiUpdateFlowColumn(item, newFlowData, true);

		CursorStock.stopWaitCursor(parentUI.getShell());

		return newFlowData;
	}

	/**
	 * Delete the flow, no prompt. The calling program must prompt it
	 * 
	 * @param flowData
	 * @return UI deleted model
	 */
	public FlowProperties deleteFlow(FlowProperties flowData) {
		// Removes the flow's row from the map and disposes it, then deletes the flow from the
		// model and returns the deleted model object, which moveElement reinserts; the flow must
		// have a row in mapGraphicFlow.
		String flowId = flowData.getUniqueId();
		TreeItem item = mapGraphicFlow.remove(flowId);
		item.dispose();

		FlowProperties dataTmpFlow = walletModel.deleteFlow(new ItemIdentifier(walletModel.getWalletId(), flowId));
		selectionChange();

		return dataTmpFlow;
	}

	/**
	 * Add the flow at the index position
	 * 
	 * @param flowData
	 * @param position
	 *            (if invalid, at the end of the list)
	 */
	public void addFlow(FlowProperties flowData, int position) {
		// A position in the range 0 to itemCount-1 inserts the row there; any other value appends
		// it. Example: with 3 rows, position 3 or -1 appends. The same position is passed to
		// walletModel.addFlow.
		TreeItem item = null;

		if (position >= 0 && position < wallet.getItemCount()) {
			// Insert at index position
			item = new TreeItem(wallet, SWT.NONE, position);
		} else {
			item = new TreeItem(wallet, SWT.NONE);
		}

		item.setItemCount(0); // no history yet

		walletModel.addFlow(flowData, position);

		// The identifier is stored before uiUpdateFlowColumn, which reads it back through
		// getItemId when rebuilding the children.
		setItemId(item, new ItemIdentifier(walletModel.getWalletId(), flowData.getUniqueId()));
		mapGraphicFlow.put(flowData.getUniqueId(), item);
		uiUpdateFlowColumn(item, flowData, true);

		tableTree.setSelection(item);
		selectionChange();
	}

	/**
	 * Sets the column titles in the current language, then redraws every flow row, whose date and
	 * no-time-limit texts also come from LocaleMessageManager.
	 */
	public void changeLanguage() {
		flowname.setText(LocaleMessageManager.getInstance().getMessage("$ui.FlowName"));
		status.setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
		lastsync.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncDate"));
		schedule.setText(LocaleMessageManager.getInstance().getMessage("$ui.Schedule"));
		duration.setText(LocaleMessageManager.getInstance().getMessage("$ui.Duration"));

		updateAllItems();

		// The panel may not exist yet when this runs.
		if (noFlowPanel != null) {
			noFlowPanel.changeLanguage();
		}
	}

	/**
	 * Update all graphics elements
	 */
	public void updateAllItems() {
		// Only the top-level rows are passed; their children are rebuilt through
		// uiUpdateFlowColumn.
		if (tableTree != null && !tableTree.isDisposed()) {
			uiUpdateAllItems(tableTree.getItems(), FLOWCOL);
		}
	}

	/**
	 * Update all graphics elements
	 * 
	 * @param items
	 * @param column
	 */
	private void uiUpdateAllItems(TreeItem items[], int column) {
		CursorStock.startWaitCursor(parentUI.getShell());

		if (items == null) {
			return;
		}

		// Only rows whose identifier is a flow are redrawn, each with its children rebuilt.
		for (int i = 0; i < items.length; i++) {
			if (getItemId(items[i]).isFlow()) {
				FlowProperties flowData = walletModel.getFlow(getItemId(items[i]));
				if (flowData != null) {
					uiUpdateFlowColumn(items[i], flowData, true);
				}
			}
		}

		CursorStock.stopWaitCursor(parentUI.getShell());
	}

	/**
	 * Change wallet model and display
	 * 
	 * @param data
	 *            New model
	 */
	public void displayWallet(WalletModel data) {
		// Replaces the model, then rebuilds every row from it.
		walletModel = data;
		displayWallet();
	}

	/**
	 * Remove the current wallet and display the new one
	 */
	private void displayWallet() {
		// Rows and map entries are cleared first so that no mapping points to a row of the
		// previous wallet.
		unDisplayWallet();

		if (tableTree == null || tableTree.isDisposed()) {
			return;
		}

		// Add the flows
		Iterator<FlowProperties> iterFlow = walletModel.getFlowIterator();
		while (iterFlow.hasNext()) {
			FlowProperties flowData = iterFlow.next();

			// One top-level row per flow, in the model's iterator order; each gets its map entry
			// and identifier before uiUpdateFlowColumn, which needs the identifier to rebuild the
			// children.
			TreeItem item = new TreeItem(wallet, SWT.NONE);
			item.setItemCount(0);

			mapGraphicFlow.put(flowData.getUniqueId(), item);

			setItemId(item, new ItemIdentifier(walletModel.getWalletId(), flowData.getUniqueId()));

			uiUpdateFlowColumn(item, flowData, true);
		}
	}

	/**
	 * Fill a history item of the flow from its model
	 * 
	 * @param flowHistory
	 * @param flowData
	 * @param flowHistoryItemIdx
	 */
	private void uiUpdateFlowHistoryItem(TreeItem flowHistory, FlowProperties flowData, int flowHistoryItemIdx) {
		// flowHistoryItemIdx is the child row's index from SetData, so child rows must stay in the
		// same order as getHistoryItems; flowHistory here is the child row itself.
		FlowHistoryItemProperties flowHistoryItemData = (FlowHistoryItemProperties) flowData.getHistoryItems().get(flowHistoryItemIdx);
		uiUpdateFlowHistoryItemColumn(flowHistory, flowHistoryItemData);
	}

	/**
	 * Finds the row from the identifier's flow id and child index and redraws it; nothing happens
	 * if the row or the model item is missing.
	 */
	public void updateFlowHistoryItemColumn(ItemIdentifier flowHistoryId) {
		FlowHistoryItemProperties flowHistoryItemData;
		TreeItem itemFlowHistory = getFlowHistoryItemFromItemId(flowHistoryId);
		flowHistoryItemData = walletModel.getFlowHistoryItem(flowHistoryId);

		if (itemFlowHistory != null && flowHistoryItemData != null) {
			uiUpdateFlowHistoryItemColumn(itemFlowHistory, flowHistoryItemData);
		}
	}

	/**
	 * Assign data to a generic flow item
	 * 
	 * @param flowHistoryItem
	 * @param flowHistoryItemData
	 */
	private void uiUpdateFlowGeneric(TreeItem flowHistoryItem, BaseProperties flowHistoryItemData) {
		// Fills all five columns of a row from a BaseProperties and stores matching tooltip texts
		// under TIP_TEXT to TIP_TEXT4; the schedule column comes from the wallet's next schedule.
		String text;

		flowHistoryItem.setData("TIP_TEXT", flowHistoryItemData.getName());
		flowHistoryItem.setText(FLOWCOL, flowHistoryItemData.getName());
		flowHistoryItem.setImage(FLOWCOL, UIUtil.getIcon(tableTree.getDisplay(), flowHistoryItemData.getIcon16Name()));

		StatusInfo statusInfo = flowHistoryItemData.getStatus();
		UIUtil.updateStatusColumn(flowHistoryItem, STATUSCOL, statusInfo, "");

		text = LocaleMessageManager.getInstance().getUserDateTimeString(flowHistoryItemData.getDate());
		flowHistoryItem.setText(LSDCOL, text);
		flowHistoryItem.setData("TIP_TEXT2", text);

		text = walletModel.getWallet().getNextSchedule(walletModel.getWallet());
		flowHistoryItem.setText(SCHEDULECOL, text);
		flowHistoryItem.setData("TIP_TEXT3", text);

		// A missing duration is shown as the localized no-time-limit text.
		if (flowHistoryItemData.getDuration() != null) {
			text = flowHistoryItemData.getDuration().toString();
		} else {
			text = LocaleMessageManager.getInstance().getMessage("$ui.NoTimeLimit");
		}

		flowHistoryItem.setText(DURATIONCOL, text);
		flowHistoryItem.setData("TIP_TEXT4", text);
	}

	/**
	 * Looks the flow up by its unique id; if the model no longer has it, nothing is redrawn.
	 */
	public void updateFlowColumn(String flowId, boolean redraw) {
		FlowProperties flowData = walletModel.getFlow(new ItemIdentifier(walletModel.getWalletId(), flowId));
		if (flowData != null) {
			TreeItem flowItem = (TreeItem) mapGraphicFlow.get(flowId);
			uiUpdateFlowColumn(flowItem, flowData, redraw);
		}
	}

	/**
	 * Assign data to the flow
	 * 
	 * @param flow
	 * @param flowData
	 * @param redraw
	 *            true to rebuild the history children
	 */
	private void uiUpdateFlowColumn(TreeItem flow, FlowProperties flowData, boolean redraw) {
		// The flow's status is derived from its history: the first item whose status is 4 or 5, or
		// 1 or 2, gives its status to the flow with phase 16, and 1 or 2 also copy its message
		// info. Example: statuses 0, 5, 1 give the flow status 5. This runs before the row check,
		// so the model is updated even without a row.
		List<FlowHistoryItemProperties> allHistoryItems = flowData.getHistoryItems();
		boolean bExceptionFound = true;
		Iterator<FlowHistoryItemProperties> iterItem = allHistoryItems.iterator();
		StatusInfo status = flowData.getStatus();

		// the flow takes the status of the first history item in one of these states
		while (iterItem.hasNext()) {
			FlowHistoryItemProperties props = iterItem.next();
			int type = props.getStatus().getStatus();
			if (type == 4 || type == 5) {
				status.setStatus(type);
				status.setPhase(16); // reset phase
				bExceptionFound = false;
				break;
			} else if (type == 1 || type == 2) {
				status.setStatus(type);
				status.setPhase(16); // reset phase
				status.setMessageInfo(props.getStatus().getMessageInfo());
				bExceptionFound = false;
				break;
			}
		}

		// No history item matched, so the flow status is set to 0.
		if (bExceptionFound) {
			flowData.getStatus().setStatus(0);
		}

		// From here on only the row is touched, so a missing or disposed row stops the method.
		if (flow == null || flow.isDisposed()) {
			return;
		}

		uiUpdateFlowGeneric(flow, flowData);

		// Bold only when the flow is enabled and has at least one selected history item.
		if (!flowData.isDisabled() && flowData.countSelectedItems() > 0) {
			flow.setFont(FLOWCOL, itemFontBold);
		} else {
			flow.setFont(FLOWCOL, flow.getDisplay().getSystemFont()); // restore original font
		}

		// The tooltip is the flow name, plus the channel description on a new line when it is
		// non-empty and differs from the name.
		String toolTip = flowData.getName();
		if (flowData.getHistory().getRssChannel() != null) {
			// description which duplicates the flow name are not very interesting to display
			String desc = flowData.getHistory().getRssChannel().getDescription();
			if (desc != null && !desc.equals("") && desc.compareTo(toolTip) != 0) {
				toolTip += "\n" + desc;
			}
		}
		flow.setData("TIP_TEXT", toolTip);
		// The checkbox is the inverse of the disabled flag, matching what the check listener
		// writes.
		flow.setChecked(!flowData.isDisabled());

		// Rebuilding the children: the count is first set to 0 to discard the old child rows, then
		// to the history size, and the virtual tree refills them through SetData. Drawing is
		// suspended while this happens.
		if (redraw) {
			tableTree.setRedraw(false);

			walletModel.resetStatusOnDevice(getItemId(flow));
			flow.setItemCount(0);
			flow.setItemCount(flowData.getHistory().countItems());

			tableTree.setRedraw(true);
		}
	}

	/**
	 * Assign data to the history item
	 * 
	 * @param itemFlowHistory
	 *            History to update
	 * @param flowHistoryItemData
	 *            Model of the history item
	 */
	private void uiUpdateFlowHistoryItemColumn(TreeItem itemFlowHistory, FlowHistoryItemProperties flowHistoryItemData) {
		// A null or disposed row is ignored.
		if (itemFlowHistory == null || itemFlowHistory.isDisposed()) {
			return;
		}

		// An unselected item is disposed instead of drawn when either the SHOWONLYSELECTEDHISTORY
		// property or showSelectedOnlyMode is on.
		if (!flowHistoryItemData.isSelected() && (ApplicationProperties.getInstance().getBooleanValue(false, "SHOWONLYSELECTEDHISTORY") || showSelectedOnlyMode)) {
			// This item must not be displayed
			// We dispose it
			itemFlowHistory.dispose();
			return;
		}

		// A custom title takes precedence over the feed title.
		String strTitle = flowHistoryItemData.getCustomTitle();
		if (strTitle == null) {
			strTitle = flowHistoryItemData.getTitle();
		}

		// The tooltip is the title, followed on a new line by the RSS summary when it is
		// non-empty.
		String str = new String(strTitle);
		if (flowHistoryItemData.getRssItem().getSummary() != null && !flowHistoryItemData.getRssItem().getSummary().equals("")) {
			str = str + "\n" + flowHistoryItemData.getRssItem().getSummary();
		}
		itemFlowHistory.setData("TIP_TEXT", str);

		itemFlowHistory.setText(FLOWCOL, strTitle);
		itemFlowHistory.setImage(FLOWCOL, UIUtil.getIcon(tableTree.getDisplay(), flowHistoryItemData.getIcon16Name()));
		// The identifier is rebuilt from the wallet id, the parent flow's id and the row's current
		// index under its parent, so it follows the row's position.
		ItemIdentifier walletId = walletModel.getWalletId();
		ItemIdentifier flowId = getItemId(itemFlowHistory.getParentItem());
		setItemId(itemFlowHistory, new ItemIdentifier(walletId.getWalletId(), flowId.getFlowId(), itemFlowHistory.getParentItem().indexOf(itemFlowHistory)));

		String flowHistoryItemId = flowHistoryItemData.getUniqueId();

		// The status column is drawn after a device check, with no progress text.
		uiUpdateFlowHistoryItemStatus(itemFlowHistory, flowHistoryItemData, "");
		String text = LocaleMessageManager.getInstance().getUserDateTimeString(flowHistoryItemData.getDate());
		itemFlowHistory.setData("TIP_TEXT2", text);
		itemFlowHistory.setText(LSDCOL, text);
		// SCHEDULECOL is common to all flow items, we do not modify it it here

		if (flowHistoryItemData.getDuration() != null) {
			text = flowHistoryItemData.getDuration().toString();
		} else {
			text = LocaleMessageManager.getInstance().getMessage("$ui.NoTimeLimit");
		}

		itemFlowHistory.setText(DURATIONCOL, text);
		itemFlowHistory.setData("TIP_TEXT4", text);

		// Bold only when the item is selected and its parent flow is checked.
		if (flowHistoryItemData.isSelected() && itemFlowHistory.getParentItem().getChecked()) {
			itemFlowHistory.setFont(FLOWCOL, itemFontBold);
		} else {
			itemFlowHistory.setFont(FLOWCOL, itemFlowHistory.getDisplay().getSystemFont());
		}

		final TreeItem fFlowHistoryItem = itemFlowHistory;
		final FlowHistoryItemProperties fFlowHistoryItemData = flowHistoryItemData;

		// The checkbox is set in a later event loop pass through asyncExec; by then the row may be
		// gone, so it is checked for disposal first.
		wallet.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Set the selection checkbox later, once the item is still alive
				if (fFlowHistoryItem == null || fFlowHistoryItem.isDisposed())
					return;
				
				fFlowHistoryItem.setChecked(fFlowHistoryItemData.isSelected());
			}
		});

	}

	/**
	 * Check the history item against the target device and update its status column
	 * 
	 * @param itemFlowHistory
	 * @param flowHistoryItemData
	 * @param strProgressSize
	 */
	private void uiUpdateFlowHistoryItemStatus(TreeItem itemFlowHistory, FlowHistoryItemProperties flowHistoryItemData, String strProgressSize) {

		// The device check updates the model even when no row is given.
		flowHistoryItemData.checkItemOnDevice(parentUI.getTargetDeviceInstance(), false);

		if (itemFlowHistory != null) {
			UIUtil.updateStatusColumn(itemFlowHistory, STATUSCOL, flowHistoryItemData.getStatus(), strProgressSize);
		}
	}

	/**
	 * Move the flow up or down if possible
	 * 
	 * @param flowData
	 * @param move
	 */
	public void moveElement(FlowProperties flowData, int move) {
		// Moves a flow by deleting it and reinserting it at its old index plus move. Example:
		// index 2 with MOVEUP becomes 1. A target outside the row range appends the flow, as in
		// addFlow. The index is read before deleteFlow disposes the row.
		String flowId = flowData.getUniqueId();
		TreeItem item = (TreeItem) mapGraphicFlow.get(flowId);
		int position = tableTree.indexOf(item);
		FlowProperties dataTmpFlow = deleteFlow(flowData);
		addFlow(dataTmpFlow, position + move);

		selectionChange();
	}

	/**
	 * Select all items
	 */
	public void selectAll() {
		// Selects every mapped flow row but no history rows; the selection follows the HashMap's
		// iteration order.
		Vector<TreeItem> vecItem = new Vector<TreeItem>();

		Iterator<String> iterFlowData = mapGraphicFlow.keySet().iterator();
		while (iterFlowData.hasNext()) {
			vecItem.add((TreeItem) mapGraphicFlow.get(iterFlowData.next()));
		}

		TreeItem arrItem[] = new TreeItem[vecItem.size()];
		arrItem = vecItem.toArray(arrItem);
		tableTree.setSelection(arrItem);
		tableTree.setFocus();
		selectionChange();
	}

	/**
	 * Remove the current model and display
	 */
	private void unDisplayWallet() {
		// Rows and map entries are removed together so the map never points at a removed row.
		if (tableTree != null && !tableTree.isDisposed()) {
			tableTree.removeAll();
		}
		mapGraphicFlow.clear();
	}

	/**
	 * Get the graphical item of the flow from the flow identifier
	 * 
	 * @param id
	 * @return the graphical item or null if not found
	 */
	private TreeItem getFlowItemFromItemId(ItemIdentifier id) {
		// Returns null when the identifier has no flow id, when the flow is not mapped, or when
		// its row is disposed.
		if (id.getFlowId() != null) {
			TreeItem flowHistory = (TreeItem) mapGraphicFlow.get(id.getFlowId());
			if (flowHistory != null && !flowHistory.isDisposed()) {
				return flowHistory;
			}
		}
		return null;
	}

	/**
	 * Get the history item (from the identifier)
	 * 
	 * @param id
	 * 
	 * @return the history item or null if not found
	 */
	private TreeItem getFlowHistoryItemFromItemId(ItemIdentifier id) {
		// A negative history index means the identifier names no history item.
		int idx = id.getFlowHistoryItemId();
		if (idx >= 0) {
			TreeItem flow = getFlowItemFromItemId(id);
			if (flow != null && flow.getItemCount() > idx) {
				return flow.getItem(idx);
			}
		}
		return null;
	}

	/**
	 * Same lookup as above, for a caller that already has the flow row.
	 */
	private TreeItem getFlowHistoryItemFromItemId(ItemIdentifier id, TreeItem flow) {
		int idx = id.getFlowHistoryItemId();
		if (idx >= 0 && flow != null && flow.getItemCount() > idx) {
			return flow.getItem(idx);
		}
		return null;
	}

	/**
	 * Set the flow/history identifier in the associated graphical item
	 * 
	 * @param item
	 * @param id
	 */
	private void setItemId(TreeItem item, ItemIdentifier id) {
		item.setData(IID, id);
	}

	/**
	 * Get the Flow / History identifier from the graphical items
	 * 
	 * @param item
	 * @return
	 */
	private ItemIdentifier getItemId(TreeItem item) {
		// Returns the stored identifier; a child row without one gets an identifier built from its
		// parent's identifier and its index. Example: the third child under flow F gives wallet,
		// F, 2. A top-level row without a stored identifier returns null.
		ItemIdentifier id = (ItemIdentifier) item.getData(IID);

		if (id == null && item.getParentItem() != null) {
			// history item without stored id: derive it from its parent
			ItemIdentifier flowId = getItemId(item.getParentItem());

			int childId = item.getParentItem().indexOf(item);
			id = new ItemIdentifier(flowId.getWalletId(), flowId.getFlowId(), childId);
		}

		return id;
	}

	/**
	 * Set Progress on the user interface
	 * 
	 * @param itemId
	 *            Identifier of the progressed item
	 * @param value
	 *            progress phase
	 * @param progressValue
	 *            progress value (size or percentage)
	 * @param progressType
	 *            progress flags (size information, error, error message)
	 * @param indicator
	 *            indicator from which the event come from
	 */

	public void setProgress(ItemIdentifier itemId, int value, long progressValue, int progressType, ProgressIndicator indicator) {
		// Writes a progress report into the model status of the named history item, or of the flow
		// when no history row matches, redraws the affected rows, and forwards the report to
		// MainProgress. A disposed tree ignores the report.
		if (tableTree.isDisposed()) {
			return;
		}

		TreeItem itemHistory;

		String str = "";
		boolean bIndicateError = false;
		StatusInfo phase = null;
		TreeItem itemFlow;
		FlowHistoryItemProperties flowHistoryItemData = null;
		FlowProperties flowData = null;
		boolean bScavengingHistoryItem = false;

		// The phase value picks the status text; phases not listed leave it empty, and 4096 and
		// 65536 both show the transforming text.
		switch (value) {
		case 16:
			str = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
			break;
		case 256:
			str = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");
			break;
		case 4096:
			str = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
			break;
		case 65536:
			str = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
			break;
		case 1048576:
			str = LocaleMessageManager.getInstance().getMessage("$ui.Copying");
			break;
		}

		// itemId names either a flow alone or a flow plus a history index; the history row is
		// searched under the flow row already found.
		itemFlow = getFlowItemFromItemId(itemId);
		itemHistory = getFlowHistoryItemFromItemId(itemId, itemFlow);
		if (itemHistory != null && !itemHistory.isDisposed()) {
			flowHistoryItemData = walletModel.getFlowHistoryItem(getItemId(itemHistory));

			// When no model matches the row's identifier, the row's index under the flow is used
			// instead, through the flow model's history list or through a new identifier made from
			// itemId and that index; bScavengingHistoryItem then stops this row from being redrawn
			// below.
			if (flowHistoryItemData == null) {
				// no model found for the item id: look the history item up by its index
				bScavengingHistoryItem = true;

				int historyItemId = itemFlow.indexOf(itemHistory);
				flowData = walletModel.getFlow(itemId);
				if (flowData != null) {
					// flowdata is set, pick up associated history by index
					flowHistoryItemData = (FlowHistoryItemProperties) flowData.getHistoryItems().get(historyItemId);
				} else {
					ItemIdentifier tmpItemId = new ItemIdentifier(itemId, historyItemId);
					flowHistoryItemData = walletModel.getFlowHistoryItem(tmpItemId);
				}
			}

			if (flowHistoryItemData != null) {
				phase = flowHistoryItemData.getStatus();
			}
		} else if (itemFlow != null && !itemFlow.isDisposed()) {
			// No history row, but the flow row exists: the flow's own status is updated.
			flowData = walletModel.getFlow(itemId);
			phase = flowData.getStatus();
		} else {
			// Nothing to display?
			return;
		}

		if (phase == null) {
			return;
		}

		// Status type is 4 by default and 5 when progressValue is positive; the text then becomes
		// a short size when bit 2 is set, or a percentage otherwise. Example: 42 without bit 2
		// shows 42%.
		int nProgressType = 4;
		if (progressValue > 0) {
			nProgressType = 5;
			if ((progressType & 2) == 2) {
				str = LocaleMessageManager.getInstance().getShortSize(progressValue);
			} else {
				str = "" + progressValue + '%';
			}
		}

		// Bit 4 marks an error: status type 0 and the error path below.
		if ((progressType & 4) == 4) {
			nProgressType = 0;
			bIndicateError = true;
		}

		// Item error..
		if (bIndicateError) {
			MessageInfo messageInfo = null;

			// Bit 8 attaches a message, taken from the indicator's last exception or from a
			// generic error, and sets status type 2; the error path also clears the progress text,
			// and the non-error path clears any message info.
			if ((progressType & 8) == 8) {
				if (indicator.getLastException() != null) {
					messageInfo = indicator.getLastException().getMessageInfo();
				} else {
					messageInfo = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", null);
				}

				nProgressType = 2;
			}

			str = "";
			phase.setMessageInfo(messageInfo);
		} else {
			phase.setMessageInfo(null);
		}

		// Status and phase are written into the model object in every case that gets this far.
		phase.setStatus(nProgressType);
		phase.setPhase(value);

		// Without error, only the history item's status column gets the progress text; with an
		// error, the whole history row is redrawn and then the flow row, so the flow takes up the
		// error status through uiUpdateFlowColumn.
		if (flowHistoryItemData != null) {
			if (!bIndicateError) {
				if (!bScavengingHistoryItem) {
					uiUpdateFlowHistoryItemStatus(itemHistory, flowHistoryItemData, str);
				}
			} else {
				if (!bScavengingHistoryItem) {
					uiUpdateFlowHistoryItemColumn(itemHistory, flowHistoryItemData);
				}
				ItemIdentifier flowHistoryId = new ItemIdentifier(itemId.getWalletId(), itemId.getFlowId());
				flowData = walletModel.getFlow(flowHistoryId);
				uiUpdateFlowColumn(itemFlow, flowData, false); // Display the error & message items
			}
		} else if (flowData != null) {
			// For a flow-level report, an error with the 0x100000 bit, the phase shown as copying,
			// redraws the flow column; anything else updates only its status column with the
			// progress text.
			if (bIndicateError & (value & 0x100000) == 0x100000) {
				// error during the copy phase: display the error message on the flow directly
				uiUpdateFlowColumn(itemFlow, flowData, false);
			} else {
				UIUtil.updateStatusColumn(itemFlow, STATUSCOL, flowData.getStatus(), str);
			}
		}

		// Each report that reaches this point is forwarded as a ProgressEvent that uses the same
		// identifier as source and target.
		ProgressEvent progressEvent = new ProgressEvent(itemId, itemId, indicator);
		progressEvent.setProgressValue(progressValue);
		progressEvent.setProgressDescription(str);
		progressEvent.setProgressPhase(value);
		progressEvent.setProgressType(progressType);
		MainProgress.getInstance().fireProgressEvent(progressEvent);
	}

	/**
	 * Disposes every current menu item so the menu can be rebuilt.
	 */
	private void clearContextMenu() {
		if (contextMenu != null) {
			MenuItem items[] = contextMenu.getItems();
			for (int i = 0; i < items.length; i++) {
				items[i].dispose();
			}
		}
	}

	public Menu getContextMenu() {
		return contextMenu;
	}

	/**
	 * Dispatch by selection counts: several rows give the item menu if any history row is among
	 * them, else the general menu; a single history row gives the item menu and a single flow the
	 * flow menu. Example: a flow plus its child gives the item menu.
	 */
	private void updateContextMenu() {
		Vector<Integer> type = getSelectedType();
		int wallet = type.elementAt(WALLETCNT).intValue();
		int flow = type.elementAt(FLOWCNT).intValue();
		int history = type.elementAt(HISTORYCNT).intValue();

		if (wallet + flow + history > 1) {
			if (wallet + history > 0) {
				createContextMenuItem();
			} else {
				createContextMenuGeneral();
			}
		} else if (wallet == 1) {
			createContextMenuWallet();
		} else if (history == 1) {
			createContextMenuItem();
		} else {
			createContextMenuFlow();
		}
	}

	/**
	 * Set the correct selection
	 * 
	 * @param treeItem
	 *            The clicked item, or null for a shift selection
	 */
	private void checkSelection(TreeItem treeItem) {
		// Acts only when more than one row is selected. The selection is copied into a list; for a
		// shift selection every entry drops its selected ancestors and descendants, while for a
		// click only the clicked row's are dropped. The tree is updated only when something was
		// removed. Example: flow F and its child H selected, click on H leaves only H.
		boolean unSelect = false;
		TreeItem arrItem[] = tableTree.getSelection();

		if (arrItem.length > 1) {
			/* Prepare the selection */
			Vector<TreeItem> tableItem = new Vector<TreeItem>();

			// All the root items
			for (int i = arrItem.length - 1; i >= 0; i--) {
				tableItem.add(arrItem[i]);

				if (treeItem == null) {
					// Shift selection -> check the selection
					// By unselecting the children and parents if needed
					unSelect |= unSelectParents(arrItem[i], tableItem);
					unSelect |= unSelectChildren(arrItem[i], tableItem);
				}
			}

			if (treeItem != null) {
				// Because the click add the selection
				// I do the unselect later so the last item is the
				// clicked item
				unSelect |= unSelectParents(treeItem, tableItem);
				unSelect |= unSelectChildren(treeItem, tableItem);
			}

			if (tableItem.size() > 0 && unSelect) {
				arrItem = tableItem.toArray(new TreeItem[tableItem.size()]);
				tableTree.setSelection(arrItem);
			}
		}
	}

	/**
	 * Every change to the selection is reported to the parent editor, which drives its actions.
	 */
	private void selectionChange() {
		parentUI.selectionChange();
	}

	public Tree getTableTree() {
		return tableTree;
	}

	/**
	 * Create & get an object containing the informations of the selected tree items ie the number of wallets + flows + rssitems in the current selection
	 * 
	 * @return a Vector with this info, the "semantic" of the information is given by the integer constants WALLETCNT, FLOWCNT & HISTORYCNT used
	 *         as indexes
	 */
	public Vector<Integer> getSelectedType() {
		// Top-level rows are counted as flows and child rows as history items; the wallet count is
		// added as well, and the three values are stored at the WALLETCNT, FLOWCNT and HISTORYCNT
		// indexes.
		Vector<Integer> vecTypes = new Vector<Integer>();

		TreeItem arrSelectCurrent[] = tableTree.getSelection();

		int nWallet = 0;
		int nFlow = 0;
		int nHistory = 0;

		for (int i = 0; i < arrSelectCurrent.length; i++) {
			if (arrSelectCurrent[i].getParentItem() == null) {
				nFlow++;
			} else {
				nHistory++;
			}
		}

		vecTypes.add(WALLETCNT, Integer.valueOf(nWallet));
		vecTypes.add(FLOWCNT, Integer.valueOf(nFlow));
		vecTypes.add(HISTORYCNT, Integer.valueOf(nHistory));

		return vecTypes;
	}

	/**
	 * Select all the flows with the flowId identifier
	 * 
	 * @param flowId
	 */
	public void selectFlows(ItemIdentifier flowId[]) {
		// Matching uses ItemIdentifier equality through the HashSet.
		Set<ItemIdentifier> setFlowId = new HashSet<ItemIdentifier>();
		int i;

		for (i = 0; i < flowId.length; i++) {
			setFlowId.add(flowId[i]);
		}

		TreeItem items[] = tableTree.getItems();

		TreeItem newSelection[] = new TreeItem[flowId.length];
		i = 0;
		// Matching top-level rows are expanded and selected, and all others are collapsed; the
		// tree then scrolls to the selection.
		for (int wallet = 0; wallet < items.length; wallet++) {
			if (setFlowId.contains(getItemId(items[wallet]))) {
				items[wallet].setExpanded(true);
				newSelection[i++] = items[wallet];
			} else {
				items[wallet].setExpanded(false);
			}
		}

		tableTree.setSelection(newSelection);
		tableTree.showSelection();
		selectionChange();
	}

	private void createNoFlowMessage(Composite pane) {
		// The panel gets the same skin style bits as the tree and fills the same area.
		int style = Skinner.getInstance().getStyleBits(".tree", pane, 0);
		this.noFlowPanel = new NoFlowPanel(pane, style, parentUI);
		this.noFlowPanel.pack();

		FormData fd;
		fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.left = new FormAttachment(0);
		fd.bottom = new FormAttachment(100);
		fd.right = new FormAttachment(100);
		noFlowPanel.setLayoutData(fd);
	}

	public void showTree() {
		// Each check guards a widget that may already be disposed when the pane is closing.
		if (!this.tableTree.isDisposed())
			tableTree.setVisible(true);

		if (!this.noFlowPanel.isDisposed())
			noFlowPanel.setVisible(false);
	}

	public void hideTree() {
		if (!this.tableTree.isDisposed())
			tableTree.setVisible(false);

		if (!this.noFlowPanel.isDisposed())
			noFlowPanel.setVisible(true);
	}
}
