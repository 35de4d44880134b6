package com.galretia.userinterface.walleteditor;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.FlowPropertiesHistory;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tab for modifying HISTORY information : - check boxes for keeping source and output
 * history - list of history items with a refresh button
 */

/**
 * Tab that display history info
 * 
 */
public final class TabHistory extends Composite {
	/**
	 * Outer margin shared with TabSchedule, which reuses it for its own group layout.
	 */
	public static final int MARGIN = 8;
	private static final int VSPACING = 10;
	private static final int LISTHEIGHT = 200;
	private static final int LISTMINWIDTH = 200;
	private static final int VSEPARATOR = 10;
	private static final int THREECOL = 3;

	// history
	private Button keepDataSource;
	private Button keepOutput;

	/**
	 * Copies the two check boxes and every row's check mark into the flow's history object before
	 * returning it, so the caller always gets what is on screen.
	 */
	public FlowPropertiesHistory getHistory() {
		flowProp.getHistory().setKeepSourceHistory(keepDataSource.getSelection());
		flowProp.getHistory().setKeepOutputHistory(keepOutput.getSelection());
		updateHistorySelection();
		return flowProp.getHistory();
	}

	private Table itemList;

	private FlowProperties flowProp;
	private ControlAdapter itemListResizeListener;
	private List<FlowHistoryItemProperties> hiList;

	/**
	 * Create panel for setting history options : - check boxes for keeping or not
	 * datasource and output history - list of history items (name / date for each) to
	 * choose from - select all, deselect all and refresh buttons
	 * 
	 * @param parent composite in which UI elements will be displayed
	 * @param flowProp reference to the flow properties
	 */
	public TabHistory(Composite parent, FlowProperties flowProp) {
		super(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, this);
		this.flowProp = flowProp;
		// Must run before fillGroupHistory, which ends with updateHistoryList(true) and sets the
		// check boxes created here.
		createHistoryGroup(this);

		// the sync part of the dialog
		GroupDD syncGroup = new GroupDD(this, SWT.NONE, null);
		syncGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		syncGroup.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.HistorySync"));
		GridLayout gli = new GridLayout(THREECOL, false);
		gli.marginHeight = MARGIN;
		gli.marginWidth = MARGIN;
		gli.verticalSpacing = VSPACING;
		syncGroup.setLayout(gli);
		fillGroupHistory(syncGroup.getGroup());
	} // TabHistory

	/**
	 * Fill the history part of Sync Tab
	 * 
	 * @param parent parent composite
	 */
	private void fillGroupHistory(Composite parent) {
		GridData table_gd = new GridData(GridData.FILL_BOTH);
		table_gd
				.horizontalSpan = THREECOL;
		table_gd
				.heightHint = LISTHEIGHT;
		table_gd
				.minimumWidth = LISTMINWIDTH;

		// The table is virtual: rows are filled on demand by the SetData listener, so row i must
		// always map to hiList entry i.
		itemList = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.VIRTUAL);
		Skinner.getInstance().skinThis(null, itemList);
		itemList.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = event.index;
				// Guards against a SetData request for an index past the end of the current list.
				if (index < hiList.size()) {
					// history items are kept from the last load of flowProp
					FlowHistoryItemProperties flowHistoryItem = hiList.get(index);
					updateVirtualItem(item, flowHistoryItem);
				} // if (index < hiList.size())
			} // public void handleEvent(Event event)
		});

		itemList.setLayoutData(table_gd);
		itemList.setHeaderVisible(true);
		TableColumn column = new TableColumn(itemList, SWT.NONE);
		column.setMoveable(false);
		column.setResizable(false);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
		column = new TableColumn(itemList, SWT.NONE);
		column.setMoveable(false);
		column.setResizable(false);
		column.setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
		// Refits the columns each time the table is resized.
		itemListResizeListener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				sizeColumns();
			}
		};
		itemList.addControlListener(itemListResizeListener);

		Button selectAllButton = new Button(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, selectAllButton);
		selectAllButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.SelectAllButton"));
		selectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false));
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectAll(true);
			}
		});
		Button unselectAllButton = new Button(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, unselectAllButton);
		unselectAllButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.DeselectAllButton"));
		unselectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false));
		unselectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectAll(false);
			}
		});
		Button refreshButton = new Button(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, refreshButton);
		refreshButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.RefreshHistory"));
		refreshButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Check marks are pushed into the current items before the history is
					// reloaded, and the check boxes are left as the user set them (false).
					CursorStock.startWaitCursor(itemList.getShell());
					// update data based on whats on UI
					updateHistorySelection();
					flowProp.updateHistory();
					// refresh UI
					updateHistoryList(false);
					// The wait cursor is stopped on both the success path and the load-failure
					// path.
					CursorStock.stopWaitCursor(itemList.getShell());
				} catch (ExceptionCantLoadFlowHistory ecn) {
					// A load failure shows a dialog only when the exception carries message info;
					// otherwise it is silently dropped.
					CursorStock.stopWaitCursor(itemList.getShell());
					MessageInfo mi = ecn.getMessageInfo();
					if (mi != null) {
						MessageInfoDialog dialog = new MessageInfoDialog(
								TabHistory.this.getShell(), mi);
						dialog.showDialog();
					} // if (mi != null)
				} // catch (ExceptionCantLoadFlowHistory ecn)
			}
		});
		// Initial fill also sets the keep check boxes from the flow properties.
		updateHistoryList(true);
	} // fillGroupHistory

	/**
	 * populates the group with the UI for setting history options : check boxes for
	 * keeping or not datasource and previous output
	 * 
	 * @return the inner composite of the group
	 */
	public Composite createHistoryGroup(Composite parent) {
		GroupDD historyGroup = new GroupDD(parent, SWT.NO_BACKGROUND, null);
		historyGroup.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.WFP_History"));
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = MARGIN;
		gl.marginWidth = MARGIN;
		gl.verticalSpacing = VSPACING;
		historyGroup.setLayout(gl);
		historyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fillHistoryGroup(historyGroup.getGroup());
		return historyGroup.getGroup();

	} // createHistoryGroup(Composite parent)

	private void fillHistoryGroup(Composite parent) {
		keepDataSource = new Button(parent, SWT.CHECK);
		Skinner.getInstance().skinThis(null, keepDataSource);
		keepDataSource.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.WFP_KeepDataSource"));

		keepOutput = new Button(parent, SWT.CHECK);
		Skinner.getInstance().skinThis(null, keepOutput);
		keepOutput.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.WFP_KeepOutput"));

	} // fillHistoryGroup(Composite parent)

	private void sizeColumns() {
		// disable itemListResizeListener
		itemList.removeControlListener(itemListResizeListener);
		int width = 0;
		// size width of column 1
		itemList.getColumn(1).pack();
		// The date column keeps its packed width and the name column gets the rest, e.g. a 400 px
		// client area with a 150 px date column gives a 250 px name column.
		width = width + (itemList.getClientArea().width - itemList.getColumn(1).getWidth());

		// resize column 0 to remaining width
		itemList.getColumn(0).setWidth(width);
		// add again listener
		itemList.addControlListener(itemListResizeListener);
	} // sizeColumns

	/**
	 * Get history from flowProperties.
	 * 
	 * @param forUI true to also set the keep history check boxes from the flow
	 * properties
	 */
	public void updateHistoryList(boolean forUI) {
		if (forUI) {
			keepDataSource.setSelection(flowProp.getHistory().isKeepSourceHistory());
			keepOutput.setSelection(flowProp.getHistory().isKeepOutputHistory());
		} // if
		// Clears old rows and their attached data first, so no row keeps an item from the previous
		// list.
		itemList.removeAll();
		// hiList is replaced before the item count is set, so SetData events for the new count
		// read the new list.
		hiList = flowProp.getHistoryItems();
		// items are filled lazily by the SetData listener
		itemList.setItemCount(hiList.size());
	} // updateHistoryList

	private void updateVirtualItem(TableItem item,
			FlowHistoryItemProperties flowHistoryItem) {
		// keep the properties on the item
		item.setData(flowHistoryItem);
		// The check mark comes from the model value, so a row rendered later shows the stored
		// selection.
		if (flowHistoryItem.isSelected()) {
			item.setChecked(true);
		} else {
			item.setChecked(false);
		} // else
		// Column 0 falls back from title (with its icon) to subtitle to summary; if all are null
		// the cell stays empty. The date cell stays empty when there is no date.
		if (flowHistoryItem.getTitle() != null) {
			item.setImage(UIUtil.getIcon(itemList.getDisplay(), flowHistoryItem
					.getIcon16Name()));
			item.setText(0, flowHistoryItem.getTitle());
		} else if (flowHistoryItem.getRssItem().getSubtitle() != null) {
			item.setText(0, flowHistoryItem.getRssItem().getSubtitle());
		} else if (flowHistoryItem.getRssItem().getSummary() != null) {
			item.setText(0, flowHistoryItem.getRssItem().getSummary());
		} // else if (flowHistoryItem.getRssItem().getSummary() != null)
		if (flowHistoryItem.getRssItem().getDate() != null)
			item.setText(1, LocaleMessageManager.getInstance().getUserDateTimeString(
					flowHistoryItem.getRssItem().getDate()));
	} // updateVirtualItem

	/**
	 * Checks or unchecks all items of the list
	 */
	private void selectAll(boolean onOff) {
		// check or uncheck all items
		TableItem[] selected = itemList.getItems();
		FlowHistoryItemProperties flowHistoryItem = null;
		for (int i = 0; i < selected.length; i++) {
			TableItem item = selected[i];
			flowHistoryItem = (FlowHistoryItemProperties) item.getData();
			// Rows never scrolled into view have no data yet; they are filled now, so a later
			// SetData cannot reset the new check mark from the model.
			if (flowHistoryItem == null) {
				flowHistoryItem = hiList.get(i);
				updateVirtualItem(item, flowHistoryItem);
			} // if (flowHistoryItem == null)
			// set new value
			item.setChecked(onOff);
		} // for
	} // selectAll()

	/**
	 * Reads selection value from UI items to PM
	 */
	private void updateHistorySelection() {
		// this function needs only to be called when item list is shown, but could be
		// called from other places : it no-ops if no item is shown
		TableItem[] currentItems = itemList.getItems();
		FlowHistoryItemProperties flowHistoryItem = null;
		for (int i = 0; i < currentItems.length; i++) {
			TableItem item = currentItems[i];
			flowHistoryItem = (FlowHistoryItemProperties) item.getData();
			// Same lazy fill as in selectAll: an unshown row takes its check mark from the model,
			// so its stored selection is kept unchanged.
			if (flowHistoryItem == null) {
				flowHistoryItem = hiList.get(i);
				updateVirtualItem(item, flowHistoryItem);
			} // if (flowHistoryItem == null)
			// set new value
			flowHistoryItem.setSelected(item.getChecked());
		} // for
	} // updateHistorySelection

}
