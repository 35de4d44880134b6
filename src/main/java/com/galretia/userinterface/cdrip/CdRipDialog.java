/*
 * Imports the tracks of an audio CD. createDialog lists the drives: directories in /Volumes on a
 * Mac, or the file system roots elsewhere. Read runs readDisc under a ProgressDialog, which reads
 * the disc into a CdInfo, names its tracks through CDDB and fills the table with every track
 * ticked. Import runs startRip, which hands a mask of ticked tracks to a CdRipper and records each
 * track's state in trackStates. Progress and syncher events come back to the display thread
 * through asyncExec; showProgress moves tracks from active to finished, and checkFinished unlocks
 * the form once no track is still active. The same button cancels the rip or closes the dialog.
 */
package com.galretia.userinterface.cdrip;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.NoButtonDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.CddbFreeDB;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog importing an audio CD with the rip engine: the user chooses a drive, the disc is read
 * (CdInfo) and its tracks are named by CDDB, the user ticks the tracks, then CdRipper rips and
 * converts them while the table shows the progress of each track. Cancel stops the rip.
 */
public final class CdRipDialog extends NoButtonDialog
{
	private static final int TABLEWIDTH = 450;
	private static final int TABLEHEIGHT = 200;
	/**
	 * Index of the fourth, Status column, which setStatus writes to.
	 */
	private static final int COLUMNSTATUS = 3;

	/** Track not ticked. */
	private static final int TRACKNONE = 0;
	/** Track being ripped or converted. */
	private static final int TRACKACTIVE = 1;
	/** Track ripped and converted, or failed. */
	private static final int TRACKFINISHED = 2;

	private MainEditorUI topUI;

	/**
	 * Kept in the same order as the combo items, so the combo's selection index selects the drive
	 * path.
	 */
	private Vector<String> drives = new Vector<String>();
	private Combo driveCombo;
	private Button readButton;
	private Label albumLabel;
	private Table trackTable;
	private Button ripButton;
	private Button cancelButton;

	private CdInfo cdInfo;
	private CdRipper cdRipper;
	/**
	 * True between setRipping(true) in startRip and the end, the cancel or the close; it decides
	 * what the Cancel/Close button does.
	 */
	private boolean ripping = false;
	/**
	 * One state per disc track, indexed by the 0-based track id of the events. The rip is over
	 * when no entry is TRACKACTIVE.
	 */
	private int[] trackStates;

	/**
	 * Opens the dialog and waits until it is closed.
	 * 
	 * @param shell
	 *            parent shell
	 * @param topUI
	 *            the top UI, giving the device the tracks are converted for
	 */
	public static void openDialog(Shell shell, MainEditorUI topUI)
	{
		CdRipDialog dialog = new CdRipDialog(shell, topUI);
		dialog.open();
	}

	private CdRipDialog(Shell shell, MainEditorUI topUI)
	{
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.CdRipTitle"), "dialog.cdrip");
		this.topUI = topUI;
		setCentered(true);
	}

	@Override
	protected void createDialog(Composite c)
	{
		LocaleMessageManager lmm = LocaleMessageManager.getInstance();
		// Three columns: label, drive combo and Read button; every later row spans all three.
		c.setLayout(new GridLayout(3, false));

		Label driveLabel = new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, driveLabel);
		driveLabel.setText(lmm.getMessage("$ui.CdRipDrive"));

		driveCombo = new Combo(c, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, driveCombo);
		driveCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		readButton = new Button(c, SWT.PUSH);
		Skinner.getInstance().skinThis(null, readButton);
		readButton.setText(lmm.getMessage("$ui.CdRipRead"));
		readButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				readDisc();
			}
		});

		albumLabel = new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, albumLabel);
		albumLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		trackTable = new Table(c, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		Skinner.getInstance().skinThis(".list", trackTable);
		trackTable.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		tableData.widthHint = TABLEWIDTH;
		tableData.heightHint = TABLEHEIGHT;
		trackTable.setLayoutData(tableData);
		String[] titles = new String[] {lmm.getMessage("$ui.TrackNumHeader"), lmm.getMessage("$ui.NameHeader"),
				lmm.getMessage("$ui.Duration"), lmm.getMessage("$ui.Status")};
		for (int i = 0; i < titles.length; i++)
		{
			TableColumn column = new TableColumn(trackTable, SWT.NONE);
			column.setText(titles[i]);
			column.pack();
		}

		Composite buttons = new Composite(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttons);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 3, 1));

		ripButton = new Button(buttons, SWT.PUSH);
		Skinner.getInstance().skinThis(null, ripButton);
		ripButton.setText(lmm.getMessage("$ui.CdRipImport"));
		ripButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Import stays disabled until readDisc has listed the tracks of a disc.
		ripButton.setEnabled(false);
		ripButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				startRip();
			}
		});

		cancelButton = new Button(buttons, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(lmm.getMessage("$ui.Close"));
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// While ripping, the button reads Cancel and stops the rip instead of closing the
				// dialog.
				if (ripping)
				{
					stopRip();
				}
				else
				{
					close();
				}
			}
		});

		// The drives to choose from
		if (SystemProperties.isMac())
		{
			// an audio CD is mounted in /Volumes, its tracks are AIFF files
			File[] volumes = new File("/Volumes").listFiles();
			// listFiles returns null when /Volumes cannot be listed, which the loop condition
			// allows for.
			for (int i = 0; volumes != null && i < volumes.length; i++)
			{
				if (volumes[i].isDirectory())
				{
					drives.add(volumes[i].getPath());
				}
			}
		}
		else
		{
			File[] roots = File.listRoots();
			for (int i = 0; i < roots.length; i++)
			{
				drives.add(roots[i].getPath());
			}
		}
		for (String drive : drives)
		{
			// The native drive name is shown after the path when one is known; otherwise the path
			// is shown alone.
			String driveName = JNIUtils.akripGetDriveName(drive);
			driveCombo.add(driveName == null ? drive : drive + " (" + driveName + ")");
		}
		if (drives.size() > 0)
		{
			driveCombo.select(0);
		}
		// With no drive the Read button is disabled, so readDisc never looks up index -1 in the
		// empty vector.
		readButton.setEnabled(drives.size() > 0);
	}

	@Override
	protected void dialogCreated()
	{
		// the user chooses the drive first
	}

	/**
	 * Reads the disc of the chosen drive and names its tracks through CDDB.
	 */
	private void readDisc()
	{
		final String drive = drives.get(driveCombo.getSelectionIndex());
		// A one-element array lets the anonymous task hand back the CdInfo it reads.
		final CdInfo[] read = new CdInfo[1];
		AbstractProgressTask task = new AbstractProgressTask()
		{
			@Override
			protected void execute()
			{
				CdInfo info = new CdInfo(drive);
				// CDDB is queried only for a disc with tracks, and the full lookup runs only when
				// the category search returns CODEFOUNDCATEGORY.
				if (info.getTrackCount() > 0)
				{
					CddbFreeDB cddb = new CddbFreeDB(info);
					try
					{
						if (cddb.categorySearch(this) == CddbFreeDB.CODEFOUNDCATEGORY)
						{
							cddb.doCddbFreeDB(this);
						}
					}
					catch (ExceptionInterrupt e)
					{
						// An interrupted lookup is recorded, but the disc info is still stored
						// below, so the tracks are listed with whatever names it already has.
						addException(e);
					}
				}
				read[0] = info;
				progress(ProgressIndicator.FINISHED, 100, ProgressIndicator.DONE);
			}
		};
		// The task gives no measurable progress, so the dialog shows an indeterminate bar.
		task.setIndeterminate(true);
		ProgressDialog dialog = new ProgressDialog(getShell(), LocaleMessageManager.getInstance().getMessage("$ui.CdRipTitle"), task);
		dialog.setCentered(true);
		dialog.open();
		// After a cancel, or when no info came back, the previous disc and table are left as they
		// were.
		if (task.wasCanceled() || read[0] == null)
		{
			return;
		}

		cdInfo = read[0];
		// The old disc is cleared before the new one is shown, and Import stays off unless tracks
		// are listed.
		trackTable.removeAll();
		albumLabel.setText("");
		ripButton.setEnabled(false);
		if (cdInfo.getTrackCount() == 0)
		{
			// No audio CD, or no native layer to read it with
			String cause;
			// When the native layer is loaded, the error names the drive as having no audio CD;
			// without it, the unsupported feature code is reported.
			if (JNIUtils.isLoaded())
			{
				cause = LocaleMessageManager.getInstance().getMessage("$err.NoAudioCd", new String[] {drive});
			}
			else
			{
				cause = "$ui.UnsupportedFeature";
			}
			new MessageInfoDialog(getShell(), new MessageInfo(MessageInfo.ERROR, "ERR-DD-CDR001", cause)).showDialog();
			return;
		}

		String album = cdInfo.getAlbumArtist();
		// The label joins the artist and the album name: "A" and "B" give "A - B", an empty artist
		// gives "B", and an empty album name leaves just "A".
		if (cdInfo.getAlbumName().length() > 0)
		{
			album += (album.length() > 0 ? " - " : "") + cdInfo.getAlbumName();
		}
		albumLabel.setText(album);
		for (int i = 0; i < cdInfo.getTrackCount(); i++)
		{
			TableItem item = new TableItem(trackTable, SWT.NONE);
			// Columns: 1-based number, name, length and an empty status; every track starts
			// ticked.
			item.setText(new String[] {String.valueOf(i + 1), cdInfo.getTrackNames()[i], cdInfo.getTrackLengths()[i], ""});
			item.setChecked(true);
		}
		for (int i = 0; i < trackTable.getColumnCount(); i++)
		{
			trackTable.getColumn(i).pack();
		}
		ripButton.setEnabled(true);
	}

	/**
	 * Rips and converts the ticked tracks.
	 */
	private void startRip()
	{
		// The mask is as long as the track count of the disc. Ticked rows become TRACKACTIVE with
		// a Waiting status; the others become TRACKNONE with a blank status.
		boolean[] tracksToRip = new boolean[cdInfo.getTrackCount()];
		trackStates = new int[tracksToRip.length];
		boolean any = false;
		for (int i = 0; i < tracksToRip.length; i++)
		{
			tracksToRip[i] = trackTable.getItem(i).getChecked();
			trackStates[i] = tracksToRip[i] ? TRACKACTIVE : TRACKNONE;
			setStatus(i, tracksToRip[i] ? "$ui.Waiting" : "");
			any |= tracksToRip[i];
		}
		// With nothing ticked no rip starts, although the statuses have already been rewritten.
		if (!any)
		{
			return;
		}

		// the tracks are converted for a copy of the current device
		DeviceInstance device = topUI.getCurrentDeviceInstance();
		// Without a current device, null is passed to CdRipper.
		if (device != null)
		{
			device = new DeviceInstance(device);
		}
		try
		{
			cdRipper = new CdRipper(cdInfo, device, tracksToRip);
		}
		catch (ExceptionCantRipCd e)
		{
			// The message carried by the exception is preferred; the generic rip error is used
			// only when it has none.
			MessageInfo messageInfo = e.getMessageInfo();
			if (messageInfo == null)
			{
				// the rip folder cannot be created
				messageInfo = new MessageInfo(MessageInfo.ERROR, "ERR-DD-CDR002", "$err.CantRipCd");
			}
			new MessageInfoDialog(getShell(), messageInfo).showDialog();
			return;
		}

		// Events are handed to the display thread so that showProgress may update the table.
		cdRipper.addTrackProgressEventListener(new ProgressAdapter()
		{
			@Override
			public void progress(final ProgressEvent event)
			{
				asyncExec(new Runnable()
				{
					public void run()
					{
						showProgress(event);
					}
				});
			}
		});
		// When the syncher reports empty, checkFinished checks on the display thread whether any
		// track is still active.
		cdRipper.addSyncherListener(new SyncherAdapter()
		{
			@Override
			public void syncherEmpty(SyncherEvent event)
			{
				asyncExec(new Runnable()
				{
					public void run()
					{
						checkFinished();
					}
				});
			}
		});
		setRipping(true);
		cdRipper.start();
	}

	/**
	 * Shows the progress of a track: extraction, conversion, then success or failure.
	 */
	private void showProgress(ProgressEvent event)
	{
		if (event.getItemId() != null)
		{
			int track = event.getItemId().getFlowHistoryItemId();
			// Events for unknown tracks, unticked tracks or already finished tracks are dropped,
			// so late events after a cancel cannot overwrite the interrupted status.
			if (trackStates == null || track < 0 || track >= trackStates.length || trackStates[track] != TRACKACTIVE)
			{
				return;
			}
			boolean done = (event.getProgressType() & ProgressIndicator.DONE) != 0;
			boolean error = (event.getProgressType() & ProgressIndicator.HASERROR) != 0;
			if (event.getSource() instanceof CdRipConvertTask)
			{
				// A conversion event that is done at the OUTPUT phase finishes the track with
				// error or success; any other conversion event only shows Transforming.
				if (done && event.getProgressPhase() == ProgressIndicator.OUTPUT)
				{
					// end of the conversion
					trackStates[track] = TRACKFINISHED;
					setStatus(track, error ? "$ui.Error" : "$ui.OperationSucceeded");
				}
				else
				{
					setStatus(track, "$ui.Transforming");
				}
			}
			else if (done && error)
			{
				trackStates[track] = TRACKFINISHED;
				setStatus(track, "$ui.Error");
			}
			else if (done)
			{
				// ripped, waiting for its conversion
				setStatus(track, "$ui.Waiting");
			}
			else
			{
				// Extraction progress is shown as a percentage: a progress value of 42 shows the
				// Extracting message with "42%".
				trackTable.getItem(track).setText(COLUMNSTATUS, LocaleMessageManager.getInstance().getMessage("$ui.Extracting",
						new String[] {event.getProgressValue() + "%"}));
			}
		}
		// This check also runs for events without an item id.
		checkFinished();
	}

	/**
	 * Back to the choice of tracks once every ticked track is finished.
	 */
	private void checkFinished()
	{
		if (!ripping)
		{
			return;
		}
		// One active track keeps the rip going: states {2, 0, 1} return here, while {2, 0, 2}
		// unlock the form.
		for (int i = 0; i < trackStates.length; i++)
		{
			if (trackStates[i] == TRACKACTIVE)
			{
				return;
			}
		}
		setRipping(false);
	}

	/**
	 * Cancel: stops the rip and the conversions.
	 */
	private void stopRip()
	{
		// Tracks still active are marked finished with the interrupted status, so showProgress
		// ignores their later events.
		cdRipper.stop();
		for (int i = 0; i < trackStates.length; i++)
		{
			if (trackStates[i] == TRACKACTIVE)
			{
				trackStates[i] = TRACKFINISHED;
				setStatus(i, "$err.UserInterrupt");
			}
		}
		setRipping(false);
	}

	private void setRipping(boolean ripping)
	{
		this.ripping = ripping;
		driveCombo.setEnabled(!ripping);
		readButton.setEnabled(!ripping);
		trackTable.setEnabled(!ripping);
		ripButton.setEnabled(!ripping);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage(ripping ? "$ui.Cancel" : "$ui.Close"));
		// The button text switches between Cancel and Close, so the button row is laid out again.
		cancelButton.getParent().layout();
	}

	private void setStatus(int track, String messageCode)
	{
		trackTable.getItem(track).setText(COLUMNSTATUS, LocaleMessageManager.getInstance().getMessage(messageCode));
		// The status column is resized to fit the new text.
		trackTable.getColumn(COLUMNSTATUS).pack();
	}

	private void asyncExec(final Runnable runnable)
	{
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed())
		{
			shell.getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// The shell is checked again when the runnable runs, because the dialog may
					// close after the runnable is posted.
					if (!getShell().isDisposed())
					{
						runnable.run();
					}
				}
			});
		}
	}

	/**
	 * Closing the dialog stops the rip.
	 */
	@Override
	protected void specificClose(ShellEvent e)
	{
		// Only the rip and the flag are reset here; the widgets are not updated.
		if (ripping)
		{
			cdRipper.stop();
			ripping = false;
		}
	}
}
