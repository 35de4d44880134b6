/*
 * Records mono audio from a chosen input mixer into a folder built from the disc's artist and
 * album, and can pass each finished recording on for conversion. The constructor picks the mixer,
 * opens a line, builds the output path and wires a CaptureAudioTask thread; the caller then
 * registers listeners and calls start. When the task reports a track at 100, a convert task is
 * queued on a CaptureAudioConverter. Progress from both the capture and the convert tasks is
 * forwarded to the same listener list. A final event is sent once capture has ended and the
 * converter's queue is empty.
 */
package com.galretia.userinterface.captureaudio;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class CaptureAudio
{
	private final static float RATE = 44100.0f;

	private final static int SAMPLESIZE = 16;

	private final static AudioFormat.Encoding ENCODING = AudioFormat.Encoding.PCM_SIGNED;

	private final static boolean BIGENDIAN = true;

	private final static int CHANNELS = 1;

	private final static int BITSPERBYTE = 8;

	private AudioFormat format;

	private Mixer mixer;

	private TargetDataLine targetDataLine; // Audio input stream

	private String filePath;

	private boolean captureFinished = false;

	private boolean tracks;

	private CdInfo cdInfo;

	private boolean transform;

	private CaptureAudioTask captureTask;

	private DeviceInstance device;

	private CaptureAudioConverter captureConverter = null;

	private Vector<StateListener> eventListeners = new Vector<StateListener>();

	/**
	 * Instantiates a new capture audio.
	 * 
	 * @param device
	 *            the device
	 * @param mixer
	 *            the mixer
	 * @param fileName
	 *            the file name
	 * @param tracks
	 *            the tracks
	 * @param transform
	 *            the transform
	 * @param cdInfo
	 *            the cd info
	 */
	public CaptureAudio(DeviceInstance device, String mixer, String fileName, boolean tracks, boolean transform, CdInfo cdInfo)
	{
		// Each frame is (16 / 8) * 1 = 2 bytes, and the frame rate equals the sample rate, so one
		// second of capture is 44100 * 2 = 88200 bytes.
		this.format = new AudioFormat(ENCODING, RATE, SAMPLESIZE, CHANNELS, (SAMPLESIZE / BITSPERBYTE) * CHANNELS, RATE, BIGENDIAN);

		this.device = device;
		this.cdInfo = cdInfo;
		this.tracks = tracks;
		this.transform = transform;

		// The mixer has to be chosen before setup, because setup opens the input line from it.
		initMixer(mixer);
		setup(fileName);
	}

	/**
	 * Inits the mixer.
	 * 
	 * @param mixerName
	 *            the mixer name
	 */
	private void initMixer(String mixerName)
	{
		Mixer.Info[] mixersInfo = AudioSystem.getMixerInfo();
		
		// There is no break, so if several mixers contain the name and support the format, the
		// last one wins; if none match, mixer stays null.
		for(int i = 0; i < mixersInfo.length; ++i)
		{
			if(mixersInfo[i].getName().contains(mixerName) && AudioSystem.getMixer(mixersInfo[i]).isLineSupported(new DataLine.Info(TargetDataLine.class, format)))
				mixer = AudioSystem.getMixer(mixersInfo[i]);
		}
	}

	/**
	 * Inits the target data line.
	 */
	private void initTargetDataLine()
	{
		DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, format);

		// When this fails, targetDataLine stays null; CaptureAudioTask.execute then ends the
		// capture at once instead of reading.
		if(mixer != null)
		{
			try
			{
				targetDataLine = (TargetDataLine) mixer.getLine(dataLineInfo);
			}
			catch(LineUnavailableException lue)
			{
				lue.printStackTrace();
			}
		}
		else
		{
			// No input line: the capture task ends at once
			MessageStack.getInstance().addMessage(new MessageInfo(MessageInfo.ERROR, "ERR-DD-CAP001", "$err.NoAudioInput"));
		}
	}

	/**
	 * Fires a StateEvent.
	 * 
	 * @param se
	 *            the event
	 */
	protected void fireEvent(StateEvent se)
	{
		se.fire(eventListeners);
	}

	/**
	 * Setup.
	 * 
	 * @param fileName
	 *            the file name
	 */
	private void setup(String fileName)
	{
		filePath = FileHelper.ensureLastFSEP(SystemProperties.getInstance().getUserDocumentsPath()) + "capture";

		// Artist and album folders are added only when they are non-blank; each name is cleaned
		// and limited to 30 characters.
		if(cdInfo.getAlbumArtist().trim().length() > 0)
		{
			filePath += File.separatorChar + FileHelper.cleanupFileName(cdInfo.getAlbumArtist(), 30);
		}

		if(cdInfo.getAlbumName().trim().length() > 0)
		{
			filePath += File.separatorChar + FileHelper.cleanupFileName(cdInfo.getAlbumName(), 30);
		}

		// The file name is added only when the folder could be created; otherwise filePath ends at
		// the folder.
		if(FileHelper.checkAndCreate(filePath) != null)
		{
			filePath += File.separatorChar + FileHelper.cleanupFileName(fileName, 30);
		}

		// The line must exist before setupCaptureTask, because the task is built with the line
		// value current at that moment.
		initTargetDataLine();

		setupCaptureTask();

		// Without transform, captureConverter stays null and startNewConvertTask does nothing.
		if(transform)
		{
			setupCaptureConverter(device);
		}
	}

	/**
	 * Setup capture task.
	 */
	private void setupCaptureTask()
	{
		captureTask = new CaptureAudioTask(targetDataLine, format, filePath, tracks);

		captureTask.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(ProgressEvent pe)
			{
				fireEvent(pe);
			}

			@Override
			public void progressDone(ProgressEvent pe, boolean abort)
			{
				int flowHistoryItemId;
				String wavFile;
				String trackPath;

				// Only the end-of-track event (value 100) is handled here; ordinary time updates
				// come through progress above.
				if(pe.getProgressPhase() == CaptureAudioTask.CAPTURETRACK && pe.getProgressValue() == 100L)
				{
					if(!abort && pe.getItemId() != null)
					{
						flowHistoryItemId = pe.getItemId().getFlowHistoryItemId();

						if(transform)
						{
							if(tracks)
							{
								// This rebuilds the track name from the same pattern
								// writeFinalFile uses, where flowHistoryItemId is the track
								// number.
								trackPath = filePath + " - " + LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack") + " " + flowHistoryItemId;
							}
							else
							{
								trackPath = filePath;
							}

							if(SystemProperties.isMac())
							{
								wavFile = trackPath + ".aiff";
							}
							else
							{
								wavFile = trackPath + ".wav";
							}

							startNewConvertTask(wavFile, flowHistoryItemId);
						}
					}
					else
					{
						// An aborted run or an event with no item marks capture as finished, so
						// the converter's next empty queue sends the final event.
						captureFinished = true;
					}
				}
			}
		});
	}

	/**
	 * Setup capture converter.
	 * 
	 * @param device
	 *            the device
	 */
	private void setupCaptureConverter(DeviceInstance device)
	{
		captureConverter = new CaptureAudioConverter(device);

		captureConverter.addSyncherListener(new SyncherAdapter() {
			@Override
			public void syncherEmpty(SyncherEvent se)
			{
				ProgressEvent pe;

				// An empty queue only means the capture is over once captureFinished is set;
				// before that, more tracks may still arrive.
				if(captureFinished)
				{
					pe = new ProgressEvent(captureTask, null, captureTask);

					// This phase value is the same one used at the start of each convert task.
					pe.setProgressPhase(65536);
					pe.setProgressValue(100L);
					pe.setProgressType(4);

					fireEvent(pe);
				}
			}

			@Override
			public void syncherEndJob(SyncherEvent se)
			{
				// In single-file mode only one job ever runs, so the converter is shut down after
				// it.
				if(!tracks)
				{
					// Release manually resources used by captureConverter
					captureConverter.kill();
				}

			}
		});
	}

	/**
	 * Start new convert task.
	 * 
	 * @param path
	 *            the path
	 * @param flowHistoryItemId
	 *            the flow history item id
	 */
	private void startNewConvertTask(String path, int flowHistoryItemId)
	{
		CaptureAudioConvertTask captureConvertTask;

		if(captureConverter != null)
		{
			ItemIdentifier itemId = new ItemIdentifier("capture", "audio", flowHistoryItemId);

			Stream stream = new Stream(path);

			if(cdInfo != null)
			{
				MediaReference mediaRef = stream.getMediaReference();

				if(mediaRef != null)
				{
					mediaRef.setAlbum(cdInfo.getAlbumName());
					mediaRef.setArtist(cdInfo.getAlbumArtist());
					// The track number tag comes from the item id the capture task gave the track.
					mediaRef.setTrackNum(flowHistoryItemId);
					mediaRef.setGenre(cdInfo.getAlbumGenre());

					if(cdInfo.getAlbumArtPath() != null && cdInfo.getAlbumArtPath().length() > 0)
					{
						mediaRef.setImage(cdInfo.getAlbumArtPath());
					}

					// If the tags can't be written, the error is printed and the conversion still
					// goes ahead.
					try
					{
						mediaRef.saveTags();
					}
					catch(ExceptionCantWriteMediaFile e)
					{
						e.printStackTrace();
					}
				}
			}

			captureConvertTask = new CaptureAudioConvertTask(itemId, stream);

			captureConvertTask.addEventListener(new ProgressAdapter() {
				@Override
				public void progress(ProgressEvent pe)
				{
					fireEvent(pe);
				}
			});

			// An initial 0 value is reported before the task is queued, so listeners see the item
			// before conversion starts.
			captureConvertTask.progressItem(itemId, 65536, 0L, 1);

			captureConverter.transform(captureConvertTask);
		}
	}

	/**
	 * Adds the track progress event listener.
	 * 
	 * @param progressListener
	 *            the progress listener
	 */
	public void addTrackProgressEventListener(ProgressListener progressListener)
	{
		// Progress listeners share one list with any state listeners; both capture and convert
		// events are delivered to them.
		eventListeners.add(progressListener);
	}

	/**
	 * Start.
	 */
	public final void start()
	{
		captureTask.start();
	}

	/**
	 * Stop.
	 */
	public final void stop()
	{
		// Without this guard, a second call would write the final file again in single-file mode.
		if(captureTask != null && captureTask.isAlive() && !captureTask.isInterrupted())
		{
			// The stream must be closed before the interrupt: in single-file mode closeStream
			// writes the last file and reports 100 for it.
			captureTask.closeStream();

			captureTask.interrupt();
		}
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	public final Vector<String> getDuration()
	{
		if(captureTask != null)
		{
			// This is the task's own list, so it grows as each track file is written.
			return captureTask.getDuration();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Checks if is end capture.
	 * 
	 * @return true, if is end capture
	 */
	public final boolean isEndCapture()
	{
		if(captureTask != null)
		{
			// With no task, the capture is reported as not ended.
			return captureTask.isEndCapture();
		}
		else
		{
			return false;
		}
	}
}
