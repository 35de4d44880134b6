/*
 * Builds the exclusion-filter editor for a flow: a list of filters, Add and Remove buttons, and an
 * editor row that picks an input, an operator and a text value. Filter objects live in a Vector
 * whose indices match the list widget's items, so every add and remove changes both. Callers seed
 * the editor with initFilter after construction and read the result with getFilters. stateChange
 * keeps Remove enabled only while some list item is selected.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.Filter;
import com.galretia.interfaces.IInputParameter;
import com.galretia.userinterface.models.FlowProperties;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public final class TabFilter extends Composite {

	private FlowProperties flowProp;

	private Button removeButton;

	private List filterList; // list of filters

	/**
	 * Index i here matches item i of filterList. Both are changed together in addFilterToList and
	 * in the remove handler.
	 */
	private Vector<Filter> filters = new Vector<Filter>();

	private Combo inputs;

	private Combo operators;

	private Text value;

	/**
	 * Index i holds the operator code stored for item i of the operators combo. Operators must
	 * therefore be added to both in the same order, and the combo's selection index picks the
	 * code.
	 */
	private Vector<Integer> operatorsVal = new Vector<Integer>();

	public TabFilter(final Composite parent, FlowProperties flowProp) {
		super(parent, 0);
		Skinner.getInstance().skinThis(null, this);

		this.flowProp = flowProp;

		GroupDD groupExclude = new GroupDD(this, 0, null);
		groupExclude.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		groupExclude.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Exclude"));

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		groupExclude.setLayout(layout);

		fillGroupExclude(groupExclude.getGroup());
	}

	/**
	 * Sets the editor row's column count: input combo, operator combo and value text.
	 */
	private static final int THREECOL = 3;

	/**
	 * Fill the exclude group
	 */
	private void fillGroupExclude(Composite parent) {

		filterList = new List(parent, SWT.V_SCROLL | SWT.BORDER);
		Skinner.getInstance().skinThis(null, filterList);
		filterList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,
				1));
		filterList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				stateChange();
			}
		});

		// ************************* Below bouton
		Composite compoExclude = new Composite(parent, 0);
		Skinner.getInstance().skinThis(null, compoExclude);
		compoExclude.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false,
				false, 1, 1));
		compoExclude.setLayout(new GridLayout(2, false));

		Button addButton = new Button(compoExclude, SWT.PUSH);
		Skinner.getInstance().skinThis(null, addButton);
		addButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Add"));
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,
				1, 1));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				addFilterToList();
				stateChange();
			}

		});

		removeButton = new Button(compoExclude, SWT.PUSH);
		Skinner.getInstance().skinThis(null, removeButton);
		removeButton.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Remove"));
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {

				// Sorting and then removing from the highest index down keeps the lower indices
				// valid. For example, selecting 1 and 3 removes item 3 first, and item 1 still
				// points at the right filter.
				int selected_idx[] = filterList.getSelectionIndices();
				// trier puis supprimer en partant de la fin
				Arrays.sort(selected_idx);
				for (int i = selected_idx.length - 1; i >= 0; i--)
					filters.remove(selected_idx[i]);

				// The same indices are removed from the widget, so the list and the Vector stay
				// aligned.
				filterList.remove(filterList.getSelectionIndices());

				// Si on a encore l'objet et qu'il n'est pas a la fin, il va
				// etre remplacé apres la sup
				int idx_to_select = 0;
				if (filterList.getItemCount() > 0) {
					// on place la selection a l'element du dessus par defaut.
					idx_to_select = selected_idx[0] - 1;

					if (idx_to_select < 0
							|| idx_to_select > filterList.getItemCount())
						idx_to_select = 0;

					filterList.select(idx_to_select);
				}
				stateChange();
			}
		});

		// ************************* Below exclude editor
		Composite compoEdExclude = new Composite(parent, 0);
		Skinner.getInstance().skinThis(null, compoEdExclude);
		compoEdExclude.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false,
				false, 1, 1));
		compoEdExclude.setLayout(new GridLayout(THREECOL, false));

		inputs = new Combo(compoEdExclude, SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, inputs);
		
		// Input names are shown in the order getInputs returns them. If the list is empty, the
		// select(0) below selects nothing and the input text stays empty.
		Vector listInput=flowProp.getInputs();
		for (int i=0; i < listInput.size(); i++){
			IInputParameter inputParameter=(IInputParameter) listInput.get(i);
			inputs.add(inputParameter.getDisplayName(LocaleMessageManager.getInstance().getLocale()));
		}
		inputs.select(0);
		
		operators = new Combo(compoEdExclude, SWT.BORDER | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, operators);
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opContainsWord"));
		operatorsVal
				.add(Integer.valueOf(6));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opNotContainsWord"));
		operatorsVal
				.add(Integer.valueOf(7));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opContains"));
		operatorsVal
				.add(Integer.valueOf(1));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opNotContains"));
		operatorsVal
				.add(Integer.valueOf(2));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opEqual"));
		operatorsVal
				.add(Integer.valueOf(3));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opNotEqual"));
		operatorsVal
				.add(Integer.valueOf(4));
		operators.add(LocaleMessageManager.getInstance().getMessage(
				"$ui.opMatchRegExp"));
		operatorsVal
				.add(Integer.valueOf(5));

		value = new Text(compoEdExclude, SWT.BORDER);
		Skinner.getInstance().skinThis(null, value);

		// The operator combo is read-only and starts with item 0 selected, so getSelectionIndex
		// gives a valid index into operatorsVal. The stateChange call then disables Remove, since
		// nothing is selected yet.
		operators.select(0);
		stateChange();
	}

	/**
	 * Enable or disable remove button
	 */
	private void stateChange() {

		// désactive le remove si rien n'est sélectionné dans la liste exclude.
		removeButton.setEnabled(filterList.getSelectionCount() > 0);
	}

	/**
	 * Appends to any filters already present without clearing them, so calling it twice duplicates
	 * entries.
	 */
	public void initFilter(Vector<Filter> filters) {
		for (int i = 0; i < filters.size(); i++)
			addFilterToList(filters.get(i));
	}

	private void addFilterToList() {
		String text = value.getText();

		// An empty value is ignored and no filter is created.
		if (text != null && !text.equals("")) {
			Filter filter = new Filter();

			// The input is stored as the combo's visible display name for the current locale.
			filter.setInputId(inputs.getText());
			filter.setOperator(operatorsVal.get(operators.getSelectionIndex()));
			filter.setValue(text);

			addFilterToList(filter);
		}
	}

	private void addFilterToList(Filter filter) {
		filters.add(filter);
		// The list shows each filter's toString form.
		filterList.add(filter.toString());
	}

	/**
	 * Returns the Vector this panel edits, not a copy.
	 */
	public Vector<Filter> getFilters() {
		return filters;
	}
}
