package com.galretia.userinterface.cdrip;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.events.SyncherListener;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * CDRipper, Manage all the CD Rip Tasks.
 * 
 */
public final class CdRipper
{

	private static final int	WAITTIME			= 100;
	/**
	 * Track numbers are padded to two digits: index 0 gives "01" and index 11 gives "12".
	 */
	private static final int	INDEXTRACKLENGTH	= 2;

	private CdInfo				cdInfo;
	private CdRipTask			ripTask;
	private CdRipConverter		cdRipConverter;
	private boolean				tracksToRip[];
	
	private DeviceInstance	device;

	private String				extractFolderPath	= null;

	/**
	 * Track Progress Event Listener and relay to our listeners.
	 */
	private Vector<StateListener>			eventListeners		= new Vector<StateListener>();

	private boolean				ripFinished			= false;

	/**
	 * Main constructor.
	 * 
	 * @param	_cdInfo 
	 * 			CD Object
	 * @param	_device 
	 * 			the device to use in order to convert.
	 * @param	_tracksToRip 
	 * 			tracks to rip (instead of converting)
	 * @throws ExceptionCantRipCd 
	 * 			if anything wrong happen creating the subfolder for the ripped tracks.
	 */
	public CdRipper(CdInfo _cdInfo, DeviceInstance _device, boolean[] _tracksToRip)
			throws ExceptionCantRipCd
	{
		super();

		this.cdInfo = _cdInfo;
		this.device = _device;
		this.tracksToRip = _tracksToRip;

		// set-up extraction and conversion processed
		setup();
	}

	/**
	 * Relay an event to the registered listeners.
	 * 
	 * @param	event 
	 * 		the event to fire.
	 */
	protected void fireEvent(StateEvent event)
	{
		event.fire(this.eventListeners);
	}

	/**
	 * Stops CD ripping task.
	 */
	public void stop()
	{
		// stop the extractor if necessary
		if (ripTask != null && ripTask.isAlive())
		{
			// The rip task is interrupted first, then the converter is killed, then the calling
			// thread polls every WAITTIME ms.
			if (!ripTask.isInterrupted())
			{
				ripTask.interrupt();
			}
		}
		cdRipConverter.kill();
		// re-join calling thread with extractor thread
		try
		{
			// && binds tighter than ||. The loop waits while the converter is busy, or while the
			// rip thread is alive and not yet interrupted.
			while (cdRipConverter.isWorking() || ripTask.isAlive() && !ripTask.isInterrupted())
			{
				Thread.sleep(WAITTIME);
			}
		}
		catch (java.lang.InterruptedException ie)
		{
			// not meant to happen
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Private methods

	/**
	 * Prepare rip and convert processing.
	 * 
	 * @throws ExceptionCantRipCd 
	 * 		if anything wrong happen creating the subfolder for the ripped tracks.
	 */
	private void setup()
			throws ExceptionCantRipCd
	{
		String albumName = "";
		String[] artistNames = cdInfo.getArtistNames();
		String name = cdInfo.getAlbumName();

		// the artist is part of the folder name only when there is a single one
		if (artistNames != null && artistNames.length == 1)
		{
			albumName += artistNames[0];
		}

		if (name != null && name.length() > 0)
		{
			if (albumName.length() > 0)
			{
				albumName += " - ";
			}
			albumName += name;
		}

		if (albumName.length() == 0)
		{
			albumName = "audioCD";
		}
		albumName = FileHelper.cleanupFileName(albumName, 30);

		extractFolderPath = FileHelper.ensureLastFSEP(SystemProperties.getInstance().getTempPath() + albumName);

		// On failure the exception carries the last message on the MessageStack.
		if (FileHelper.checkAndCreate(extractFolderPath) == null)
		{
			ExceptionCantRipCd ex = new ExceptionCantRipCd();
			ex.setMessageInfo(MessageStack.getInstance().getLastMessage());
			throw ex;
		}

		// Both setup steps need extractFolderPath, so they must come after it is computed.
		setupCdRipTask();
		setupCdRipConverter(device);
	}

	/**
	 * Add an event listener to this task.
	 * 
	 * @param	listener the listener to add.
	 */
	public void addTrackProgressEventListener(ProgressListener listener)
	{
		eventListeners.add(listener);
	}

	/**
	 * Creates a new Cd Rip task.
	 */
	private void setupCdRipTask()
	{
		ripTask = new CdRipTask(cdInfo, extractFolderPath, tracksToRip);
		ripTask.addEventListener(new ProgressAdapter()
		{
			/**
	         * {@inheritDoc}
	         */
			@Override
			public void progress(ProgressEvent event)
			{
				fireEvent(event);
			}

			/**
	         * {@inheritDoc}
	         */
			@Override
			public void progressDone(ProgressEvent event, boolean res)
			{
				if (res || event.getItemId() == null)
				{
					ripFinished = true;
					return;
				}

				// The track index comes from the flow-history id set by CdRipTask, and the name
				// and extension match what the rip wrote for that track.
				final int trackNum = event.getItemId().getFlowHistoryItemId();
				final String finalFileName = getTrackFileName(cdInfo, trackNum);
				final String tmpFileName = extractFolderPath + finalFileName;

				String fileName;
				if (SystemProperties.isMac())
				{
					fileName = tmpFileName + ".aiff";
				}
				else
				{
					fileName = tmpFileName + ".wav";
				}
				startNewConvertTask(fileName, trackNum);
			}
		});
	}

	/**
	 * Creates a new Cd Rip converter (by reusing the main engine for this).
	 * 
	 * @param _device 
	 * 		the device to use in order to convert.
	 */
	private void setupCdRipConverter(DeviceInstance _device)
	{
		cdRipConverter = new CdRipConverter(_device);

		cdRipConverter.addSyncherListener(new SyncherAdapter()
		{
			@Override
			public void syncherEmpty(SyncherEvent eventSyncher)
			{
				// An empty queue between tracks is ignored. The closing event is only sent once
				// ripping has finished.
				if (ripFinished)
				{
					final ProgressEvent event = new ProgressEvent(ripTask, null, ripTask);
					event.setProgressPhase(65536);
					event.setProgressValue(100);
					event.setProgressType(4);
					fireEvent(event);
				}
			}
		});
	}

	/**
	 * Adds a listener to the converter.
	 * 
	 * @param _syncherListener the listener to add.
	 */
	public void addSyncherListener(SyncherListener _syncherListener)
	{
		// setup always creates the converter in the constructor, so this check only matters if
		// that ever changes.
		if (cdRipConverter != null)
		{
			cdRipConverter.addSyncherListener(_syncherListener);
		}
	}

	/**
	 * Start CD Ripping.
	 */
	public void start()
	{
		// Starts the rip thread. Conversions are queued later from its progressDone listener.
		ripTask.start();
	}

	private void startNewConvertTask(String _fileName, int _trackIndex)
	{
		final ItemIdentifier id = new ItemIdentifier("cdrip", "cd", _trackIndex);
		final Stream stream = new Stream(_fileName);

		String trackArtist = cdInfo.getAlbumArtist();
		// Per-track artist if the array reaches this index, else the first artist, else the album
		// artist. Here getArtistNames must be non-null.
		if (_trackIndex < cdInfo.getArtistNames().length)
		{
			trackArtist = cdInfo.getArtistNames()[_trackIndex];
		}
		else if (cdInfo.getArtistNames().length > 0)
		{
			trackArtist = cdInfo.getArtistNames()[0];
		}

		MediaReference mediaReference = stream.getMediaReference();
		mediaReference.setAlbum(cdInfo.getAlbumName());
		// getTrackNames must have an entry for this index.
		mediaReference.setTitle(cdInfo.getTrackNames()[_trackIndex]);
		mediaReference.setArtist(trackArtist);
		// MediaReference track numbers start at 1, so index 0 becomes track 1.
		mediaReference.setTrackNum(_trackIndex + 1);
		mediaReference.setGenre(cdInfo.getAlbumGenre());

		String year = cdInfo.getAlbumYear();
		if (year != null && year.length() > 0)
		{
			try
			{
				// A year that is not numeric, such as "199x", leaves the year unset.
				mediaReference.setYear(Integer.parseInt(year));
			}
			catch (NumberFormatException ne)
			{
				// invalid year, left unset
			}
		}

		if (cdInfo.getAlbumArtPath() != null && cdInfo.getAlbumArtPath().length() > 0)
		{
			mediaReference.setImage(cdInfo.getAlbumArtPath());
		}

		final CdRipConvertTask task = new CdRipConvertTask(id, stream);
		task.addEventListener(new ProgressAdapter()
		{
			@Override
			public void progress(ProgressEvent event)
			{
				fireEvent(event);
			}
		});
		// A starting event with count 0 is sent before queuing, so listeners see the track before
		// the converter runs.
		task.progressItem(id, 65536, 0, 1);
		cdRipConverter.transform(task);
	}

	/**
	 * Returns a valid file name for a track.
	 * 
	 * @param	cdInfo 
	 * 		CD information.
	 * @param	index index 
	 * 		of track
	 * 
	 * @return	file name for track
	 */
	public static String getTrackFileName(CdInfo cdInfo, int index)
	{
		String trackNum = String.valueOf(index + 1);

		while (trackNum.length() < INDEXTRACKLENGTH)
		{
			trackNum = "0" + trackNum;
		}

		// For example, index 2 gives "03 - " followed by the cleaned track name, and index 99
		// gives "100 - ...".
		return trackNum + " - " + FileHelper.cleanupFileName(cdInfo.getTrackNames()[index], 30);
	}
}
