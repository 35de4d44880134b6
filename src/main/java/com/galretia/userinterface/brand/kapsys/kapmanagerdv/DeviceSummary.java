/*
 * Builds and refreshes a device summary pane: a rounded box holding a device image and a
 * two-column grid of read-only fields (manufacturer, model, serial number, firmware, OS, map and
 * radar versions), followed by eject, save and restore buttons. The constructor prepares the
 * button listeners, subscribes to editor and device events, and starts a CheckFirmwareTask whose
 * updates reach the firmware field through the display thread. createUI builds the outer composite
 * once, and fillDeviceSummaryPane disposes and recreates every inner widget on each device change,
 * so the widget fields always point at the latest build. Field values are read from KapsysDVUtils
 * only when the device reports it is ready to synchronize; otherwise only manufacturer and model
 * are filled. Event handlers dereference widget fields that stay null until createUI has built the
 * pane.
 */
package com.galretia.userinterface.brand.kapsys.kapmanagerdv;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.brand.kapsys.kapmanagerdv.KapsysDVUtils;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.userinterface.brand.kapsys.KapsysUIUtils;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.interfaces.IDeviceSummary;
import com.galretia.userinterface.uimain.CheckFirmwareTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public final class DeviceSummary implements IDeviceSummary
{
	/**
	 * Width hint in pixels for the composite that holds the eject, save and restore buttons.
	 */
	private static final int BUTTONS_COMP_WIDTH = 220;
	/**
	 * Left and right margin of the two-column grid that pairs the device image with the property
	 * grid.
	 */
	private static final int MARGIN_WIDTH = 20;
	private static final int HORIZONTAL_SPACING = 40;
	/**
	 * Extra left margin of the property grid, added on top of its zero marginWidth.
	 */
	private static final int MARGIN_LEFT = 30;
	private static final int TEXT_HORIZONTAL_SPACING = 10;

	/**
	 * Owning editor; it supplies the shell, the current device, the repositories and the event
	 * registration used throughout.
	 */
	private MainEditorUI topUI;

	/**
	 * Outer composite created once by createUI; only its children are disposed and rebuilt, so it
	 * stays valid across device changes.
	 */
	private Composite summaryContent;
	private DDRoundedBox textComp;
	private Label deviceImageLabel;
	private Label manufacturerLabel;
	private Label modelLabel;
	private Label winceLabel;
	private Label fwVersionLabel;
	private Label mapVersionLabel;
	private Label serialNumberLabel;
	private Label radarVersionLabel;
	/**
	 * Read-only value widgets, each paired with the label above it; all are replaced on every
	 * rebuild of the pane.
	 */
	private Text propManufacturerText;
	private Text propModelText;
	private Text propWinceText;
	private Text propFwVersionText;
	private Text propMapVersionText;
	private Text propSerialNumberText;
	private Text propRadarVersionText;
	private Button ejectButton;
	private Button saveButton;
	private Button restoreButton;
	/**
	 * Button listeners built once in the constructor and attached again to each freshly created
	 * button, so they must exist before createUI runs.
	 */
	private SelectionAdapter onEject;
	private SelectionListener onSave;
	private SelectionListener onRestore;
	/**
	 * Firmware check task whose completion callback writes the firmware field through
	 * udpdateFirmwareVersion.
	 */
	private CheckFirmwareTask fwTask = null;

	public DeviceSummary(final MainEditorUI topUI, final MainPane pane)
	{
		this.topUI = topUI;
		// Listeners are created before anything else so the buttons built later by createUI never
		// receive a null listener.
		createCallBacks();
		addListeners();

	    // register to firmware task update to update the device summary UI
	    fwTask = new CheckFirmwareTask();
		Runnable fwUpdate = new Runnable()
		{
			@Override
			public void run()
			{
				// The firmware task calls back from its own thread, so the update is posted to the
				// display thread; reaching the display through manufacturerLabel needs the pane to
				// be built already.
				manufacturerLabel.getDisplay().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						udpdateFirmwareVersion();
					}
				});
			}
		};
		// The firmware-change callback is the only one passed; the remaining three slots are left
		// null.
		fwTask.initTask(this.topUI, fwUpdate, null, null, null);
	}

	private void addListeners()
	{
		// when current selection changed, redraw summary
		this.topUI.addMainEditorEventListener(new MainEditorListener()
		{
			@Override
			public void tabChanged(MainEditorEvent me)
			{
			}

			@Override
			public void deviceChanged(MainEditorEvent me)
			{
				// A device change throws away every child widget and rebuilds the pane, which ends
				// with redrawSummary refilling the image and fields.
				fillDeviceSummaryPane(summaryContent);
			}
		});

		topUI.addDeviceEventListener(new DeviceAdapter()
		{
			@Override
			public void devicePlugged(DeviceEvent de)
			{
				// The event source is taken to be the DeviceInstance that was plugged or
				// unplugged.
				devicePluggedCallback((DeviceInstance) de.getSource());
			}

			@Override
			public void deviceUnplugged(DeviceEvent de)
			{
				deviceUnpluggedCallback((DeviceInstance) de.getSource());
			}
		});
	}

	private void devicePluggedCallback(final DeviceInstance di)
	{
		// Skip once the display is disposed, as happens during shutdown, since posting a runnable
		// would fail.
		if (topUI.getShell().getDisplay().isDisposed())
			return;

		// Device events may arrive off the UI thread; asyncExec queues the update without blocking
		// the notifier.
		topUI.getShell().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// The plugged device is treated as ready, so all version fields are read from it
				// at once without checking isReadyToSynchronize.
				updateTextSummary(di, true);
				propWinceText.getParent().layout();
				// The second call lays out all descendants so the rows resize to the widths of the
				// new values.
				propWinceText.getParent().getParent().layout(true, true);
			}
		});
	}

	protected void deviceUnpluggedCallback(DeviceInstance instance)
	{
		if (topUI.getShell().getDisplay().isDisposed())
			return;

		// syncExec blocks the notifier until the fields are cleared, so the pane is empty before
		// the unplug handling goes on.
		topUI.getShell().getDisplay().syncExec(new Runnable()
		{
			@Override
			public void run() {
				// Manufacturer and model keep their text; only the device-read values are blanked.
				emptyTexts();
				propWinceText.getParent().layout();
				propWinceText.getParent().getParent().layout();
			}
		});
	}

	private void createCallBacks()
	{
		onEject = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Ejecting is refused while a synchronization is running; the user gets an error
				// box instead of the confirmation.
				if (!topUI.isSyncing(null))
				{
					MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceConfirm"));
					// Only OK ejects; Cancel leaves the device mounted and changes nothing.
					switch (messageBox.open())
					{
						case SWT.OK:
							ejectDevice();
							break;
						case SWT.CANCEL:
							break;
					}
				}
				else
				{
					MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeviceOperationSyncing"));
					messageBox.open();
				}
			}
		};

		onSave = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The backup directory is created if absent before the device-specific archive
				// name is appended to it.
				String backupPath = KapsysDVUtils.getBackupArchivePath();
				FileHelper.checkAndCreate(backupPath);
				// The archive name is concatenated directly to the directory string with no
				// separator inserted here.
				backupPath += KapsysDVUtils.getBackupArchiveName(topUI.getCurrentDeviceInstance());
				// If a previous backup exists, ask for confirmation to overwrite it.
				if (!FileHelper.fileExist(backupPath))
					KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupPath);
				else
				{
					MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupTitle"));
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.BackupExisting"));
					if (messageBox.open() == SWT.OK)
						KapsysUIUtils.backupDevice(topUI.getShell(), topUI.getCurrentDeviceInstance(), backupPath);
				}
			}
		};

		onRestore = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Same path building as the save handler, so save and restore address the same
				// archive for a given device.
				String backupPath = KapsysDVUtils.getBackupArchivePath();
				FileHelper.checkAndCreate(backupPath);
				DeviceInstance deviceInstance = topUI.getCurrentDeviceInstance();
				backupPath += KapsysDVUtils.getBackupArchiveName(deviceInstance);
				// A backup must exist to restore it
				if (FileHelper.fileExist(backupPath))
				{
					// Ask for confirmation
					MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					messageBox.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreTitle"));
					// The device's localized base name fills the placeholder in the confirmation
					// text.
					String[] parameters = {deviceInstance.getLocalizedBaseName()};
					messageBox.setMessage(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RestoreConfirm", parameters));
					if (messageBox.open() == SWT.OK)
					{
						KapsysUIUtils.restoreDevice(topUI.getShell(), deviceInstance, backupPath);
						// After a restore the fields are re-read from the device as if it were
						// ready; the button states are not recomputed here.
						updateTextSummary(deviceInstance, true);
					}
				}
			}

		};
	}

	/**
	 * Not used for Kapsys devices
	 */
	@Override
	public boolean warnStopDLNAServer()
	{
		// Always reports true, so callers never see a reason to hold back.
		return true;
	}

	/**
	 * Not used for Kapsys devices
	 */
	@Override
	public void stopDLNAServer()
	{
	}

	@Override
	public void createUI(Composite parent)
	{
		// The outer composite fills the parent and has zero margins; the skin class ".summary" is
		// applied before layout data is set.
		summaryContent = new Composite(parent, SWT.LEFT_TO_RIGHT);
		Skinner.getInstance().skinThis(".summary", summaryContent);
		summaryContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		summaryContent.setLayout(layout);

		// The first build of the inner widgets; later builds come from the deviceChanged listener.
		fillDeviceSummaryPane(summaryContent);
	}

	private void fillDeviceSummaryPane(Composite parent)
	{
		// Dispose all the previous construction:
		if (parent.getChildren() != null && parent.getChildren().length > 0)
		{
			// Disposing the old children leaves every widget field pointing at a disposed widget
			// until the code below recreates it.
			Control []children = parent.getChildren();
			for (int i = 0; i < children.length; i++)
				children[i].dispose();
		}

		Composite summaryPane = new Composite(parent, 0);

		Skinner.getInstance().skinThis(null, summaryPane);
		summaryPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		summaryPane.setLayout(new GridLayout(1, false));
		// remove leading and ending margin on each widget
		((GridLayout)summaryPane.getLayout()).marginHeight = 0;
		((GridLayout)summaryPane.getLayout()).marginWidth = 0;

		// top part
		int styleBits = Skinner.getInstance().getStyleBits(".pane", summaryPane, SWT.BORDER);
		// The rounded box is skinned as ".pane" and gets the border bit only if the skinner keeps
		// it in the returned style bits.
		textComp = new DDRoundedBox(summaryPane, styleBits, ".pane", "b1");
		textComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The box title names the current device, or falls back to the generic localized caption
		// when none is selected.
		DeviceInstance currentDeviceInstance = topUI.getCurrentDeviceInstance();
		if (currentDeviceInstance != null)
			textComp.setTitle(currentDeviceInstance.getLocalizedName());
		else
			textComp.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.YourDevice"));

		Composite txtParent = textComp.getContentComposite();
		Skinner.getInstance().skinThis(".summaryin", txtParent);
		// Two columns: one cell for the device image and one for the property grid.
		GridLayout txtLayout = new GridLayout(2, false);
		txtLayout.marginHeight = 0;
		txtLayout.marginWidth = MARGIN_WIDTH;
		txtLayout.horizontalSpacing = HORIZONTAL_SPACING;
		txtParent.setLayout(txtLayout);

		// Creation order decides the column: normally the image comes first, while for the "ar"
		// language code the property grid is created first and the image goes into the second
		// column.
		if (!LocaleMessageManager.getInstance().getLangCode().equals("ar"))
		{
			deviceImageLabel = new Label(txtParent, SWT.CENTER);
			createTexts(txtParent, SWT.LEFT);
		}
		else
		{
			createTexts(txtParent, SWT.RIGHT);
			deviceImageLabel = new Label(txtParent, SWT.CENTER);
		}
		Skinner.getInstance().skinThis(".image", deviceImageLabel);
		// The image cell spans two rows vertically and is centred in height.
		GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 2);
		deviceImageLabel.setLayoutData(layoutData);

		// Fills the new widgets from the current device and sets the image.
		redrawSummary();
	}

	void createTexts(Composite txtParent, int rlAlignment)
	{
		boolean revert = false;
		int devFlag = 0;
		// For the "ar" language code the property composite is created with SWT.RIGHT_TO_LEFT,
		// mirroring its column order.
		if (LocaleMessageManager.getInstance().getLangCode().equals("ar"))
		{
			revert = true;
			devFlag = SWT.RIGHT_TO_LEFT;
		}
		Composite propParent = new Composite(txtParent, devFlag);
		Skinner.getInstance().skinThis(null, propParent);
		propParent.setLayoutData(new GridData(rlAlignment, SWT.CENTER, true, true));
		GridLayout propLayout = new GridLayout(2, false);
		propLayout.marginHeight = 0;
		propLayout.marginWidth = 0;
		propLayout.marginLeft = MARGIN_LEFT;
		propLayout.horizontalSpacing = TEXT_HORIZONTAL_SPACING;
		propParent.setLayout(propLayout);

		// Labels normally sit right-aligned next to left-aligned values; both alignments swap in
		// the "ar" case.
		int txtAlign = SWT.RIGHT;
		if (revert)
			txtAlign = SWT.LEFT;
		int numAlign = SWT.LEFT;
		if (revert)
			numAlign = SWT.RIGHT;

		// On Mac with "ar", each row creates the value before its label, so the value lands in the
		// first grid column; in all other cases the label is created first.
		boolean revertMB = SystemProperties.isMac() && revert;
		if (!revertMB)
		{
			// Each row adds exactly two widgets, filling the two grid columns, so each label and
			// its value stay on one row.
			manufacturerLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", manufacturerLabel);
			manufacturerLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			manufacturerLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer"));
			propManufacturerText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propManufacturerText);
			propManufacturerText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propManufacturerText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propManufacturerText);
			propManufacturerText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			manufacturerLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", manufacturerLabel);
			manufacturerLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			manufacturerLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Manufacturer"));
		}

		if (!revertMB)
		{
			modelLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", modelLabel);
			modelLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			modelLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Model"));
			propModelText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propModelText);
			propModelText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propModelText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propModelText);
			propModelText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			modelLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", modelLabel);
			modelLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			modelLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Model"));
		}
		Label separator;
		// A separator spanning both columns divides manufacturer and model from the device-read
		// values.
		separator = new Label(propParent, SWT.HORIZONTAL | SWT.SEPARATOR);
		Skinner.getInstance().skinThis(null, separator);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		if (!revertMB)
		{
			serialNumberLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", serialNumberLabel);
			serialNumberLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			serialNumberLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SerialNumber"));
			propSerialNumberText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propSerialNumberText);
			propSerialNumberText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propSerialNumberText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propSerialNumberText);
			propSerialNumberText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			serialNumberLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", serialNumberLabel);
			serialNumberLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			serialNumberLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SerialNumber"));
		}

		if (!revertMB)
		{
			fwVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", fwVersionLabel);
			fwVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			fwVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion"));
			propFwVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propFwVersionText);
			propFwVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			// Clears the firmware field right after creation so it starts empty until a device
			// value or the firmware task fills it.
			updateFirmwareVersion(null);
		}
		else
		{
			propFwVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propFwVersionText);
			propFwVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			updateFirmwareVersion(null);
			fwVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", fwVersionLabel);
			fwVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			fwVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion"));
		}

		if (!revertMB)
		{
			winceLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", winceLabel);
			winceLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			winceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.WinceVersion"));
			propWinceText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propWinceText);
			propWinceText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propWinceText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propWinceText);
			propWinceText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			winceLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", winceLabel);
			winceLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			winceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.WinceVersion"));
		}

		if (!revertMB)
		{
			mapVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", mapVersionLabel);
			mapVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			mapVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.MapVersion"));
			propMapVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propMapVersionText);
			propMapVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propMapVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propMapVersionText);
			propMapVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			mapVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", mapVersionLabel);
			mapVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			mapVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.MapVersion"));
		}

		if (!revertMB)
		{
			radarVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", radarVersionLabel);
			radarVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RadarVersion"));
			propRadarVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propRadarVersionText);
			propRadarVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
		}
		else
		{
			propRadarVersionText = new Text(propParent, SWT.READ_ONLY);
			Skinner.getInstance().skinThis(".proptext", propRadarVersionText);
			propRadarVersionText.setLayoutData(new GridData(numAlign, SWT.CENTER, true, false));
			radarVersionLabel = new Label(propParent, SWT.NONE);
			Skinner.getInstance().skinThis(".proplabel", radarVersionLabel);
			radarVersionLabel.setLayoutData(new GridData(txtAlign, SWT.CENTER, false, false));
			radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RadarVersion"));
		}

		// A second full-width separator divides the values from the button area.
		separator = new Label(propParent, SWT.HORIZONTAL | SWT.SEPARATOR);
		Skinner.getInstance().skinThis(null, separator);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// The button block spans both property columns, is centred and has a fixed width hint, and
		// splits into two equal-width columns.
		Composite buttonsComp = new Composite(propParent, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonsComp);
		buttonsComp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 2, 1));
		((GridData)buttonsComp.getLayoutData()).widthHint = BUTTONS_COMP_WIDTH;
		buttonsComp.setLayout(new GridLayout(2, true));
		((GridLayout)buttonsComp.getLayout()).marginHeight = 0;
		((GridLayout)buttonsComp.getLayout()).marginWidth = 0;
		// The eject button takes both columns of the button block, so it occupies a full row above
		// the backup buttons.
		createEjectButton(buttonsComp, 2);

		createBackupButtons(buttonsComp);
	}

	@Override
	public void createEjectButton(Composite buttonsComp, int horizontalSpan)
	{
		// The button is created with the shared onEject listener, so a rebuild does not create a
		// new handler.
		ejectButton = new Button(buttonsComp, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", ejectButton);
		ejectButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, horizontalSpan, 1));
		ejectButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectBut"));
		ejectButton.setImage(UIUtil.getIcon(ejectButton.getDisplay(), "24-eject.png"));
		ejectButton.addSelectionListener(onEject);
	}

	/**
	 *
	 * @param buttonsComp: Composite where the buttons are pushed
	 */
	private void createBackupButtons(Composite buttonsComp)
	{
		// Save and restore go into a nested single-column composite that spans the full width of
		// the button block, with no spacing between them.
		Composite backRestore = new Composite(buttonsComp, 0);
		Skinner.getInstance().skinThis(null, buttonsComp);
		backRestore.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		backRestore.setLayout(new GridLayout());
		((GridLayout)backRestore.getLayout()).marginHeight = 0;
		((GridLayout)backRestore.getLayout()).marginWidth = 0;
		((GridLayout)backRestore.getLayout()).verticalSpacing = 0;

		saveButton = new Button(backRestore, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", saveButton);
		saveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		saveButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveBut"));
		saveButton.addSelectionListener(onSave);

		restoreButton = new Button(backRestore, SWT.PUSH);
		Skinner.getInstance().skinThis(".ejectButton", restoreButton);
		restoreButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		restoreButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.RestoreBut"));
		restoreButton.addSelectionListener(onRestore);
		// Restore starts disabled; updateRestoreButton turns it on only when the device is ready
		// and an archive exists.
		restoreButton.setEnabled(false);
	}

	private void ejectDevice()
	{
		// Nothing happens when no device is selected.
		DeviceInstance di = topUI.getCurrentDeviceInstance();
		if (di != null)
		{
			// The device's transport is looked up by its id in the transport repository and
			// performs the eject.
			Transport transport = topUI.getAllRepo().getTransportRepository().getTransport(di.getTransportId());
			try
			{
				transport.eject(di);
				// The unplug notification is sent only after a successful eject; if eject throws,
				// the device stays listed as plugged.
				topUI.getCheckDeviceTask().notifyUnPlugDevice(di);

				MessageBox mb = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
				mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectDevice"));
				mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceSuccess"));
				mb.open();
			}
			catch (ExceptionCantEjectDevice e)
			{
				// A failed eject shows a localized error box and prints the stack trace; the
				// device state is left as it was.
				MessageBox mb = new MessageBox(topUI.getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
				mb.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
				mb.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceError"));
				mb.open();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void redrawSummary()
	{
		// Redraws for the id of the current device as reported by the editor.
		redrawSummary(topUI.getCurrentDevice());
	}

	@Override
	public void redrawSummary(String currentID)
	{
		// Painting is suspended while the image and fields change; every return path below turns
		// it back on.
		deviceImageLabel.getParent().setRedraw(false);
		DeviceInstance di = topUI.getCurrentDeviceInstance();
		// The image is cleared when there is no current device, the id is null or empty, or the id
		// belongs to another device; for example an id of "" clears it and leaves the fields
		// untouched.
		if (di == null || currentID == null || currentID.length() == 0
					|| !di.getId().equals(currentID))
		{
			deviceImageLabel.setImage(null);
			deviceImageLabel.getParent().setRedraw(true);
			return;
		}
		DeviceFormat df = di.getDeviceFormat();
		// A device without a format keeps its previous image and field values.
		if (df == null)
		{
			deviceImageLabel.getParent().setRedraw(true);
			return;
		}

		if (deviceImageLabel != null)
		{
			// The image file name comes from the device format and is loaded through
			// UIUtil.getIcon.
			Image deviceImage = UIUtil.getIcon(topUI.getShell().getDisplay(), df.getImage());
			deviceImageLabel.setImage(deviceImage);
		}

		// Text and buttons follow the device's own readiness flag rather than assuming it is
		// ready.
		updateSummary(di, di.isReadyToSynchronize());
		deviceImageLabel.getParent().setRedraw(true);
	}

	private void updateButtons(DeviceInstance di, boolean deviceReady)
	{
		// The disposed checks let this run safely on widgets from an earlier build of the pane.
		if (ejectButton != null && !ejectButton.isDisposed())
			ejectButton.setEnabled(deviceReady);
		if (saveButton != null && !saveButton.isDisposed())
			saveButton.setEnabled(deviceReady);
		updateRestoreButton(di, deviceReady);
	}

	@Override
	public void updateSummary()
	{
		// Does nothing when no device is selected; otherwise refreshes texts and buttons using the
		// device's readiness.
		DeviceInstance di = topUI.getCurrentDeviceInstance();
		int disp = 0;
		if (di != null)
			updateSummary(di, disp == 0 && di.isReadyToSynchronize());
	}

	private void updateSummary(DeviceInstance di, boolean deviceReady)
	{
		updateTextSummary(di, deviceReady);
		updateButtons(di, deviceReady);
	}

	private void emptyTexts()
	{
		// Blanks the five device-read fields; manufacturer and model are not touched.
		propFwVersionText.setText("");
		propMapVersionText.setText("");
		propSerialNumberText.setText("");
		propRadarVersionText.setText("");
		propWinceText.setText("");
	}

	private void updateTextSummary(DeviceInstance di, boolean deviceReady)
	{
		// Stops once the shell is disposed, since the text widgets are gone by then.
		if (topUI.getShell().isDisposed())
			return;

		// With no device or no format the layout is still refreshed but no field is written.
		if (di == null)
		{
			propWinceText.getParent().layout();
			propWinceText.getParent().getParent().layout();
			return;
		}
		DeviceFormat df = di.getDeviceFormat();
		if (df == null)
		{
			propWinceText.getParent().layout();
			propWinceText.getParent().getParent().layout();
			return;
		}
		// The manufacturer shown comes from the application's system properties, not from the
		// device.
		propManufacturerText.setText(SystemProperties.getInstance().getManufacturerName());
		propModelText.setText(df.getLocalizedBaseName());
		// A device that is not ready shows only manufacturer and model; the version fields keep
		// whatever they held before.
		if (!deviceReady)
		{
			propWinceText.getParent().layout();
			propWinceText.getParent().getParent().layout();
			return;
		}

		// Each version is read from the device on every call; a null result clears the matching
		// field.
		updateFirmwareVersion(KapsysDVUtils.getFirmwareVersion(di));
		updateOSVersion(KapsysDVUtils.getOSVersion(di));
		updateMapVersion(KapsysDVUtils.getMapVersion(di));
		updateSerialNumber(KapsysDVUtils.getPID(di));
		updateRadarVersion(KapsysDVUtils.getRadarVersion(di));
	}

	@Override
	public void changeLanguage()
	{
		LocaleMessageManager messageManager = LocaleMessageManager.getInstance();
		// Relabels the existing widgets in place instead of rebuilding the pane, then re-lays out
		// and refills the values.
		manufacturerLabel.setText(messageManager.getMessage("$ui.Manufacturer"));
		modelLabel.setText(messageManager.getMessage("$ui.Model"));
		radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RadarVersion"));
		radarVersionLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RadarVersion"));
		mapVersionLabel.setText(messageManager.getMessage("$ui.MapVersion"));
		winceLabel.setText(messageManager.getMessage("$ui.WinceVersion"));
		fwVersionLabel.setText(messageManager.getMessage("$ui.FirmwareVersion"));
		serialNumberLabel.setText(messageManager.getMessage("$ui.SerialNumber"));
		restoreButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.RestoreBut"));
		saveButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveBut"));
		ejectButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.EjectBut"));

		// Layout of the button block and the property grid is redone because translated texts
		// change widget widths.
		ejectButton.getParent().layout();
		serialNumberLabel.getParent().layout();
		redrawSummary();
	}

	/**
	 * Callback from the fw check thread: check UI fw version and synchronize
	 * main fw version field
	 */
	private void udpdateFirmwareVersion()
	{
	    // Runs on the display thread via the constructor's asyncExec; a null or empty version from
	    // the task leaves the field unchanged.
	    if (propFwVersionText != null && fwTask != null)
	    {
		    String fw = fwTask.getCurrentFirmwareVersion();
		    if (fw != null && fw.length() > 0)
				propFwVersionText.setText(fw);
	    }
	}

	@Override
	public void updateFirmwareVersion(String fw)
	{
		// Does nothing before the pane exists; a null version clears the field.
		if (propFwVersionText != null)
		{
			if (fw != null)
				propFwVersionText.setText(fw);
			else
				propFwVersionText.setText("");
		}
	}

	@Override
	public void updateOSVersion(String osVer)
	{
		// Same rule as the firmware field: no-op before the pane exists, null clears.
		if (propWinceText != null)
		{
			if (osVer != null)
				propWinceText.setText(osVer);
			else
				propWinceText.setText("");
		}
	}

	/**
	 * No-op: the serial number row is built in every pane and never hidden here.
	 */
	@Override
	public void showSerialNumberLabel()
	{
	}

	@Override
	public void hideSerialNumberLabel()
	{
	}

	@Override
	public void updateMapVersion(String map)
	{
		// No-op before the pane exists; a null map version clears the field.
		if (propMapVersionText != null)
		{
			if (map != null)
				propMapVersionText.setText(map);
			else
				propMapVersionText.setText("");
		}
	}

	public void updateSerialNumber(String sn)
	{
		// Unlike the other setters this also returns when the widget was disposed by a rebuild.
		if (propSerialNumberText == null || propSerialNumberText.isDisposed())
			return;

		if (sn != null)
			propSerialNumberText.setText(sn);
		else
			propSerialNumberText.setText("");
	}

	/**
	 * The ephemeride version is never shown in this pane, so these three calls do nothing.
	 */
	@Override
	public void showEphemerideVersionLabel()
	{
	}

	@Override
	public void hideEphemerideVersionLabel()
	{
	}

	@Override
	public void updateEphemerideVersion(String service)
	{
	}

	/**
	 * The radar row is always built, so show and hide have nothing to do.
	 */
	@Override
	public void showRadarVersionLabel()
	{
	}

	@Override
	public void hideRadarVersionLabel()
	{
	}

	public void updateRadarVersion(String service)
	{
		// Skips a missing or disposed widget; a null value clears the field.
		if (propRadarVersionText == null || propRadarVersionText.isDisposed())
			return;

		if (service != null)
			propRadarVersionText.setText(service);
		else
			propRadarVersionText.setText("");
	}

	/**
	 * Enable the button if a backup of the device exists
	 * @param di: Concerned {@link DeviceInstance}
	 * @param deviceReady: Indicate whether operations can be conducted on the device
	 */
	private void updateRestoreButton(DeviceInstance di, boolean deviceReady)
	{
		// Restore is enabled only when the device is ready and the archive file for it exists at
		// the same path the save handler writes.
		boolean restoreEnabled = deviceReady;
		if (restoreEnabled)
		{
			String backupName = KapsysDVUtils.getBackupArchivePath();
			backupName += KapsysDVUtils.getBackupArchiveName(di);
			// A backup exists
			if (backupName != null)
				restoreEnabled = FileHelper.fileExist(backupName);
		}
		restoreButton.setEnabled(restoreEnabled);
	}

	@Override
	public Composite getGroupSummary()
	{
		// Returns the outer composite, which is null until createUI has run.
		return summaryContent;
	}

	@Override
	public Button getEjectButton()
	{
		return ejectButton;
	}

	@Override
	public Button getFirmwareUpgradeButton()
	{
		// No firmware upgrade button exists in this pane, so null is returned.
		return null;
	}

	@Override
	public Composite getSpaceComp()
	{
		// No storage-space or server composite is built here; both getters return null.
		return null;
	}

	@Override
	public Composite getDlnaComp()
	{
		return null;
	}

	/**
	 * Left empty so no firmware upgrade button is ever added.
	 */
	@Override
	public void createFirmwareUpgradeButton(Composite buttonsComp,
				int horizontalSpan)
	{
	}
}
