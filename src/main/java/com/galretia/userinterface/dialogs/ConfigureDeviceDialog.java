/*
 * Builds a two-tab SWT dialog that edits one DeviceInstance: the first tab picks a transport from
 * those the device format lists and shows input widgets for its parameters, and the second picks
 * an output type mode and a container format for each media type. Widgets are built once from the
 * device's current values, except the parameter widgets, which updateSynchToolSelection rebuilds
 * whenever another transport is chosen. availableTransports runs parallel to the transport combo
 * items, and controls runs parallel to the selected transport's parameters; checkConfiguration and
 * saveDevice both walk them by position. Nothing is written to the device until OK passes
 * checkConfiguration, after which saveDevice stores the transport, its parameters and the media
 * config.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Dialog for configuring a device instance
 */
final public class ConfigureDeviceDialog extends OKCancelDialog {
    /**
     * Horizontal indent in pixels, also used as the right margin of the keep-aspect-ratio
     * composite.
     */
    private static final int INDENT = 5;

    private static final Point DIALOG_SIZE_WIN = new Point(650, 350);

    private static final Point DIALOG_SIZE_MAC = new Point(600, 400);

    /**
     * These sizes are filled once by the static block from the Windows or Mac constant, then
     * applied as the shell minimum in createDialog and as the initial size at its end.
     */
    private static int iDIALOGMINWIDTH;
    private static int iDIALOGMINHEIGHT;
    private static int iDIALOGWIDTH;
    private static int iDIALOGHEIGHT;

    private DeviceFormat deviceFormat = null;

    private DeviceInstance deviceInstance = null;

    private Combo synchToolCombo;
    private Composite paramComp;
    private Label synchHelpLb;

    /**
     * Position in synchToolCombo whose parameter widgets are currently built; -1 means none yet,
     * so the first updateSynchToolSelection call always builds them.
     */
    private int lastIndexSynchSelected = -1;

    private Button autoTypeRadio;
    private Button forcedTypeRadio;

    private Combo formatCombo;
    private Combo audioCombo;
    private Combo videoCombo;
    private Button videoKeepAspectRatio;
    private Combo imageCombo;

    /**
     * Positions of the Audio, Video and Image entries in formatCombo, or -1 when that type is not
     * offered; saveDevice maps the chosen formatCombo index back to an OutputType by comparing
     * against these.
     */
    private int audioIndex = -1;
    private int videoIndex = -1;
    private int imageIndex = -1;

    private AllRepositories allRepo;

    /**
     * Holds only the transports that were found and valid, in the same order as the items added to
     * synchToolCombo, so a combo selection index is a direct index here.
     */
    private Vector<Transport> availableTransports = new Vector<Transport>();

    /**
     * Filled by ParameterUIFactory for the selected transport, one entry per parameter in
     * getParameters() order; the index-based loops in this class rely on that one-to-one order.
     */
    private Vector<IParameterUI> controls = new Vector<IParameterUI>();
    private Vector<Label> labels = new Vector<Label>();

    private Composite synchroComp;

    static {
        // Windows values are the defaults; each of the four values is replaced by the Mac constant
        // when SystemProperties reports a Mac, and on Mac the minimum and initial sizes are the
        // same 600x400.
        iDIALOGMINWIDTH = DIALOG_SIZE_WIN.y;
        iDIALOGMINHEIGHT = DIALOG_SIZE_WIN.y;
        iDIALOGWIDTH = DIALOG_SIZE_WIN.x;
        iDIALOGHEIGHT = DIALOG_SIZE_WIN.y;
        if (SystemProperties.isMac()) {
            iDIALOGMINWIDTH = DIALOG_SIZE_MAC.x;
            iDIALOGMINHEIGHT = DIALOG_SIZE_MAC.y;
            iDIALOGWIDTH = DIALOG_SIZE_MAC.x;
            iDIALOGHEIGHT = DIALOG_SIZE_MAC.y;
        }
    }

    /**
     * Dialog for configuring a device
     * @param shell the shell
     * @param selectedDevice the device to configure
     * @param allRepo the allRepositories
     */
    public ConfigureDeviceDialog(final Shell shell, final DeviceInstance selectedDevice, final AllRepositories allRepo) {
        // The base dialog is given an empty title because the real one needs the device name,
        // which is set right after.
        super(shell, "", "dialog.configdevice");
        // The device's localized base name is passed as the substitution argument of the
        // "$ui.Configuration" message.
        String[] msgArray = { selectedDevice.getLocalizedBaseName() };
        String title = LocaleMessageManager.getInstance().getMessage("$ui.Configuration", msgArray);
        this.setTitle(title);
        this.allRepo = allRepo;
        deviceInstance = selectedDevice;
        // deviceFormat is cached from the device and later decides which media types, codecs and
        // transports are offered.
        deviceFormat = deviceInstance.getDeviceFormat();
    }

    @Override
    protected void createDialog(final Composite dialogcontent) {
        getShell().setMinimumSize(iDIALOGMINWIDTH, iDIALOGMINHEIGHT);
        dialogcontent.setLayout(new FillLayout());

        // création de l'onglet
        final TabFolder folder = new TabFolder(dialogcontent, SWT.NONE);
        Skinner.getInstance().skinThis(".tabs", folder);

        // The synchronization tab is built first, so it is the first tab shown; the output format
        // tab then builds formatCombo and the per-type combos that saveDevice reads.
        createSynchronizationTab(folder);
        createOutputFormatTab(folder);

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The dialog closes with OK only when every enabled mandatory parameter has a
                // value; otherwise a warning box is shown and the dialog stays open with nothing
                // saved.
                if (checkConfiguration()) {
                    saveDevice();
                    setAction(SWT.OK);
                    close();
                }
                else {
                    final MessageBox msg = new MessageBox(dialogcontent.getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.ICON_WARNING);
                    msg.setText(LocaleMessageManager.getInstance().getMessage("$ui.Warning"));
                    msg.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.IncompleteConfiguration"));
                    msg.open();
                }
            }
        });

        setSize(iDIALOGWIDTH, iDIALOGHEIGHT);
    }

    private boolean checkConfiguration() {
        // With no selection, or a transport that produced no controls, there is nothing to check
        // and the result is true.
        final int selectIndex = synchToolCombo.getSelectionIndex();
        if (selectIndex >= 0 && controls.size() > 0) {
            final Transport selectedTransport = availableTransports.get(selectIndex);
            final StringBuilder value = new StringBuilder();
            int index = 0;
            final Iterator<IInputParameter> params = selectedTransport.getParameters();
            // index advances for every parameter, not just mandatory ones, to stay aligned with
            // controls; for example with parameters A (optional) and B (mandatory), B's value is
            // read from controls element 1.
            while (params.hasNext()) {
                IInputParameter param = params.next();
                if (param.getMandatory()) {
                    if (param.isEnabled()) {
                        value.setLength(0);
                        ParameterUIFactory.getValue(value, controls.elementAt(index));
                        // Only an empty string fails the check: a mandatory but disabled
                        // parameter, or an optional one, is never looked at.
                        if (value.toString().length() == 0) {
                            return false;
                        }
                    }
                }
                index++;
            }
        }
        return true;
    }

    private void saveDevice() {
        // A null deviceInstance leaves nothing to save, so all widget state is ignored.
        if (deviceInstance == null) {
            return;
        }

        final int selectIndex = synchToolCombo.getSelectionIndex();
        if (selectIndex >= 0) {
            final Transport selectedTransport = availableTransports.get(selectIndex);
            deviceInstance.setTransportId(selectedTransport.getId());

            if (controls.size() > 0) {
                // Values are put into the device's existing parameter map keyed by parameter id,
                // so entries under ids the selected transport does not use are kept in the map
                // passed back to setTransportParameters.
                final HashMap<String, String> inputParams = deviceInstance.getTransportParameters();
                int index = 0;

                final StringBuilder value = new StringBuilder();
                final Iterator<IInputParameter> params = selectedTransport.getParameters();
                while (params.hasNext()) {
                    value.setLength(0);
                    final IInputParameter param = params.next();
                    // Every parameter is saved, mandatory or not and enabled or not, taking its
                    // value from the control at the same position.
                    ParameterUIFactory.getValue(value, controls.elementAt(index));

                    inputParams.put(param.getId(), value.toString());
                    index++;
                }

                deviceInstance.setTransportParameters(inputParams);
            }
        }

        final DeviceMediaConfig config = deviceInstance.getMediaConfig();

        // In auto mode the formatCombo selection is ignored; in forced mode the selected index is
        // compared with the indexes recorded by fillSupportedFormat.
        if (autoTypeRadio.getSelection()) {
            config.setType(OutputType.Auto);
        }
        else {
            final int formatIndex = formatCombo.getSelectionIndex();
            if (formatIndex == audioIndex) {
                config.setType(OutputType.Audio);
            }
            else if (formatIndex == videoIndex) {
                config.setType(OutputType.Video);
            }
            else if (formatIndex == imageIndex) {
                config.setType(OutputType.Image);
            }
            else {
                // A forced type whose index matches no offered entry, such as -1 from an empty
                // formatCombo, ends the save here, so no container format is written and
                // setMediaConfig is not called.
                return;
            }
        }

        // A container format is saved for each supported type that got a codec combo, whatever
        // output type was chosen; the combo data is read as a String[] of codec names indexed like
        // the combo items.
        if (deviceFormat.isSupported(OutputType.Audio) && audioCombo != null) {
            final String[] values = (String[]) audioCombo.getData();
            final String value = values[audioCombo.getSelectionIndex()];
            config.setAudioFileContainerFormat(value);
        }

        if (deviceFormat.isSupported(OutputType.Video) && videoCombo != null) {
            final String[] values = (String[]) videoCombo.getData();
            final String value = values[videoCombo.getSelectionIndex()];
            config.setVideoFileContainerFormat(value);
            // The checkbox state is stored as the video "aspect" property, "1" for checked and "0"
            // for unchecked, matching how fillVideo reads it back.
            if (videoKeepAspectRatio.getSelection()) {
                config.setProperty(OutputType.Video, "aspect", "1");
            }
            else {
                config.setProperty(OutputType.Video, "aspect", "0");
            }
        }

        if (deviceFormat.isSupported(OutputType.Image) && imageCombo != null) {
            final String[] values = (String[]) imageCombo.getData();
            final String value = values[imageCombo.getSelectionIndex()];
            config.setImageFileContainerFormat(value);
        }

        deviceInstance.setMediaConfig(config);
    }

    private void createSynchronizationTab(final TabFolder folder) {
        final TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(LocaleMessageManager.getInstance().getMessage("$ui.Synchronization"));

        // Stored in a field so the combo listener can pass the same composite to
        // updateSynchToolSelection for relayout.
        synchroComp = new Composite(folder, SWT.NONE);
        Skinner.getInstance().skinThis(null, synchroComp);
        synchroComp.setLayout(new GridLayout(1, false));
        item.setControl(synchroComp);

        final Composite topComp = new Composite(synchroComp, SWT.NONE);
        Skinner.getInstance().skinThis(null, topComp);
        topComp.setLayout(new GridLayout(2, false));
        topComp.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        final Label aLabel = new Label(topComp, SWT.NONE);
        Skinner.getInstance().skinThis(null, aLabel);
        aLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SynchronizationTool"));

        synchToolCombo = new Combo(topComp, SWT.DROP_DOWN | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, synchToolCombo);
        synchToolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        // Stays 0 when the device's saved transport id is not among the valid transports, so the
        // first listed transport is preselected.
        int selectedIndex = 0;
        final Vector<String> ids = deviceInstance.getDeviceFormat().getTransports();
        for (int i = 0; i < ids.size(); i++) {
            final String id = ids.elementAt(i);
            final Transport transport = allRepo.getTransportRepository().getTransport(id);
            // Transports that are missing from the repository or not valid are skipped entirely,
            // which keeps availableTransports and the combo items aligned.
            if (transport != null && transport.isValid()) {
                if (id.equals(deviceInstance.getTransportId())) {
                    // The current item count is taken before the add, so it is the position the
                    // matching transport is about to get.
                    selectedIndex = synchToolCombo.getItemCount();
                }
                availableTransports.add(transport);
                synchToolCombo.add(LocaleMessageManager.getInstance().getMessage(transport.getName()));
            }
        }

        // paramComp must exist before the first updateSynchToolSelection call, because that method
        // disposes and refills its children.
        paramComp = new Composite(synchroComp, SWT.NONE);
        Skinner.getInstance().skinThis(null, paramComp);
        paramComp.setLayout(new GridLayout(1, false));
        paramComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        synchToolCombo.select(selectedIndex);
        synchToolCombo.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent event) {
                updateSynchToolSelection(synchroComp);
            }
        });

        // The initial call builds the parameter widgets for the preselected transport; if no
        // transport was added the selection is -1 and the method returns without building
        // anything.
        updateSynchToolSelection(synchroComp);
    }

    @SuppressWarnings("synthetic-access")
    private void updateSynchToolSelection(final Composite synchroComp) {
        final int selectIndex = synchToolCombo.getSelectionIndex();

        // -1 happens when the combo is empty; there are no parameters to show then.
        if (selectIndex < 0) {
            return;
        }

        // Widgets are rebuilt only when the transport actually changes, so reselecting the same
        // entry keeps whatever the user typed.
        if (lastIndexSynchSelected != selectIndex) {

            // detruit les composants
            final Control[] list = paramComp.getChildren();
            for (int i = 0; i < list.length; i++) {
                list[i].dispose();
            }

            // controls and labels are cleared before createInputsGroup appends to them, or stale
            // widgets from the previous transport would shift every position.
            controls.clear();
            labels.clear();

            final Transport transport = availableTransports.get(selectIndex);
            ParameterUIFactory.createInputsGroup(paramComp, transport.getParameters(), allRepo, controls, labels);

            // fill earlier values

            Iterator<IInputParameter> params = transport.getParameters();
            // Values come from the device's stored map by parameter id, so switching transports
            // shows any value saved earlier under the same ids, and parameters with no stored
            // value keep what createInputsGroup gave them.
            final HashMap<String, String> inputParams = deviceInstance.getTransportParameters();

            int index = 0;
            while (params.hasNext()) {
                final IInputParameter param = params.next();
                final String value = inputParams.get(param.getId());
                if (value != null) {
                    controls.elementAt(index).setText(value);
                }
                index++;
            }

            // help
            synchHelpLb = new Label(paramComp, SWT.WRAP);
            Skinner.getInstance().skinThis(null, synchHelpLb);
            synchHelpLb.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            // The help label is always created, but text is set only when the transport has a help
            // key, which is resolved through the message manager.
            if (transport.getHelp() != null) {
                synchHelpLb.setText(LocaleMessageManager.getInstance().getMessage(transport.getHelp()));
            }
            // fin help

            lastIndexSynchSelected = selectIndex;
        }

        // The layout is redone on every call so freshly created parameter widgets get sized and
        // placed.
        synchroComp.layout();
    }

    private void createOutputFormatTab(final TabFolder folder) {
        final TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(LocaleMessageManager.getInstance().getMessage("$ui.OutputFormat"));

        final Composite outputFormatComp = new Composite(folder, SWT.NONE);
        Skinner.getInstance().skinThis(null, outputFormatComp);
        outputFormatComp.setLayout(new GridLayout(1, true));
        item.setControl(outputFormatComp);

        final GroupDD typeGroup = new GroupDD(outputFormatComp, SWT.NONE, null);
        typeGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.OutputType"));
        typeGroup.setLayout(new GridLayout(2, false));
        typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        autoTypeRadio = new Button(typeGroup.getGroup(), SWT.RADIO);
        Skinner.getInstance().skinThis(null, autoTypeRadio);
        // Auto is selected here as a default; fillSupportedFormat later sets both radios from the
        // device's stored type.
        autoTypeRadio.setSelection(true);
        autoTypeRadio.setText(LocaleMessageManager.getInstance().getMessage("$ui.AutoType"));
        GridData grid = new GridData();
        grid.horizontalSpan = 2;
        autoTypeRadio.setLayoutData(grid);
        autoTypeRadio.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Both radios call updateFormatlist, which enables formatCombo only in forced
                // mode.
                updateFormatlist();
            }
        });

        forcedTypeRadio = new Button(typeGroup.getGroup(), SWT.RADIO);
        Skinner.getInstance().skinThis(null, forcedTypeRadio);
        forcedTypeRadio.setText(LocaleMessageManager.getInstance().getMessage("$ui.ForcedType"));
        forcedTypeRadio.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent event) {
                updateFormatlist();
            }
        });

        // formatCombo has to exist before fillSupportedFormat, since the fill methods add one
        // entry to it for each offered media type.
        formatCombo = new Combo(typeGroup.getGroup(), SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, formatCombo);

        final GroupDD formatGroup = new GroupDD(outputFormatComp, SWT.SHADOW_OUT, null);
        formatGroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.OutputFormatGroupLabel"));
        formatGroup.setLayout(new GridLayout(2, false));
        formatGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        formatCombo.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(final SelectionEvent event) {
                updateFormatlist();
            }
        });

        final Label aLabel = new Label(formatGroup.getGroup(), SWT.NONE);
        Skinner.getInstance().skinThis(null, aLabel);
        aLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));
        aLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.OutputFormatGroupDesc"));

        // The per-type codec combos are placed in formatGroup, while the type entries go into
        // formatCombo; this call also records audioIndex, videoIndex and imageIndex.
        fillSupportedFormat(formatGroup.getGroup());

        // In auto mode the disabled formatCombo still shows its first entry instead of being
        // blank.
        if (deviceInstance.getMediaConfig().getType() == OutputType.Auto) {
            formatCombo.select(0);
        }
        // Sets formatCombo's enabled state to match the radios just set from the device's stored
        // type.
        updateFormatlist();
    }

    private void fillSupportedFormat(final Composite formatComp) {
        final DeviceMediaConfig config = deviceInstance.getMediaConfig();

        final OutputType type = config.getType();
        if (type == OutputType.Auto) {
            autoTypeRadio.setSelection(true);
            forcedTypeRadio.setSelection(false);
        }
        else {
            autoTypeRadio.setSelection(false);
            forcedTypeRadio.setSelection(true);
        }

        // The calls run in the order audio, video, image, and each one appends to formatCombo, so
        // the indexes depend on which types are offered; with video and image supported but no
        // audio, audioIndex is -1, videoIndex 0 and imageIndex 1.
        audioIndex = fillAudio(formatComp);
        videoIndex = fillVideo(formatComp);
        imageIndex = fillImage(formatComp);

        // A forced type whose entry was not offered leaves formatCombo without a selection.
        if (type == OutputType.Audio) {
            formatCombo.select(audioIndex);
        }
        else if (type == OutputType.Video) {
            formatCombo.select(videoIndex);
        }
        else if (type == OutputType.Image) {
            formatCombo.select(imageIndex);
        }
    }

    private int fillAudio(final Composite formatComp) {
        final GridData grid = new GridData();
        grid.horizontalIndent = INDENT;

        // The codec to preselect is the device's saved audio container, else the format's default
        // audio type name, else an empty string.
        String fileContainerName = deviceInstance.getMediaConfig().getAudioFileContainerFormat();
        if (fileContainerName == null || fileContainerName.equals("")) {
            if (deviceFormat.getDefaultAudioType() != null) {
                fileContainerName = deviceFormat.getDefaultAudioType().getName();
            }
        }
        if (fileContainerName == null) {
            fileContainerName = "";
        }

        // The Audio entry is added to formatCombo whenever the format supports audio, even if no
        // codec passes the filter below.
        if (deviceFormat.isSupported(OutputType.Audio)) {
            formatCombo.add(LocaleMessageManager.getInstance().getMessage("$ui.Audio"));

            Vector<String> codecList = new Vector<String>();
            for (MediaFileContainer mfc : deviceFormat.getSupported(OutputType.Audio)) {
                // Only containers that can be encoded and whose extension AllowedExtensions
                // accepts are offered.
                if (mfc.isEncodable() && AllowedExtensions.isAllowed(mfc.getExtension())) {
                    codecList.add(mfc.getName());
                }
            }
            // codecNames holds the names that are saved, and codecLabels holds their localized
            // texts at the same positions.
            String[] codecNames = codecList.toArray(new String[0]);
            String[] codecLabels = new String[codecNames.length];
            for (int i = 0; i < codecNames.length; i++) {
                codecLabels[i] = LocaleMessageManager.getInstance().getMessage(codecNames[i]);
            }

            if (codecNames.length > 0) {
                audioCombo = UIUtil.createCombo(formatComp, codecNames, codecLabels, fileContainerName, "$ui.Audio", false);
                // If no codec was preselected, the first one is chosen so that saveDevice's lookup
                // by selection index stays in range.
                if (audioCombo.getSelectionIndex() == -1) {
                    audioCombo.select(0);
                }
            }
            // Returns the position of the entry just added, which is the last item; when no codec
            // passed the filter the entry still exists but audioCombo stays null.
            return formatCombo.getItemCount() - 1;
        }
        return -1;
    }

    private int fillVideo(final Composite formatComp) {
        final GridData grid = new GridData();
        grid.horizontalIndent = INDENT;

        final DeviceMediaConfig config = deviceInstance.getMediaConfig();

        // Saved video container first, then the format's default video type name, then an empty
        // string.
        String fileContainerName = config.getVideoFileContainerFormat();
        if (fileContainerName == null || fileContainerName.equals("")) {
            if (deviceFormat.getDefaultVideoType() != null) {
                fileContainerName = deviceFormat.getDefaultVideoType().getName();
            }
        }
        if (fileContainerName == null) {
            fileContainerName = "";
        }

        // As for audio, the Video entry is added when supported, and the codec combo and aspect
        // checkbox are only created when at least one codec qualifies.
        if (deviceFormat.isSupported(OutputType.Video)) {
            formatCombo.add(LocaleMessageManager.getInstance().getMessage("$ui.Video"));

            Vector<String> codecList = new Vector<String>();
            for (MediaFileContainer mfc : deviceFormat.getSupported(OutputType.Video)) {
                if (mfc.isEncodable() && AllowedExtensions.isAllowed(mfc.getExtension())) {
                    codecList.add(mfc.getName());
                }
            }
            String[] codecNames = codecList.toArray(new String[0]);
            String[] codecLabels = new String[codecNames.length];
            for (int i = 0; i < codecNames.length; i++) {
                codecLabels[i] = LocaleMessageManager.getInstance().getMessage(codecNames[i]);
            }

            if (codecNames.length > 0) {
                videoCombo = UIUtil.createCombo(formatComp, codecNames, codecLabels, fileContainerName, "$ui.Video", false);
                if (videoCombo.getSelectionIndex() == -1) {
                    videoCombo.select(0);
                }

                // An empty label takes one cell of the group's two-column grid ahead of the
                // checkbox composite.
                final Label fakeLabel = new Label(formatComp, SWT.NONE);
                Skinner.getInstance().skinThis(null, fakeLabel);

                final Composite keepAspectRatioComp = new Composite(formatComp, SWT.NONE);
                Skinner.getInstance().skinThis(null, keepAspectRatioComp);
                final GridLayout aLayout = new GridLayout(1, false);
                aLayout.marginTop = 0;
                aLayout.marginRight = INDENT;
                keepAspectRatioComp.setLayout(aLayout);
                keepAspectRatioComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

                videoKeepAspectRatio = new Button(keepAspectRatioComp, SWT.CHECK);
                Skinner.getInstance().skinThis(null, videoKeepAspectRatio);
                videoKeepAspectRatio.setText(LocaleMessageManager.getInstance().getMessage("$ui.KeepAspectRatio"));

                // A missing "aspect" property is treated as "1", so keeping the aspect ratio is
                // the default; any value other than "1" leaves the box unchecked.
                String aspect = config.getProperty(OutputType.Video, "aspect");
                if (aspect == null) {
                    aspect = "1";
                }
                videoKeepAspectRatio.setSelection(aspect.equals("1"));
            }
            return formatCombo.getItemCount() - 1;
        }

        return -1;
    }

    private int fillImage(final Composite formatComp) {
        final GridData grid = new GridData();
        grid.horizontalIndent = INDENT;

        // Saved image container first, then the format's default image type name, then an empty
        // string.
        String fileContainerName = deviceInstance.getMediaConfig().getImageFileContainerFormat();
        if (fileContainerName == null || fileContainerName.equals("")) {
            if (deviceFormat.getDefaultImageType() != null) {
                fileContainerName = deviceFormat.getDefaultImageType().getName();
            }
        }
        if (fileContainerName == null) {
            fileContainerName = "";
        }
        // Image is offered only when the format supports it and SystemProperties enables the image
        // feature; otherwise imageIndex is -1 and imageCombo stays null, so saveDevice skips
        // images.
        if (deviceFormat.isSupported(OutputType.Image) && SystemProperties.getInstance().hasFeatureImageTab()) {
            formatCombo.add(LocaleMessageManager.getInstance().getMessage("$ui.Image"));

            Vector<String> codecList = new Vector<String>();
            for (MediaFileContainer mfc : deviceFormat.getSupported(OutputType.Image)) {
                if (mfc.isEncodable() && AllowedExtensions.isAllowed(mfc.getExtension())) {
                    codecList.add(mfc.getName());
                }
            }
            String[] codecNames = codecList.toArray(new String[0]);
            String[] codecLabels = new String[codecNames.length];
            for (int i = 0; i < codecNames.length; i++) {
                codecLabels[i] = LocaleMessageManager.getInstance().getMessage(codecNames[i]);
            }

            if (codecNames.length > 0) {
                imageCombo = UIUtil.createCombo(formatComp, codecNames, codecLabels, fileContainerName, "$ui.Image", false);
                if (imageCombo.getSelectionIndex() == -1) {
                    imageCombo.select(0);
                }
            }
            // Returns the Image entry's position, or -1 from the branch below when images are not
            // offered.
            return formatCombo.getItemCount() - 1;
        }

        return -1;
    }

    private void updateFormatlist() {
        // formatCombo is enabled only in forced mode; its selection is kept while disabled, and
        // saveDevice ignores it in auto mode.
        if (autoTypeRadio.getSelection()) {
            formatCombo.setEnabled(false);
        }
        else if (forcedTypeRadio.getSelection()) {
            formatCombo.setEnabled(true);
        }
    }

}
