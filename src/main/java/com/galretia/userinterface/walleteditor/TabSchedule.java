package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.Schedule;
import com.galretia.userinterface.dialogs.EditScheduleDialog;
import com.galretia.userinterface.models.WalletProperties;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Tab that display info about Wallet's schedule
 * 
 */
public final class TabSchedule extends Composite {

	private static final int LISTHEIGHT = 100;

	/**
	 * scheduleList and schedules are kept parallel: entry i of the list shows schedule i of the
	 * vector.
	 */
	private List scheduleList;
	private Button removeButton;
	private Button editButton;
	private Button addButton;
	private Vector<Schedule> schedules = new Vector<Schedule>();

	private WalletProperties walletProp;
	/**
	 * Not null only if this is created without wallet properties
	 */
	private Button buttonWithWallet = null;

	private Composite compSchedule = null;

	/**
	 * Create panel for frequency : - a check box for keeping the same schedule (only
	 * without wallet properties) - a list of scheduled times with buttons for adding /
	 * modifying / deleting .
	 * 
	 * @param parent composite in which UI elements will be displayed
	 * @param wp reference to the wallet properties
	 */
	public TabSchedule(Composite parent, WalletProperties wp) {
		super(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, this);
		walletProp = wp;
		GroupDD groupDD = new GroupDD(this, SWT.NONE, null);
		groupDD.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		groupDD.setText(LocaleMessageManager.getInstance().getMessage("$ui.Frequency"));
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = TabHistory.MARGIN;
		gl.marginWidth = TabHistory.MARGIN;
		groupDD.setLayout(gl);
		fillGroupFreq(groupDD.getGroup());
	}

	/**
	 * Fill the frequency part of Sync Tab
	 * 
	 * @param parent parent composite
	 */
	private void fillGroupFreq(Composite parent) {
		// The "same schedule" check box exists only when no wallet properties were given;
		// buttonWithWallet stays null otherwise.
		if (walletProp == null) {
			// Without wallet properties, add a check box for keeping the same schedule
			buttonWithWallet = new Button(parent, SWT.CHECK);
			Skinner.getInstance().skinThis(null, buttonWithWallet);
			buttonWithWallet.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.FlowSameSchedule"));
		}

		// Composite
		compSchedule = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, compSchedule);
		compSchedule.setLayout(new GridLayout(2, false));
		compSchedule.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		if (walletProp == null) {
			buttonWithWallet.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Checked hides the schedule editor; getScheduleList then returns an empty
					// vector.
					compSchedule.setVisible(!buttonWithWallet.getSelection());
				}
			});
		}
		// Listbox
		scheduleList = new List(compSchedule, SWT.BORDER | SWT.V_SCROLL);
		Skinner.getInstance().skinThis(null, scheduleList);
		GridData gdList = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gdList.heightHint = LISTHEIGHT;
		scheduleList.setLayoutData(gdList);
		scheduleList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stateChange();
			}
		});
		// Composite
		Composite buttonPanel = new Composite(compSchedule, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonPanel);
		buttonPanel.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false, false, 1, 1));
		buttonPanel.setLayout(new GridLayout(1, false));
		// Edit Button
		editButton = new Button(buttonPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, editButton);
		editButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.EditButton"));
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				EditScheduleDialog ecd = new EditScheduleDialog(editButton.getShell());
				// Edit is enabled only while an item is selected (see stateChange), so idx is not
				// -1 here.
				int idx = scheduleList.getSelectionIndex();
				Schedule s = (schedules.elementAt(idx));
				ecd.setSchedule(s);
				if (ecd.open() == SWT.OK) {
					// The dialog edits the schedule object in place; only the displayed text needs
					// refreshing.
					scheduleList.setItem(idx, s.toString());
					stateChange();
				}
			}
		});
		// Add Button
		addButton = new Button(buttonPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, addButton);
		addButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Add"));
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				EditScheduleDialog ecd = new EditScheduleDialog(addButton.getShell());
				if (ecd.open() == SWT.OK) {
					Schedule schTmp = ecd.getSchedule();
					addScheduleToList(schTmp);
					stateChange();
				}
			}
		});
		// Remove Button
		removeButton = new Button(buttonPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, removeButton);
		removeButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Remove"));
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int[] selectedItems = scheduleList.getSelectionIndices();
				int firstIndex;
				// Sorted and removed from the back so each removal does not shift the indices
				// still to be removed, e.g. selection {1, 3} removes 3 then 1.
				Arrays.sort(selectedItems);
				// to remove stacked item, remove from BACK to FRONT
				for (int i = selectedItems.length - 1; i >= 0; i--) {
					schedules.remove(selectedItems[i]);
				}
				// The list's selection is still unchanged here, so it removes the same indices as
				// the vector.
				scheduleList.remove(scheduleList.getSelectionIndices());

				// Selects another item in list
				if (scheduleList.getItemCount() > 0) {
					// Selects the item just before the first removed one, e.g. removing {2, 4}
					// selects 1; removing 0 gives -1, which falls back to 0.
					firstIndex = selectedItems[0] - 1;
					if (firstIndex < 0 || firstIndex > scheduleList.getItemCount())
						firstIndex = 0;
					scheduleList.select(firstIndex);
				}
				stateChange();
			}
		});
		stateChange();
	}

	/**
	 * Update state of Remove and Edit button depending on selection
	 */
	private void stateChange() {
		boolean enabled = scheduleList.getSelectionCount() > 0;
		editButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}

	/**
	 * Initialise the schedule dialog with a vector of schedule
	 * 
	 * @param s vector of wallet.Schedule
	 */
	public void initSchedule(Vector<Schedule> s) {
		// An empty schedule vector ticks "same schedule" and hides the editor. Schedules are
		// appended to whatever is already listed.
		if (buttonWithWallet != null && s.size() == 0) {
			buttonWithWallet.setSelection(true);
			compSchedule.setVisible(false);
		}
		for (int i = 0; i < s.size(); i++) {
			Schedule sch = s.get(i);
			addScheduleToList(sch);
		}
	}

	/**
	 * add a schedule to the list
	 * 
	 * @param sch schedules to add to the schedules vector
	 */
	private void addScheduleToList(Schedule sch) {
		// Adds to both the vector and the list to keep them parallel.
		schedules.add(sch);
		scheduleList.add(sch.toString());
	}

	/**
	 * return the vector of schedules
	 * 
	 * @return vector of schedules
	 */
	public Vector<Schedule> getScheduleList() {
		if (buttonWithWallet == null || (!buttonWithWallet.getSelection()))
			return schedules;
		else
			return new Vector<Schedule>();
	}

}
