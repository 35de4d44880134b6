/*
 * Records sound from a chosen audio input through CaptureAudio and shows its progress.
 * createDialog builds the form and lists only the mixers that can capture; the Record button
 * switches between startRecording and stopRecording, using the recording flag. startRecording
 * makes a new CaptureAudio for each recording and registers a listener that passes every progress
 * event to the display thread through asyncExec. showProgress and showProgressDone then update the
 * status label, the per-track conversion map and the track list. setRecording locks the inputs
 * while a recording runs, and closing the dialog stops the capture.
 */
package com.galretia.userinterface.captureaudio;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.NoButtonDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.Hashtable;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog recording the sound of an audio input with CaptureAudio: the user chooses the input, the file
 * name, whether the recording is split into tracks at the silences and converted for the current device,
 * and the artist and album tags. The recorded tracks and their conversion are listed.
 */
public final class CaptureAudioDialog extends NoButtonDialog
{
	/**
	 * Width hint, in pixels, that layoutField gives to every input field in the right column.
	 */
	private final static int TEXTWIDTH = 250;

	private final static int LISTHEIGHT = 100;

	/**
	 * Seconds in a minute, used by formatDuration.
	 */
	private final static int SIXTY = 60;

	private MainEditorUI topUI;

	private Combo mixerCombo;

	private Text fileNameText;

	private Text artistText;

	private Text albumText;

	private Button tracksButton;

	private Button convertButton;

	private Label statusLabel;

	private List trackList;

	private Button recordButton;

	/**
	 * Replaced by a new instance on each start, so the track list and the stop calls always refer
	 * to the latest recording.
	 */
	private CaptureAudio capture;

	/**
	 * True from startRecording until the user stops, the capture ends or the dialog closes;
	 * capture progress after that no longer touches the status label.
	 */
	private boolean recording = false;

	/** True once sound has been read from the input. */
	private boolean captured = false;

	/** Conversion status of each recorded track. */
	private Hashtable<Integer, String> convertStatus = new Hashtable<Integer, String>();

	/**
	 * Instantiates a new capture audio dialog.
	 * 
	 * @param shell
	 *            the parent shell
	 * @param topUI
	 *            the top UI, giving the device the recording is converted for
	 */
	public CaptureAudioDialog(Shell shell, MainEditorUI topUI)
	{
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTitle"), "dialog.captureaudio");
		this.topUI = topUI;
		setCentered(true);
	}

	@Override
	protected void createDialog(Composite c)
	{
		LocaleMessageManager lmm = LocaleMessageManager.getInstance();
		c.setLayout(new GridLayout(2, false));

		addLabel(c, lmm.getMessage("$ui.CaptureAudioInput"));
		mixerCombo = new Combo(c, SWT.READ_ONLY);
		layoutField(mixerCombo);
		// Only mixers that support a TargetDataLine, meaning they can be read from, are offered.
		// The combo holds their names, and startRecording passes the selected name to
		// CaptureAudio.
		Mixer.Info[] mixersInfo = AudioSystem.getMixerInfo();
		for(int i = 0; i < mixersInfo.length; ++i)
		{
			if(AudioSystem.getMixer(mixersInfo[i]).isLineSupported(new Line.Info(TargetDataLine.class)))
			{
				mixerCombo.add(mixersInfo[i].getName());
			}
		}
		// With no capturing mixer the combo stays empty, its selection index is -1, and
		// startRecording shows the no-input error.
		if(mixerCombo.getItemCount() > 0)
		{
			mixerCombo.select(0);
		}

		addLabel(c, lmm.getMessage("$ui.CaptureAudioFileName"));
		fileNameText = new Text(c, SWT.BORDER);
		layoutField(fileNameText);
		fileNameText.setText(lmm.getMessage("$ui.Untitled"));

		addLabel(c, lmm.getMessage("$ui.ArtistHeader"));
		artistText = new Text(c, SWT.BORDER);
		layoutField(artistText);

		addLabel(c, lmm.getMessage("$ui.AlbumHeader"));
		albumText = new Text(c, SWT.BORDER);
		layoutField(albumText);

		tracksButton = new Button(c, SWT.CHECK);
		Skinner.getInstance().skinThis(null, tracksButton);
		tracksButton.setText(lmm.getMessage("$ui.CaptureAudioSplit"));
		tracksButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		convertButton = new Button(c, SWT.CHECK);
		Skinner.getInstance().skinThis(null, convertButton);
		convertButton.setText(lmm.getMessage("$ui.CaptureAudioConvert"));
		convertButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Conversion needs a current device, so the box cannot be used without one.
		convertButton.setEnabled(topUI.getCurrentDeviceInstance() != null);

		statusLabel = new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, statusLabel);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		trackList = new List(c, SWT.BORDER | SWT.V_SCROLL);
		Skinner.getInstance().skinThis(".list", trackList);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.heightHint = LISTHEIGHT;
		trackList.setLayoutData(listData);

		Composite buttons = new Composite(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttons);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 2, 1));

		recordButton = new Button(buttons, SWT.PUSH);
		Skinner.getInstance().skinThis(null, recordButton);
		recordButton.setText(lmm.getMessage("$ui.CaptureAudioRecord"));
		recordButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		recordButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if(recording)
				{
					stopRecording();
				}
				else
				{
					startRecording();
				}
			}
		});

		Button closeButton = new Button(buttons, SWT.PUSH);
		Skinner.getInstance().skinThis(null, closeButton);
		closeButton.setText(lmm.getMessage("$ui.Close"));
		closeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				close();
			}
		});
	}

	private void addLabel(Composite c, String text)
	{
		Label label = new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(text);
	}

	private void layoutField(Control control)
	{
		Skinner.getInstance().skinThis(null, control);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = TEXTWIDTH;
		control.setLayoutData(data);
	}

	@Override
	protected void dialogCreated()
	{
		// nothing to initialize
	}

	/**
	 * Starts the recording with the chosen input and options.
	 */
	private void startRecording()
	{
		// No input is selected, so nothing is recorded and the error dialog is shown instead.
		if(mixerCombo.getSelectionIndex() < 0)
		{
			showNoInput();
			return;
		}
		String fileName = fileNameText.getText().trim();
		// An empty or blank name only moves the focus back to the field, with no message.
		if(fileName.length() == 0)
		{
			fileNameText.setFocus();
			return;
		}

		// isEnabled is checked as well because the box may still be ticked while it is disabled
		// for lack of a device; conversion happens only when both are true.
		boolean transform = convertButton.getSelection() && convertButton.isEnabled();
		DeviceInstance device = null;
		if(transform)
		{
			// the recording is converted for a copy of the current device
			device = new DeviceInstance(topUI.getCurrentDeviceInstance());
		}
		// Only the trimmed artist and album typed by the user are filled in for the tags.
		CdInfo cdInfo = new CdInfo(artistText.getText().trim(), albumText.getText().trim(), "", null);

		// The flags, the conversion map and the list are reset so that statuses from an earlier
		// recording do not appear on the new tracks.
		captured = false;
		convertStatus.clear();
		trackList.removeAll();
		capture = new CaptureAudio(device, mixerCombo.getText(), fileName, tracksButton.getSelection(), transform, cdInfo);
		// Both callbacks reach the widgets only through asyncExec, which runs them on the display
		// thread, as SWT requires for any widget access.
		capture.addTrackProgressEventListener(new ProgressAdapter() {
			@Override
			public void progress(final ProgressEvent pe)
			{
				asyncExec(new Runnable() {
					public void run()
					{
						showProgress(pe);
					}
				});
			}

			@Override
			public void progressDone(final ProgressEvent pe, boolean abort)
			{
				asyncExec(new Runnable() {
					public void run()
					{
						showProgressDone(pe);
					}
				});
			}
		});
		// The fields are locked and the button reads Stop before the capture starts, so the first
		// events already find the recording state set.
		setRecording(true);
		capture.start();
	}

	/**
	 * Stops the recording.
	 */
	private void stopRecording()
	{
		// setRecording(false) clears the flag, so a later end-of-capture event neither resets the
		// form again nor reports a missing input.
		capture.stop();
		setRecording(false);
	}

	private void setRecording(boolean recording)
	{
		this.recording = recording;
		LocaleMessageManager lmm = LocaleMessageManager.getInstance();
		recordButton.setText(recording ? lmm.getMessage("$ui.Stop") : lmm.getMessage("$ui.CaptureAudioRecord"));
		mixerCombo.setEnabled(!recording);
		fileNameText.setEnabled(!recording);
		artistText.setEnabled(!recording);
		albumText.setEnabled(!recording);
		tracksButton.setEnabled(!recording);
		// Conversion becomes available again only if a current device still exists.
		convertButton.setEnabled(!recording && topUI.getCurrentDeviceInstance() != null);
		if(!recording)
		{
			statusLabel.setText("");
		}
		// The button text changes between Record and Stop, so the button row is laid out again to
		// fit it.
		recordButton.getParent().layout();
	}

	/**
	 * Shows the recorded time of the current track, or the conversion of a track.
	 */
	private void showProgress(ProgressEvent pe)
	{
		// Events without an item id, or with bit 4 set in their progress type, are ignored.
		if(pe.getItemId() == null || (pe.getProgressType() & 4) == 4)
		{
			return;
		}
		int track = pe.getItemId().getFlowHistoryItemId();
		// A conversion event marks its track as transforming, keyed by the track number of the
		// item id, and the list is rebuilt to show it.
		if(pe.getSource() instanceof CaptureAudioConvertTask)
		{
			convertStatus.put(Integer.valueOf(track), LocaleMessageManager.getInstance().getMessage("$ui.Transforming"));
			fillTrackList();
		}
		else if(pe.getProgressPhase() == CaptureAudioTask.CAPTURETRACK && recording)
		{
			captured = true;
			statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioRecording",
					new String[] {String.valueOf(track), formatDuration(pe.getProgressValue())}));
		}
	}

	/**
	 * A track is recorded or converted, or the recording is over.
	 */
	private void showProgressDone(ProgressEvent pe)
	{
		if(pe.getSource() instanceof CaptureAudioConvertTask)
		{
			// Only the end of a conversion, at the OUTPUT phase, records a result; bit 8 of the
			// progress type selects the error message instead of the success message.
			if(pe.getItemId() != null && pe.getProgressPhase() == ProgressIndicator.OUTPUT)
			{
				// end of the conversion
				boolean error = (pe.getProgressType() & 8) == 8;
				convertStatus.put(Integer.valueOf(pe.getItemId().getFlowHistoryItemId()),
						LocaleMessageManager.getInstance().getMessage(error ? "$ui.Error" : "$ui.OperationSucceeded"));
			}
		}
		else if(pe.getProgressPhase() == CaptureAudioTask.CAPTURETRACK && capture.isEndCapture() && recording)
		{
			setRecording(false);
			if(!captured)
			{
				// nothing could be read: the input gives no line
				showNoInput();
			}
		}
		// The list is rebuilt after every end event, so new tracks and conversion results appear
		// as they happen.
		fillTrackList();
	}

	/**
	 * Lists the recorded tracks with their duration and conversion.
	 */
	private void fillTrackList()
	{
		// Entry i shows the duration of track i+1 and looks up its conversion status under key
		// i+1. For example, durations {"1'05", "3'20"} give two lines, "Track 1: 1'05" and "Track
		// 2: 3'20", each followed by its status when there is one.
		Vector<String> durations = capture.getDuration();
		String trackText = LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack");
		trackList.removeAll();
		for(int i = 0; i < durations.size(); i++)
		{
			String item = trackText + " " + (i + 1) + ": " + durations.get(i);
			String status = convertStatus.get(Integer.valueOf(i + 1));
			if(status != null)
			{
				item += " - " + status;
			}
			trackList.add(item);
		}
	}

	private void showNoInput()
	{
		MessageInfo messageInfo = new MessageInfo(MessageInfo.ERROR, "ERR-DD-CAP001", "$err.NoAudioInput");
		new MessageInfoDialog(getShell(), messageInfo).showDialog();
	}

	/**
	 * @return the duration in minutes and seconds, as the recorded tracks show it.
	 */
	private static String formatDuration(long seconds)
	{
		// The seconds are zero-padded to two digits: 125 seconds gives 125 % 60 = 5, padded to
		// "05", and 125 / 60 = 2, so the result is "2'05".
		String secString = String.valueOf(seconds % SIXTY);
		if(secString.length() == 1)
		{
			secString = "0" + secString;
		}
		return String.valueOf(seconds / SIXTY) + "'" + secString;
	}

	private void asyncExec(final Runnable runnable)
	{
		Shell shell = getShell();
		if(shell != null && !shell.isDisposed())
		{
			shell.getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					// The shell is checked again when the runnable runs, because the dialog may
					// have closed after the runnable was posted.
					if(!getShell().isDisposed())
					{
						runnable.run();
					}
				}
			});
		}
	}

	/**
	 * Closing the dialog stops the recording.
	 */
	@Override
	protected void specificClose(ShellEvent e)
	{
		// Only the capture and the flag are reset here; the widgets are not updated.
		if(recording)
		{
			capture.stop();
			recording = false;
		}
	}
}
