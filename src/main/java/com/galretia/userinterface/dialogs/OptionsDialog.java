/*
 * Options dialog built on an OK/Cancel base. It fills a tab folder with a general tab, a cache tab
 * and, when the product offers a real player choice, a media player tab, each seeded from
 * ApplicationProperties. An optional brand tab is placed at its requested position by trying
 * insertBrandTab after each built-in tab, or appended at the end if no attempt matched. Pressing
 * OK first asks the brand tab to validate. It then writes every control back to the properties,
 * lets the brand tab apply its own values, saves once and closes with the OK result; a failed
 * check leaves the dialog open.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.interfaces.IOptionsTabElement;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog editing the options of the program kept in the application properties: the language,
 * the start and close behaviour, the history, the cache and the media player. A brand can add
 * its own tab through {@link IOptionsTabElement}.
 */
public final class OptionsDialog extends OKCancelDialog {
	/** Largest value of the number fields */
	private static final int MAXVALUE = 100000;

	/** Width of the path of the other media player */
	private static final int PATHWIDTH = 250;

	/** Application properties of the media player choice */
	private static final String USEEXTERNALMEDIAPLAYER = "USEEXTERNALMEDIAPLAYER";
	private static final String USEOTHERMEDIAPLAYER = "USEOTHERMEDIAPLAYER";
	private static final String OTHERMEDIAPLAYER = "OTHERMEDIAPLAYER";

	/** The tab of the brand, null when the brand has none */
	private IOptionsTabElement brandTab;

	/**
	 * Set once the brand tab is created, so the repeated insert attempts and the final fallback
	 * add it at most once.
	 */
	private boolean brandTabInserted = false;

	private Combo languageCombo;
	private Button splashScreenCheck;
	private Button quitWhenCloseCheck;
	private Spinner historyDaysSpinner;
	private Spinner cacheSizeSpinner;
	private Spinner cacheDaysSpinner;
	private Button tabPlayerRadio;
	private Button popupPlayerRadio;
	private Button otherPlayerRadio;
	private Text otherPlayerText;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent shell
	 */
	public OptionsDialog(Shell parent) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"), "dialog.options");
	}

	@Override
	protected void createDialog(Composite dialogcontent) {
		dialogcontent.setLayout(new FillLayout());

		TabFolder folder = new TabFolder(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".tabs", folder);

		// May be null when the brand has no options tab; every use below checks for that.
		brandTab = BrandElementFactory.getOptionsTabElement();

		// Insert attempts run before, between and after the built-in tabs. With an insert position
		// of 1, the first call sees 0 items and skips, and the second sees 1 and inserts, giving
		// General, Brand, Cache.
		insertBrandTab(folder);
		createGeneralTab(folder);
		insertBrandTab(folder);
		createCacheTab(folder);
		insertBrandTab(folder);
		// The player tab is built only when hasPlayerChoice allows it, so its radios and text
		// field may stay null; selectPlayer and applyOptions check for that.
		if (hasPlayerChoice()) {
			createPlayerTab(folder);
		}
		// A position above 2 is never reached by the attempts above, so the brand tab is added
		// after the last tab.
		if (brandTab != null && !brandTabInserted) {
			brandTab.createTab(folder, this);
		}

		// The OK result is set before close(); when checkOptions fails, nothing is stored and the
		// dialog stays open.
		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (checkOptions()) {
					applyOptions();
					setAction(SWT.OK);
					close();
				}
			}
		});
	}

	/**
	 * Create the tab of the brand when the tabs before its position exist.
	 */
	private void insertBrandTab(TabFolder folder) {
		// getItemCount counts the tabs already built, so the brand tab lands at its position only
		// once enough tabs precede it.
		if (brandTab != null && !brandTabInserted && folder.getItemCount() >= brandTab.getInsertPosition()) {
			brandTab.createTab(folder, this);
			brandTabInserted = true;
		}
	}

	/**
	 * @return a new tab holding a composite with two columns
	 */
	private Composite newTab(TabFolder folder, String title) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(title);
		Composite comp = new Composite(folder, SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);
		// Two columns fit the label and control pairs; checks span both columns.
		comp.setLayout(new GridLayout(2, false));
		item.setControl(comp);
		return comp;
	}

	private Label newLabel(Composite comp, String key) {
		Label label = new Label(comp, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage(key));
		return label;
	}

	private Button newCheck(Composite comp, String key, boolean selected) {
		Button check = new Button(comp, SWT.CHECK);
		Skinner.getInstance().skinThis(null, check);
		check.setText(LocaleMessageManager.getInstance().getMessage(key));
		check.setSelection(selected);
		// Spanning both columns keeps each check on its own row of the two-column grid.
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return check;
	}

	private Spinner newSpinner(Composite comp, String key, int value) {
		newLabel(comp, key);
		Spinner spinner = new Spinner(comp, SWT.BORDER);
		Skinner.getInstance().skinThis(null, spinner);
		// Range 0 to 100000 with no decimal digits, step 1 and page step 10.
		spinner.setValues(value, 0, MAXVALUE, 0, 1, 10);
		return spinner;
	}

	private void createGeneralTab(TabFolder folder) {
		ApplicationProperties props = ApplicationProperties.getInstance();
		Composite comp = newTab(folder, LocaleMessageManager.getInstance().getMessage("$ui.OptGeneral"));

		newLabel(comp, "$ui.OptLanguage");
		languageCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, languageCombo);
		// A stored UI language wins; without one, the current locale's code is the default used to
		// pick the combo entry.
		String currentLang = props.getValue(LocaleMessageManager.getInstance().getLangCode(), ApplicationProperties.UILANG);
		// LANG_NAMES and LANG_CODES are parallel arrays, so the combo index maps back to a code in
		// applyOptions; if no code matches, no entry is selected.
		for (int i = 0; i < LocaleMessageManager.LANG_NAMES.length; i++) {
			languageCombo.add(LocaleMessageManager.getInstance().getMessage(LocaleMessageManager.LANG_NAMES[i]));
			if (LocaleMessageManager.LANG_CODES[i].equalsIgnoreCase(currentLang)) {
				languageCombo.select(i);
			}
		}

		splashScreenCheck = newCheck(comp, "$ui.OptShowSplashScreen",
				props.getBooleanValue(true, ApplicationProperties.SHOWSPLASHSCREEN));

		// On Mac the check is never created, so quitWhenCloseCheck stays null and applyOptions
		// leaves that property alone.
		if (!SystemProperties.isMac()) {
			// When nothing is stored, the default follows isMediaCatcherOnly.
			quitWhenCloseCheck = newCheck(comp, "$ui.OptQuitWhenClose", props.getBooleanValue(
					SystemProperties.getInstance().isMediaCatcherOnly(), ApplicationProperties.QUITWHENCLOSE));
		}

		historyDaysSpinner = newSpinner(comp, "$ui.OptHistoryKeepDays",
				props.getIntValue(ApplicationProperties.DEFAULTHISTORYKEEPDAYS, ApplicationProperties.HISTORYKEEPDAYS));
	}

	private void createCacheTab(TabFolder folder) {
		ApplicationProperties props = ApplicationProperties.getInstance();
		Composite comp = newTab(folder, LocaleMessageManager.getInstance().getMessage("$ui.OptCache"));

		cacheSizeSpinner = newSpinner(comp, "$ui.OptCacheMaxSize",
				props.getIntValue(ApplicationProperties.DEFAULTCACHEMAXSIZE, ApplicationProperties.CACHEMAXSIZE));
		cacheDaysSpinner = newSpinner(comp, "$ui.OptCacheNbDays",
				props.getIntValue(ApplicationProperties.DEFAULTCACHENBDAYS, ApplicationProperties.CACHENBDAYS));
	}

	/**
	 * @return true if the product lets the user choose or set the media player
	 */
	private boolean hasPlayerChoice() {
		SystemProperties sys = SystemProperties.getInstance();
		// Counts the player modes the product supports. The tab is needed with two or more modes,
		// or whenever the other player exists, since its path must be editable. Example: tab alone
		// gives 1 and no tab; tab and popup give 2 and a tab.
		int count = (sys.hasFeaturePlayerTab() ? 1 : 0) + (sys.hasFeaturePlayerPopup() ? 1 : 0)
				+ (sys.hasFeatureOtherMediaPlayer() ? 1 : 0);
		return count > 1 || sys.hasFeatureOtherMediaPlayer();
	}

	/**
	 * The choices of the media player, as read by the player factory.
	 */
	private void createPlayerTab(TabFolder folder) {
		final SystemProperties sys = SystemProperties.getInstance();
		ApplicationProperties props = ApplicationProperties.getInstance();
		// Defaults come from the features: without the tab feature, the external popup is assumed.
		// bUseOther only matters when the other-player radio exists.
		boolean bUseExternal = props.getBooleanValue(!sys.hasFeaturePlayerTab(), USEEXTERNALMEDIAPLAYER);
		boolean bUseOther = props.getBooleanValue(!sys.hasFeatureOtherMediaPlayer(), USEOTHERMEDIAPLAYER);

		final Composite comp = newTab(folder, LocaleMessageManager.getInstance().getMessage("$ui.MediaPlayer"));
		// Three columns let the other-player row hold its radio, path field and browse button.
		comp.setLayout(new GridLayout(3, false));

		if (sys.hasFeaturePlayerTab()) {
			tabPlayerRadio = newRadio(comp, "$ui.OptPlayerTab");
		}
		if (sys.hasFeaturePlayerPopup()) {
			popupPlayerRadio = newRadio(comp, "$ui.OptPlayerPopup");
		}
		if (sys.hasFeatureOtherMediaPlayer()) {
			otherPlayerRadio = newRadio(comp, "$ui.OptPlayerOther");
			((GridData) otherPlayerRadio.getLayoutData()).horizontalSpan = 1;
			otherPlayerText = new Text(comp, SWT.BORDER);
			Skinner.getInstance().skinThis(null, otherPlayerText);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = PATHWIDTH;
			otherPlayerText.setLayoutData(data);
			// An unset path shows as empty.
			otherPlayerText.setText(props.getValue("", OTHERMEDIAPLAYER));
			Button browse = new Button(comp, SWT.PUSH);
			Skinner.getInstance().skinThis(null, browse);
			browse.setText(LocaleMessageManager.getInstance().getMessage("$ui.select"));
			browse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog fileDialog = new FileDialog(comp.getShell(), SWT.OPEN);
					// The file dialog starts on the current path; a cancelled dialog returns null
					// and changes nothing.
					fileDialog.setFileName(otherPlayerText.getText());
					String path = fileDialog.open();
					if (path != null) {
						otherPlayerText.setText(path);
						// Choosing a file also selects the other-player radio.
						selectPlayer(otherPlayerRadio);
					}
				}
			});
		}

		// Preference order is: the other player when stored as used, then the popup when external
		// is stored, then the tab, then whichever of popup or other exists. Example: popup and
		// other radios, both flags false, no tab, so the popup is selected.
		if (otherPlayerRadio != null && bUseOther) {
			selectPlayer(otherPlayerRadio);
		} else if (popupPlayerRadio != null && bUseExternal) {
			selectPlayer(popupPlayerRadio);
		} else if (tabPlayerRadio != null) {
			selectPlayer(tabPlayerRadio);
		} else {
			selectPlayer(popupPlayerRadio != null ? popupPlayerRadio : otherPlayerRadio);
		}
	}

	private Button newRadio(Composite comp, String key) {
		Button radio = new Button(comp, SWT.RADIO);
		Skinner.getInstance().skinThis(null, radio);
		radio.setText(LocaleMessageManager.getInstance().getMessage(key));
		radio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		return radio;
	}

	private void selectPlayer(Button radio) {
		// setSelection does not clear the other radios of the group, so each existing radio is set
		// explicitly, true only for the chosen one.
		Button[] radios = { tabPlayerRadio, popupPlayerRadio, otherPlayerRadio };
		for (int i = 0; i < radios.length; i++) {
			if (radios[i] != null) {
				radios[i].setSelection(radios[i] == radio);
			}
		}
	}

	private static boolean isSelected(Button radio) {
		return radio != null && radio.getSelection();
	}

	/**
	 * @return true if the options can be applied
	 */
	private boolean checkOptions() {
		return brandTab == null || brandTab.checkOptions();
	}

	/**
	 * Store the options in the application properties, save them, and switch the language.
	 */
	private void applyOptions() {
		ApplicationProperties props = ApplicationProperties.getInstance();

		// The index is -1 when no language matched and the user chose none; the language then
		// stays unchanged.
		int langIndex = languageCombo.getSelectionIndex();
		if (langIndex >= 0) {
			String langCode = LocaleMessageManager.LANG_CODES[langIndex];
			props.setValue(ApplicationProperties.UILANG, langCode);
			// The locale is switched only when the chosen code differs from the active one.
			if (!langCode.equals(LocaleMessageManager.getInstance().getLangCode())) {
				LocaleMessageManager.getInstance().setLocale(new Locale(langCode));
			}
		}
		props.setValue(ApplicationProperties.SHOWSPLASHSCREEN, String.valueOf(splashScreenCheck.getSelection()));
		if (quitWhenCloseCheck != null) {
			props.setValue(ApplicationProperties.QUITWHENCLOSE, String.valueOf(quitWhenCloseCheck.getSelection()));
		}
		props.setValue(ApplicationProperties.HISTORYKEEPDAYS, String.valueOf(historyDaysSpinner.getSelection()));
		props.setValue(ApplicationProperties.CACHEMAXSIZE, String.valueOf(cacheSizeSpinner.getSelection()));
		props.setValue(ApplicationProperties.CACHENBDAYS, String.valueOf(cacheDaysSpinner.getSelection()));

		// Both flags are written only when the player tab was built; otherwise the stored values
		// stay untouched.
		if (tabPlayerRadio != null || popupPlayerRadio != null || otherPlayerRadio != null) {
			props.setValue(USEEXTERNALMEDIAPLAYER, String.valueOf(isSelected(popupPlayerRadio)));
			props.setValue(USEOTHERMEDIAPLAYER, String.valueOf(isSelected(otherPlayerRadio)));
		}
		if (otherPlayerText != null) {
			String path = otherPlayerText.getText().trim();
			// A blank path is passed as null rather than as an empty string.
			props.setValue(OTHERMEDIAPLAYER, path.length() > 0 ? path : null);
		}

		if (brandTab != null) {
			brandTab.applyOptions();
		}
		// A single save after all values, including those applied by the brand tab.
		props.save();
	}
}
