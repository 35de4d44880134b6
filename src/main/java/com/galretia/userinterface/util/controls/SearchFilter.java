/*
 * Builds a search bar with a free-text box and optional field, language and type combos, and tests
 * rows against the current criteria. The constructor creates only an empty group. The three
 * setFilter*Values/Fields setters store options, and fillFilter disposes the old controls and
 * rebuilds them from those options. The chosen values are cached in fields, so a later fillFilter
 * restores them. match and matchLang combine the live text with the cached field and language.
 * Listeners reach only controls that exist when they are added, so callers must add them after
 * each fillFilter.
 */
package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public final class SearchFilter extends Composite
{
	/**
	 * Horizontal margin for the outer group and for each zone composite.
	 */
	public static final int MARGIN = 5;

	private Composite filterGroup;
	private Text filterSearchText;
	private Combo filterFieldCombo;

	/**
	 * Used together with fieldNames to decide whether fillFilter builds the field combo.
	 */
	private boolean fieldDisplay = true;
	private Combo filterTypeCombo;
	private Combo filterLangCombo;

	/**
	 * Mirrors the text box, updated by an internal modify listener, so a rebuild in fillFilter can
	 * put the same text back.
	 */
	private String filterText = "";
	
	private String[] fieldNames = null;
	/**
	 * -1 means search all columns; any other value is the column index that match checks. It
	 * equals the field combo index minus one.
	 */
	private int fieldValue = -1;

	private String[] langCodes = null;
	private String[] langNames = null;
	/**
	 * Empty means no language filter in matchLang.
	 */
	private String langValue = "";

	private String[] typeCodes = null;
	private String[] typeNames = null;
	private String typeValue = "";

	/**
	 * When true, only the text box is built and the group has a single column.
	 */
	private boolean simpleSearch = false;
	
	/**
	 * External modify listeners are kept here so setFilterText can detach them while it sets the
	 * text.
	 */
	private Vector<ModifyListener> modifyListeners = new Vector<ModifyListener>();

	public SearchFilter(Composite parent, boolean simpleSearch, int swtStyle)
	{
		super(parent, swtStyle);
		this.simpleSearch = simpleSearch;
		this.init();
	}

	public SearchFilter(Composite parent, int swtStyle)
	{
		super(parent, swtStyle);
		this.simpleSearch = SystemProperties.getInstance().hasFeatureSearchSimple();
		this.init();
	}

	private void init()
	{
		Skinner.getInstance().skinThis(null, this);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		fillLayout.spacing = 0;
		this.setLayout(fillLayout);

		final int style = Skinner.getInstance().getStyleBits(".filter", this, SWT.BORDER);
		this.filterGroup = new Composite(this, style);
		Skinner.getInstance().skinThis(".filter", this.filterGroup);
		GridLayout filterLayout = null;
		// Four columns leave one cell for each possible zone: text, field, language and type.
		if(this.simpleSearch) {
			filterLayout = new GridLayout(1, false);
		} else {
			filterLayout = new GridLayout(4, false);
		}
		filterLayout.marginWidth = MARGIN;
		filterLayout.marginHeight = 2;
		filterLayout.verticalSpacing = 0;
		filterLayout.horizontalSpacing = 5;
		this.filterGroup.setLayout(filterLayout);
	}

	/**
	 * Attaches only to controls that exist and are not disposed. Controls built by a later
	 * fillFilter do not get the listener.
	 */
	public void addSelectionListener(final SelectionListener listener)
	{
		if(this.filterSearchText != null && !this.filterSearchText.isDisposed()) {
			this.filterSearchText.addSelectionListener(listener);
		}
		if(this.filterFieldCombo != null && !this.filterFieldCombo.isDisposed()) {
			this.filterFieldCombo.addSelectionListener(listener);
		}
		if(this.filterLangCombo != null && !this.filterLangCombo.isDisposed()) {
			this.filterLangCombo.addSelectionListener(listener);
		}
		if(this.filterTypeCombo != null && !this.filterTypeCombo.isDisposed()) {
			this.filterTypeCombo.addSelectionListener(listener);
		}
	}
	
	/**
	 * If the text box has not been built yet, the listener is dropped and not recorded.
	 */
	public void addModifyListener(final ModifyListener listener)
	{
		if(this.filterSearchText != null && !this.filterSearchText.isDisposed()) {
			this.modifyListeners.add(listener);
			this.filterSearchText.addModifyListener(listener);
		}
	}

	public void fillFilter()
	{
		// Combos whose zone is not rebuilt keep pointing at disposed widgets, which is why every
		// accessor checks isDisposed. The recorded listeners belonged to the disposed text box, so
		// the list is cleared.
		Control[] controls = this.filterGroup.getChildren();
		if(controls.length > 0) {
			for(int i = 0; i < controls.length; i++)
				controls[i].dispose();
			this.modifyListeners.clear();
		}

		// One two-column layout instance, label then control, is set on every zone composite.
		GridLayout filterCompLayout = new GridLayout(2, false);
		filterCompLayout.marginHeight = 2;
		filterCompLayout.marginWidth = SearchFilter.MARGIN;

		// Zone de recherche libre
		Composite filterSearchComp = new Composite(this.filterGroup, SWT.NONE);
		Skinner.getInstance().skinThis(".query", filterSearchComp);
		filterSearchComp.setLayout(filterCompLayout);
		filterSearchComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label searchLabel = new Label(filterSearchComp, SWT.NONE);
		Skinner.getInstance().skinThis(".label", searchLabel);
		searchLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SearchFieldLabel"));
		searchLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		int controlstyle = Skinner.getInstance().getStyleBits(".input", filterSearchComp, SWT.BORDER);
		this.filterSearchText = new Text(filterSearchComp, controlstyle | SWT.SEARCH);
		Skinner.getInstance().skinThis(".input", this.filterSearchText);
		this.filterSearchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Restores the text cached before the rebuild.
		this.filterSearchText.setText(this.filterText);
		this.filterSearchText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e)
			{
				filterText = filterSearchText.getText();
			}
		});
		// Forward the text's focus events to this filter's listeners
		this.filterSearchText.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(final Event event)
			{
				notifyListeners(SWT.FocusIn, event);
			}
		});
		this.filterSearchText.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(final Event event)
			{
				notifyListeners(SWT.FocusOut, event);
			}
		});

		// The field zone is built only in full mode, when display is enabled and there is at least
		// one field name.
		if(!this.simpleSearch && this.fieldDisplay && this.fieldNames != null && this.fieldNames.length > 0) {
			// Zone de filtre sur un champ
			Composite fieldComp = new Composite(this.filterGroup, SWT.NONE);
			Skinner.getInstance().skinThis(".field", fieldComp);
			fieldComp.setLayout(filterCompLayout);
			fieldComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			// Item values are "-1", "0", "1", ... For three names they are "-1", "0", "1", so the
			// first entry means all fields and entry i means column i-1. The cached fieldValue,
			// turned into a string, selects the matching item.
			String[] values = new String[this.fieldNames.length];
			for(int i = 0; i < this.fieldNames.length; i++) {
				values[i] = String.valueOf(i - 1);
			}
			this.filterFieldCombo = UIUtil.createCombo(fieldComp, values, this.fieldNames, String.valueOf(this.fieldValue), "$ui.FilterField", false);
			Skinner.getInstance().skinThis(".combo", this.filterFieldCombo);
			this.filterFieldCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e)
				{
					// The value is cached so match uses it and a rebuild reselects it.
					fieldValue = getFilterField();
				}
			});
		}
		// Language codes and names must be parallel, non-empty arrays of equal length. Any
		// mismatch skips the zone without a message.
		if(!this.simpleSearch && this.langCodes != null && this.langNames != null && this.langCodes.length > 0 && this.langCodes.length == this.langNames.length) {
			// Zone de filtre sur une langue
			Composite fieldComp = new Composite(this.filterGroup, SWT.NONE);
			Skinner.getInstance().skinThis(".lang", fieldComp);
			fieldComp.setLayout(filterCompLayout);
			fieldComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			this.filterLangCombo = UIUtil.createCombo(fieldComp, this.langCodes, this.langNames, this.langValue, "$ui.FilterLang", false);
			Skinner.getInstance().skinThis(".combo", this.filterLangCombo);
			this.filterLangCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e)
				{
					langValue = getFilterLangValue();
				}
			});
		}
		if(!this.simpleSearch && this.typeCodes != null && this.typeNames != null && this.typeCodes.length > 0 && this.typeCodes.length == this.typeNames.length) {
			// Zone de filtre sur un type
			Composite fieldComp = new Composite(this.filterGroup, SWT.NONE);
			Skinner.getInstance().skinThis(".type", fieldComp);
			fieldComp.setLayout(filterCompLayout);
			fieldComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			this.filterTypeCombo = UIUtil.createCombo(fieldComp, this.typeCodes, this.typeNames, this.typeValue, "$ui.FilterType", false);
			Skinner.getInstance().skinThis(".combo", this.filterTypeCombo);
			this.filterTypeCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e)
				{
					typeValue = getFilterTypeValue();
				}
			});
		}
	}

	/**
	 * External listeners are detached so that setting the text in code does not notify them. The
	 * internal listener stays, so filterText still follows the new text. If the text box is not
	 * built, nothing happens.
	 */
	public void setFilterText(final String filterText)
	{
		if(this.filterSearchText != null && !this.filterSearchText.isDisposed()) {
			Iterator<ModifyListener> iter = this.modifyListeners.iterator(); 
			while(iter.hasNext()) {
				this.filterSearchText.removeModifyListener(iter.next());
			}
			this.filterSearchText.setText(filterText);
			iter = this.modifyListeners.iterator(); 
			while(iter.hasNext()) {
				this.filterSearchText.addModifyListener(iter.next());
			}
		}
	}

	/**
	 * Reads the live widget, not the filterText cache, and returns "" when there is no text box.
	 */
	public String getFilterText()
	{
		if(this.filterSearchText != null && !this.filterSearchText.isDisposed()) {
			return this.filterSearchText.getText();
		} else {
			return "";
		}
	}

	/**
	 * Combo.select ignores out-of-range indices and fires no selection event, so fieldValue
	 * changes only when getFilterField is next called.
	 */
	public void setFilterFieldSelection(final int fieldSelection)
	{
		if(this.filterFieldCombo != null && !this.filterFieldCombo.isDisposed()) {
			this.filterFieldCombo.select(fieldSelection);
		}
	}

	public void setFilterTypeSelection(final int typeSelection)
	{
		if(this.filterTypeCombo != null && !this.filterTypeCombo.isDisposed()) {
			this.filterTypeCombo.select(typeSelection);
		}
	}

	public void setFilterLangSelection(final int langSelection)
	{
		if(this.filterLangCombo != null && !this.filterLangCombo.isDisposed()) {
			this.filterLangCombo.select(langSelection);
		}
	}

	/**
	 * The combo index is shifted down by one. For example, index 0 gives -1 (all fields) and index
	 * 3 gives column 2. The result is also stored in the cache.
	 */
	public int getFilterField()
	{
		if(this.filterFieldCombo != null && !this.filterFieldCombo.isDisposed()) {
			this.fieldValue = this.filterFieldCombo.getSelectionIndex() - 1;
		} else {
			this.fieldValue = -1;
		}
		return this.fieldValue;
	}

	/**
	 * Reads the combo's data as an array of codes parallel to its items, takes the code at the
	 * selected index, and stores it in the cache.
	 */
	public String getFilterTypeValue()
	{
		if(this.filterTypeCombo != null && !this.filterTypeCombo.isDisposed()) {
			String[] typeValues = (String[])this.filterTypeCombo.getData();
			this.typeValue = typeValues[this.filterTypeCombo.getSelectionIndex()];
		} else {
			this.typeValue = "";
		}
		return this.typeValue;
	}

	public String getFilterLangValue()
	{
		if(this.filterLangCombo != null && !this.filterLangCombo.isDisposed()) {
			String[] langValues = (String[])this.filterLangCombo.getData();
			this.langValue = langValues[this.filterLangCombo.getSelectionIndex()];
		} else {
			this.langValue = "";
		}
		return this.langValue;
	}

	/**
	 * Index 0 of each combo counts as no filter. Non-empty text or any later combo index makes the
	 * filter non-empty.
	 */
	public boolean isEmpty()
	{
		boolean result = true;
		if(this.filterSearchText != null && !this.filterSearchText.isDisposed() && this.filterSearchText.getText().length() > 0) {
			result = false;
		}
		if(this.filterFieldCombo != null && !this.filterFieldCombo.isDisposed() && this.filterFieldCombo.getSelectionIndex() > 0) {
			result = false;
		}
		if(this.filterTypeCombo != null && !this.filterTypeCombo.isDisposed() && this.filterTypeCombo.getSelectionIndex() > 0) {
			result = false;
		}
		if(this.filterLangCombo != null && !this.filterLangCombo.isDisposed() && this.filterLangCombo.getSelectionIndex() > 0) {
			result = false;
		}
		return result;
	}

	/**
	 * Combo.select fires no events, so the cached fieldValue, typeValue and langValue keep their
	 * old values until their getters are called.
	 */
	public void resetSearch()
	{
		this.setFilterText("");
		this.setFilterFieldSelection(0);
		this.setFilterTypeSelection(0);
		this.setFilterLangSelection(0);
	}

	/**
	 * filterSearchText must already exist, so fillFilter has to run first.
	 */
	@Override
	public boolean setFocus()
	{
		super.setFocus();
		return this.filterSearchText.setFocus();
	}

	/**
	 * Also true when the inner text box holds focus, not just the composite itself.
	 */
	@Override
	public boolean isFocusControl()
	{
		return super.isFocusControl() || this.filterSearchText.isFocusControl();
	}

	/**
	 * Takes effect only at the next fillFilter.
	 */
	public void setFilterFields(final String[] fieldNames, final boolean fieldDisplay)
	{
		this.fieldNames = fieldNames;
		this.fieldDisplay = fieldDisplay;
	}

	public void setFilterLangValues(final String[] langCodes, final String[] langNames)
	{
		this.langCodes = langCodes;
		this.langNames = langNames;
	}

	public void setFilterTypeValues(final String[] typeCodes, final String[] typeNames)
	{
		this.typeCodes = typeCodes;
		this.typeNames = typeNames;
	}

	/**
	 * Case-insensitive substring test of the live text against the cached fieldValue. For example,
	 * with text "Ab" and fieldValue -1, the row {"xabc", null} matches. With fieldValue 1, only
	 * values[1] is checked. Null entries never match, and values must reach index fieldValue.
	 */
	public boolean match(final String[] values)
	{
		if(this.getFilterText().length() == 0) {
			// Pas de critère -> on ajoute
			return true;
		} else if(this.fieldValue == -1) {
			// Critère sur tous les champs
			String val = this.getFilterText().toLowerCase();
			for(int i = 0; i < values.length; i++) {
				if(values[i] != null && values[i].toLowerCase().contains(val)) {
					return true;
				}
			}
		} else {
			String val = this.getFilterText().toLowerCase();
			if(values[this.fieldValue] != null && values[this.fieldValue].toLowerCase().contains(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-sensitive equality after trimming the column language only. With langValue "fr", " fr "
	 * passes and "en" fails. A null or blank column language, or an empty langValue, always
	 * passes.
	 */
	public boolean matchLang(final String columnLang)
	{
		return columnLang == null || this.langValue.length() == 0 || columnLang.trim().length() == 0 || columnLang.trim().equals(this.langValue);
	}
}
