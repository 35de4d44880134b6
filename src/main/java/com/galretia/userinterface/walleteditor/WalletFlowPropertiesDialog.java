/*
 * Builds a tabbed SWT dialog that edits either one flow's properties or one wallet's properties,
 * depending on which model setter was called before the dialog content is created. For a flow,
 * edits go into a working copy (flowPropTemp): input widgets, filters, history and duration are
 * all read back into it, and only closeOK copies it onto the real model. For a wallet, only the
 * schedule tab and, outside podcatcher-only mode, the duration controls are used. Input widgets
 * report changes through a shared listener that refreshes the default name and reloads history. In
 * add mode, auto-run widgets are queued, and the dialog closes itself once the last of them
 * reports.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.Duration;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.dialogs.ParameterUIFactory;
import com.galretia.userinterface.dialogs.UIFlowInputEvent;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.models.BaseProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletProperties;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog editing flow or wallet properties
 */
public final class WalletFlowPropertiesDialog extends OKCancelDialog
{
    /**
     * Tab identifiers accepted by setDefaultTab; TABIDTOIDX turns each into the folder position of
     * its tab, which depends on which tabs createDialog actually built.
     */
    public final static int PROPERTIES=0;   // do not change those values, they are used as idx in an array
    public final static int SCHEDULE=1;     // do not change those values, they are used as idx in an array
    public final static int FILTERS=2;      // do not change those values, they are used as idx in an array
    public final static int HISTORY=3;      // do not change those values, they are used as idx in an array

    /**
     * Upper bounds for the duration spinners: 59 minutes, 12 hours and 100 percent; the percent
     * spinner's lower bound is set to 1 where it is created.
     */
    private final static int MAXMINUTE = 59;
    private final static int MAXHOURDURATION = 12;
    private final static int MAXPERCENT = 100;
    private final static int MARGINDURATION = 5;
    private final static int VSEPARATOR = 10;
    /**
     * Minimum shell size in pixels, applied at the start of createDialog.
     */
    private final static int DIALOGWIDTH = 450;
    private final static int DIALOGHEIGHT = 300;



    /**
     * Exactly one mode is meant to be active: a non-null flowPropTemp selects flow mode throughout
     * createDialog, while a non-null flowProp selects updateFlow over updateWallet in closeOK.
     */
    private FlowProperties flowProp = null;
    private FlowProperties flowPropTemp = null;
    private WalletProperties walletProp = null;

    /** Name */
    private Text nameText;

    /** Artist **/
    private Text artistText;

    /** Album name */
    private Text albumText;
    
    /** Category name */
    private Text categoryText;

    /** Controls cache */
    private Vector<IParameterUI> controlWidgets = new Vector<IParameterUI>();
    /**
     * Auto-run widgets still awaiting their first event in add mode; autoCloseIfNeeded removes
     * entries, and the dialog may close once this is empty.
     */
    private Vector<IParameterUI> controlWidgetsAR = new Vector<IParameterUI>();

    /** Labels of the input controls */
    private Vector<Label> labels = new Vector<Label>();

    /** Id Tab selected by default */
    private int defaultTab = PROPERTIES;

    /**
     * Must be set before createDialog runs, since it gates launching auto-run widgets there and
     * the self-closing in autoCloseIfNeeded.
     */
    private boolean addMode = false;

    /**
     * Only passed on to ParameterUIFactory.createInputsGroup when the input widgets are built.
     */
    private AllRepositories allRepo = null;

    /** Bouton duree */
    private Button absoluteBt;

    /** Bouton duree */
    private Button noLimitBt;

    /** Bouton duree */
    private Button percentBt;

    /** Bouton popup minute */
    private Spinner minute = null;

    /** Bouton popup heure */
    private Spinner hour = null;

    /** Bouton popup pourcentage */
    private Spinner percentSp = null;

    /** Tab scheduler */
    private TabSchedule tabSched;

    /** Tab filter  */
    private TabFilter tabFilter;

    /** Tab history */
    private TabHistory tabHistory;
    
    /**
     * Filled in by createDialog as tabs are added, with idx counting folder positions from 0.
     * Example: in flow mode with podcatcher-only on and filters supported, the result is
     * PROPERTIES to 0, FILTERS to 1 and HISTORY to 2, with no schedule tab. The array is static,
     * so its entries are shared by every dialog instance.
     */
    private final static int[] TABIDTOIDX = {PROPERTIES, SCHEDULE, FILTERS, HISTORY};

    /**
     * Static because its result is passed to the super constructor call, where no instance method
     * may yet be called; the title is later replaced by setWalletModel in wallet mode.
     */
    private static String getTitle() {
        if (((SystemProperties.getInstance().isPodCatcherOnly()))) {
            return LocaleMessageManager.getInstance().getMessage("$ui.WFP_PodcastProperties");
        }
        else {
            return LocaleMessageManager.getInstance().getMessage("$ui.WFP_FlowProperties");
        }
    }

    /**
     * Constructor
     *
     * @param shell The parent shell
     * @param allRepo The repositories
     */
    public WalletFlowPropertiesDialog(Shell shell, AllRepositories allRepo) {
        // The key string is handed to OKCancelDialog together with the computed title.
        super(shell, getTitle(), "dialog.flowproperties");
        this.allRepo = allRepo;
    }

    /**
     * Set the tab selected by default
     */
    public void setDefaultTab(int defaultTab) {
        // Expected to be one of PROPERTIES, SCHEDULE, FILTERS or HISTORY, because it indexes
        // TABIDTOIDX in createDialog; any other value throws there.
        this.defaultTab = defaultTab;
    }

    /**
     * set the model data
     */
    public void setWalletModel(WalletProperties walletProp) {
        // Selects wallet mode: with no flowPropTemp, createDialog builds only the schedule tab
        // and, unless podcatcher-only, the duration controls inside the general group.
        this.walletProp = walletProp;

        setTitle(LocaleMessageManager.getInstance().getMessage("$ui.WFP_WalletProperties"));
    }

    /**
     * set the model data
     */
    public void setFlowModel(FlowProperties flowProp) {
        this.flowProp = flowProp;

        // Working copy that all edits go to, so the real model stays untouched until OK;
        // cancelling simply drops this copy.
        this.flowPropTemp = new FlowProperties();
        this.flowPropTemp.copyFrom(this.flowProp);
    }

    /**
     * Renvoi le bloc properties utilise par les deux types de fluxs.
     */
    public BaseProperties getProperties() {
        // If both models were set, the flow wins, matching closeOK, which also tests flowProp
        // first.
        if (this.flowProp != null) {
            return this.flowProp;
        }

        return this.walletProp;
    }

    @Override
    public void createDialog(final Composite dialogcontent) {
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

        dialogcontent.setLayout(new FillLayout());

        // Name, duration and schedule are read from the real model, while inputs, filters and
        // history come from the working copy.
        BaseProperties properties = getProperties();

        // Create tab stack
        TabFolder tabFolder = new TabFolder(dialogcontent, SWT.NONE);
        Skinner.getInstance().skinThis(".tabs", tabFolder);
        // Create items
        int idx = 0;

        // Properties
        if (this.flowPropTemp != null)
        {
            // The properties tab exists only in flow mode, so the name text, inputs and history
            // tab are absent for a wallet.
            TabItem tabItemProp = new TabItem(tabFolder, SWT.NONE);
            tabItemProp.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_TabProperties"));
            tabItemProp.setImage(UIUtil.getIcon(tabFolder.getDisplay(), "16-tab-properties.png"));

            Composite tab1Composite = new Composite(tabFolder, SWT.NONE);
            Skinner.getInstance().skinThis(null, tab1Composite);
            tab1Composite.setLayout(new GridLayout(1, false));
            tabItemProp.setControl(tab1Composite);

            createGeneralGroup(tab1Composite, properties).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

            // The custom-tags group is only built under this flag; updateFlowTemp and updateFlow
            // check the same flag before reading its text fields.
            if(SystemProperties.getInstance().hasFeaturePodcastCustomTags())
            {
                // Podcast
                createCustomTagsGroup(tab1Composite, properties).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
            }
            // inputs
            ParameterUIFactory.createInputsGroup(tab1Composite, this.flowPropTemp.getInputs().iterator(), allRepo, this.controlWidgets, this.labels);

            // Mise a jour des formulaires une fois que les changements sont faits
            Iterator<IParameterUI> i = this.controlWidgets.iterator();
            // One listener is shared by all input widgets. It is registered here but fires only
            // after createDialog has finished, so the tabHistory and nameText it uses already
            // exist by then.
            UIFlowInputListener uiFlowInputListener = new UIFlowInputListener() {

                public void inputCancelled(UIFlowInputEvent evt) {
                    autoCloseIfNeeded(evt.getParameterUI(), false);
                }

                // Widget values are first copied into the inputs, then a default name is picked,
                // shown in the name field, and history is cleared and reloaded for the new inputs.
                // The wait cursor is stopped on both the success path and the error path.
                public void inputChanged(UIFlowInputEvent evt) {
                    // Must updateFlowTempInputs before updateFlowTempDefaultName
                    updateFlowTempInputs();
                    updateFlowTempDefaultName();
                    try {
                        CursorStock.startWaitCursor(dialogcontent.getShell());
                        nameText.setText(flowPropTemp.getName());
                        flowPropTemp.clearHistory();
                        flowPropTemp.updateHistory();
                        tabHistory.updateHistoryList(true);
                        CursorStock.stopWaitCursor(dialogcontent.getShell());

                        // ferme la dialogue si fini auto-run :
                        autoCloseIfNeeded(evt.getParameterUI(), true);
                    }
                    catch (ExceptionCantLoadFlowHistory e)
                    {
                        // Stop le curseur avant d'etre bloque par dialog
                        CursorStock.stopWaitCursor(dialogcontent.getShell());
                        MessageInfo info = e.getMessageInfo();
                        // The error dialog is shown only when the exception carries a MessageInfo;
                        // otherwise the failure passes silently.
                        if (info != null) new MessageInfoDialog(getShell(), info).showDialog();
                    }
                }
            };

            while (i.hasNext()) {
                i.next().addFlowInputListener(uiFlowInputListener);
            }

            // Properties is always the first tab when present, so this records 0.
            TABIDTOIDX[PROPERTIES] = idx++;
        }

        // Schedule
        if (this.flowPropTemp == null || !((SystemProperties.getInstance().isPodCatcherOnly())))
        {
            TabItem tabItemSched = new TabItem(tabFolder, SWT.NONE);
            tabItemSched.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_TabSchedule"));
            tabItemSched.setImage(UIUtil.getIcon(tabFolder.getDisplay(), "16-schedule.png"));
            
            // Receives walletProp, which is null in flow mode; the schedules shown come from the
            // model chosen by getProperties.
            tabSched = new TabSchedule(tabFolder, walletProp);
            tabSched.initSchedule(properties.getScheduleList());
            tabSched.setLayout(new GridLayout(1, false));
            tabItemSched.setControl(tabSched);
            
            TABIDTOIDX[SCHEDULE] = idx++;
        }

        if (this.flowPropTemp != null)
        {
            // Filtres
            if(SystemProperties.getInstance().isFilterSupported())
            {
                TabItem tabItemFilt = new TabItem(tabFolder, SWT.NONE);
                tabItemFilt.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_TabFilters"));
                tabItemFilt.setImage(UIUtil.getIcon(tabFolder.getDisplay(), "16-tab-filter.png"));
                
                tabFilter = new TabFilter(tabFolder, flowPropTemp);
                tabFilter.initFilter(flowPropTemp.getFilterList());
                tabFilter.setLayout(new GridLayout(1, false));
                tabItemFilt.setControl(tabFilter);
                
                TABIDTOIDX[FILTERS] = idx++;
            }

            // Tab historique
            TabItem tabItemHist = new TabItem(tabFolder, SWT.NONE);
            tabItemHist.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_TabHistory"));
            tabItemHist.setImage(UIUtil.getIcon(tabFolder.getDisplay(), "16-history.png"));
            
            // Always built in flow mode; both the input listener and updateFlowTemp read it
            // without a null check.
            this.tabHistory = new TabHistory(tabFolder, flowPropTemp);
            tabHistory.setLayout(new GridLayout(1, false));
            tabItemHist.setControl(this.tabHistory);
            
            TABIDTOIDX[HISTORY] = idx++;
        }

        tabFolder.pack();
        // OK writes the edits back through closeOK instead of just closing, so the models are
        // updated before the dialog ends.
        getOkButton().addSelectionListener(new SelectionAdapter() {

            /**
             * Action sur le bouton OK :
             * Sauvegarde les changements dans le modele et ferme la fenetre.
             */
            public void widgetSelected(SelectionEvent e) {
                closeOK();
            }
        });

        // Converts the requested tab id into the folder position recorded above.
        tabFolder.setSelection(TABIDTOIDX[defaultTab]);

        getShell().layout();

        // Lance les widgets en run automatique
        if (this.addMode && this.flowPropTemp != null) {
        	Iterator<IParameterUI> i = this.controlWidgets.iterator();
        	while (i.hasNext()) {
	        	IParameterUI pUI = i.next();
	        	if (pUI.isAutoRun()) {
	        		controlWidgetsAR.add(pUI);
	        		pUI.autoRun();
	        	}
	        }
        }
    }

    /**
     * Analyse si c'est utile de fermer la dialog
     * @param pUI Le pUI a effacer de la queue dedans
     * @param inputChanged true if the input changed, false if it was cancelled
     */
	private void autoCloseIfNeeded(IParameterUI pUI, boolean inputChanged) {
        // Example: with auto-run widgets A and B queued, a change from A leaves [B] and keeps the
        // dialog open; a later change from B empties the queue, and the dialog closes with OK. A
        // widget that was never queued never sets needToClose.
        boolean needToClose = false;
		if (controlWidgetsAR.contains(pUI)) {
        	controlWidgetsAR.remove(pUI);
        	// ferme la dialogue si fini auto-run :
        	needToClose = controlWidgetsAR.isEmpty();
        }
		if(inputChanged)
		{
			if (addMode && this.flowProp != null && needToClose && !getShell().isDisposed()) {
				// Closing is posted through asyncExec so that it runs after the current widget
				// event returns, and not while that widget is still handling it.
				getShell().getDisplay().asyncExec(
						new Runnable() {
							public void run() {
								closeOK();
							}
						});
			}
		}
		else
		{
			// In add mode any cancelled input cancels the whole dialog, whether or not that widget
			// was queued.
			if (addMode && !getShell().isDisposed()) {
				getShell().getDisplay().asyncExec(
						new Runnable() {
							public void run() {
								setAction(SWT.CANCEL);
								close();
							}
		
						});
			}
		}

	}
	
	/**
	 * Save flow properties and close dialog
	 */
	private void closeOK()
	{
	    // The MessageStack singleton is emptied before either model is written.
	    MessageStack.getInstance().clearMessages();
        // flowProp decides the mode here. In wallet mode, updateWallet copies the schedule list
        // and, when duration controls exist, the new duration.
        if(this.flowProp !=null )
        {

            updateFlow();

        }
        else
        {

            updateWallet();

        }
        setAction(SWT.OK);
        close();
	}

    /**
     * Returns the GroupDD so the caller can set its layout data; the widgets go into the inner
     * composite from getGroup, laid out in label and field pairs.
     */
    public Composite createGeneralGroup(Composite parent, BaseProperties properties) {
        GroupDD group = new GroupDD(parent, SWT.NO_BACKGROUND, null);
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_General"));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 8;
		gridLayout.marginWidth = 8;
		gridLayout.verticalSpacing = WalletFlowPropertiesDialog.VSEPARATOR;

        group.setLayout(gridLayout);

        // Content
        fillGeneralGroup(group.getGroup(), properties);

        return group;
    }

    /**
     * Same two-column framing as createGeneralGroup, but filled with the podcast tag fields.
     */
    public Composite createCustomTagsGroup(Composite parent, BaseProperties properties) {
        GroupDD group = new GroupDD(parent, SWT.NO_BACKGROUND, null);
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.MediaTagEditorTitle"));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 8;
		gridLayout.marginWidth = 8;
		gridLayout.verticalSpacing = WalletFlowPropertiesDialog.VSEPARATOR;

        group.setLayout(gridLayout);

        // Content
        fillCustomTagsGroup(group.getGroup(), properties);

        return group;
    }

    /**
     * Always creates nameText. The duration radios and spinners are created only outside
     * podcatcher-only mode, and the percent choice only in flow mode, so in those modes these
     * fields stay null.
     */
    private void fillGeneralGroup(Composite parent, BaseProperties properties) {

        // Name label
        Label nameLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, nameLabel);
        nameLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_NameTF"));
        nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        // Le texte
        nameText = new Text(parent, SWT.SINGLE | SWT.BORDER);
        Skinner.getInstance().skinThis(null, nameText);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gridData.minimumWidth = 300;
        nameText.setText(properties.getName());
        nameText.setLayoutData(gridData);

        if (!((SystemProperties.getInstance().isPodCatcherOnly())))
        {
            // Duration
            Label durationLabel = new Label(parent, SWT.NONE);
            Skinner.getInstance().skinThis(null, durationLabel);
            durationLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.WFP_DurationTF"));
            GridData data = new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1);
            data.verticalIndent = WalletFlowPropertiesDialog.MARGINDURATION;
            durationLabel.setLayoutData(data);

            // La composite
            Composite duration = new Composite(parent, SWT.NONE);
            Skinner.getInstance().skinThis(null, duration);
            duration.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 1));

            duration.setLayout(new GridLayout(2, false));

            // Sans limite
            noLimitBt = new Button(duration, SWT.RADIO);
            Skinner.getInstance().skinThis(null, noLimitBt);
            Label noLimit = new Label(duration, SWT.NONE);
            Skinner.getInstance().skinThis(null, noLimit);
            noLimit.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoLimit"));

            // All three radios call changeDurationMode, so spinner enablement follows every change
            // of selection.
            noLimitBt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    changeDurationMode();
                }
            });

            // Absolu
            absoluteBt = new Button(duration, SWT.RADIO);
            Skinner.getInstance().skinThis(null, absoluteBt);
            HashMap<Integer, Control> mapWidget = new HashMap<Integer, Control>();
            UIUtil.createCompositeLabel(duration, LocaleMessageManager.getInstance().getMessage("$ui.Absolute"), mapWidget);
            // createCompositeLabel is expected to put its input controls in the map under keys 1
            // and 2. The instanceof test is false for a missing entry, which leaves hour or minute
            // null; changeDurationMode checks for that.
            if (mapWidget.get(1) instanceof Spinner) {
                hour = (Spinner) mapWidget.get(1);
                hour.setMinimum(0);
                hour.setMaximum(MAXHOURDURATION);
            }
            if (mapWidget.get(2) instanceof Spinner) {
                minute = (Spinner) mapWidget.get(2);
                minute.setMinimum(0);
                minute.setMaximum(MAXMINUTE);
            }

            absoluteBt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    changeDurationMode();
                }
            });

            if (this.flowPropTemp != null)
            {
                // pourcentage
                percentBt = new Button(duration, SWT.RADIO);
                Skinner.getInstance().skinThis(null, percentBt);
                // The same map is reused, so key 1 now holds the percent composite's spinner
                // instead of the hour spinner.
                UIUtil.createCompositeLabel(duration, LocaleMessageManager.getInstance().getMessage("$ui.PercentWallet"), mapWidget);
                if (mapWidget.get(1) instanceof Spinner) {
                    percentSp = (Spinner) mapWidget.get(1);
                    percentSp.setMinimum(1);
                    percentSp.setMaximum(MAXPERCENT);
                }

                percentBt.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        changeDurationMode();
                    }
                });
            }

            // Init duration controls
            initDuration(properties.getDuration());

            // Brings spinner enablement in line with the radio that initDuration just selected.
            changeDurationMode();
        }
    }

    private void fillCustomTagsGroup(Composite parent, BaseProperties properties) {

        Composite bodyComposite = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, bodyComposite);
        bodyComposite.setLayout(new GridLayout(2, false));
        bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        GridData gdLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        GridData gdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gdText.minimumWidth = 300;

        // Tags are read from the history's custom tags, so only a FlowProperties gets these
        // fields; with a wallet, the group stays empty.
        if (properties instanceof FlowProperties)
        {
            // Artist
            Label artistLabel = new Label(bodyComposite, SWT.NONE);
            Skinner.getInstance().skinThis(null, artistLabel);
            artistLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader") + ":");
            artistLabel.setLayoutData(gdLabel);

            // Le texte
            artistText = new Text(bodyComposite, SWT.SINGLE | SWT.BORDER);
            Skinner.getInstance().skinThis(null, artistText);
            String nameToken = ((FlowProperties) properties).getHistory().getCustomTags().getArtist();
            artistText.setText(nameToken);
            artistText.setLayoutData(gdText);

            // Album name
            Label albumLabel = new Label(bodyComposite, SWT.NONE);
            Skinner.getInstance().skinThis(null, albumLabel);
            albumLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader") + ":");
            albumLabel.setLayoutData(gdLabel);

            // Le texte
            albumText = new Text(bodyComposite, SWT.SINGLE | SWT.BORDER);
            Skinner.getInstance().skinThis(null, albumText);
            nameToken = ((FlowProperties) properties).getHistory().getCustomTags().getAlbum();
            albumText.setText(nameToken);
            albumText.setLayoutData(gdText);

            // Category name
            Label categoryLabel = new Label(bodyComposite, SWT.NONE);
            Skinner.getInstance().skinThis(null, categoryLabel);
            categoryLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.GenreHeader") + ":");
            categoryLabel.setLayoutData(gdLabel);
            // Le texte
            categoryText = new Text(bodyComposite, SWT.SINGLE | SWT.BORDER);
            Skinner.getInstance().skinThis(null, categoryText);
            nameToken = ((FlowProperties) properties).getHistory().getCustomTags().getGenre();
            // The field shows the localized text for the genre token, while setData keeps the raw
            // token. The field is disabled, and updateFlowTemp saves the token from getData, never
            // the displayed text.
            categoryText.setText(LocaleMessageManager.getInstance().getMessage(nameToken));
            categoryText.setData(nameToken);
            categoryText.setLayoutData(gdText);
            categoryText.setEnabled(false);
        }
    }

    /**
     * Initialize duration control with duration
     * @param duration Duration to set
     */
    private void initDuration(final Duration duration) {
        // Type 1 restores hour and minute, type 2 restores the percent, and any other type selects
        // "no limit".
        switch (duration.getType()) {
        case 1: // absolute
            absoluteBt.setSelection(true);
            hour.setSelection(duration.getHour());
            minute.setSelection(duration.getMinute());
            break;
        case 2: // percent
            percentBt.setSelection(true);
            percentSp.setSelection(duration.getPercent());
            break;
        default:
            noLimitBt.setSelection(true);
            break;
        }
    }

    /**
     * Active les popups selon le mode de duree choisi
     */
    private void changeDurationMode() {
        // The hour and minute spinners are enabled only when the absolute radio is selected, and
        // the percent spinner only when the percent radio is. Example: selecting "no limit"
        // disables all three.
        boolean b = absoluteBt.getSelection();

        // les popups
        if (minute != null)
            minute.setEnabled(b);
        if (hour != null)
            hour.setEnabled(b);

        if (percentBt != null) {
            b = percentBt.getSelection();
            // les popups
            if (percentSp != null)
                percentSp.setEnabled(b);
        }
    }

    /**
     * Update wallet from schedules and duration
     */
    private void updateWallet() {
        // Transferring the new data back to schedulersWallet
        this.walletProp.setScheduleList(this.tabSched.getScheduleList());

        // Update duration (the wallet dialog has no duration controls)
        if (this.absoluteBt != null) this.walletProp.setDuration( getNewDuration());
    }

    /**
     * Return new duration from controls
     * @return Duration need to be return
     */
    private Duration getNewDuration() {
        // Types match initDuration: 2 for percent, 1 for absolute, 0 for no limit. Percent is
        // tested first, and percentBt exists only in flow mode.
        Duration duration = new Duration();

        // In podcatcher-only mode no duration widgets exist, so a freshly constructed Duration is
        // returned without reading any control.
        if ((SystemProperties.getInstance().isPodCatcherOnly())) return duration;

        if (this.percentBt != null && this.percentBt.getSelection()) {
            duration.setType(2); // percent
            duration.setPercent(this.percentSp.getSelection());
        } else if (this.absoluteBt.getSelection()) {
            duration.setType(1); // absolute
            duration.setMinute(this.minute.getSelection());
            duration.setHour(this.hour.getSelection());
        } else {
            duration.setType(0); // no limit
        }

        return duration;
    }

    /**
     * Update temp inputs with controls widget value
     */
    private void updateFlowTempInputs() {
        Vector<IInputParameter> inputs = this.flowPropTemp.getInputs();
        StringBuilder sb = new StringBuilder();
        // i walks every input, while j advances only on editable ones, so the widgets are paired
        // in order with the editable inputs. Example: with inputs [editable, fixed, editable],
        // widgets 0 and 1 feed inputs 0 and 2. The builder is reset for each value.
        for (int i = 0, j = 0; i < inputs.size(); i++)
        {
            if(inputs.get(i).isEditable())
            {
                sb.setLength(0);
                ParameterUIFactory.getValue(sb, controlWidgets.get(j++));
                inputs.get(i).setTextValue(sb.toString());
            }
        }
    }

    /**
     * Update temp flow name with the default title given by the input controls, if any
     */
    private void updateFlowTempDefaultName() {
        Vector<IInputParameter> inputs = this.flowPropTemp.getInputs();
        // Uses the same paired index walk as updateFlowTempInputs. Each non-null default title
        // overwrites the previous one, so the last editable input offering a title sets the name.
        for (int i = 0, j = 0; i < inputs.size(); i++)
        {
            if(inputs.get(i).isEditable())
            {
                String nameDefault = controlWidgets.get(j++).getDefaultTitle();
                if (nameDefault != null) {
                	this.flowPropTemp.setName(nameDefault);
                }
            }
        }
    }

    /**
     * Update temp flow with control parameter values
     */
    private void updateFlowTemp() {
        // mise a jour de la edit box
        this.flowPropTemp.setName(nameText.getText());
        // The genre comes from the stored token, and the podcast name is made equal to the flow
        // name from the name field.
        if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
        	this.flowPropTemp.getHistory().getCustomTags().setAlbum(albumText.getText());
        	this.flowPropTemp.getHistory().getCustomTags().setArtist(artistText.getText());
        	this.flowPropTemp.getHistory().getCustomTags().setGenre((String) categoryText.getData());
        	
        	// set podcastName equals to flow name
        	this.flowPropTemp.getHistory().getCustomTags().setPodcastName(nameText.getText());
        }

        // Each part is copied only from a tab that was built; tabHistory is not checked, because
        // it always exists in flow mode.
        if(tabSched !=null)
            this.flowPropTemp.setScheduleList(this.tabSched.getScheduleList());
        if(SystemProperties.getInstance().isFilterSupported())
            this.flowPropTemp.setFilterList(this.tabFilter.getFilters());
        this.flowPropTemp.setHistory(this.tabHistory.getHistory());

        this.flowPropTemp.setDuration( getNewDuration());

        // Runs again so the saved inputs hold the widgets' current values, even if no change event
        // fired.
        updateFlowTempInputs();
    }

    /**
     * Update flow from temporary flow change.
     */
    private void updateFlow() {

        // Copie de temp dans le modele : must update temp flow before copy
        updateFlowTemp();

        // Name and custom tags are written to the real model directly, then copyFrom transfers the
        // whole working copy, which updateFlowTemp has just filled from every control.
        this.flowProp.setName(nameText.getText());
        if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
        	this.flowProp.getHistory().getCustomTags().setAlbum(albumText.getText());
        	this.flowProp.getHistory().getCustomTags().setArtist(artistText.getText());
        	this.flowProp.getHistory().getCustomTags().setGenre((String) categoryText.getData());
            // set podcastName equals to flow name
            this.flowProp.getHistory().getCustomTags().setPodcastName(nameText.getText());
        }
        this.flowProp.copyFrom(this.flowPropTemp);
    }

	/**
	 * Reports whether the dialog was opened to add a flow, the mode that enables auto-run and
	 * self-closing.
	 */
	public boolean isAddMode() {
		return this.addMode;
	}

	/**
	 * Only takes effect if called before createDialog, which is where auto-run widgets are
	 * launched.
	 */
	public void setAddMode(boolean addMode) {
		this.addMode = addMode;
	}

}
