/*
 * Rips the selected tracks of an audio CD into files named by CdRipper.getTrackFileName under the
 * extraction folder, one track after another. On Mac each track is copied from the AIFF files of
 * the mounted CD; on other systems it is ripped to WAV through the native helper. Each track
 * reports progress events keyed by ItemIdentifier("cdrip", "cd", trackId): type 1 at start, then
 * type 4 after success or type 12 after failure. A final type 4 event closes the phase. A
 * successful track has its toRip flag cleared, so a later run of execute reports it as done
 * without ripping it again.
 */
package com.galretia.userinterface.cdrip;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.datadispatcher.SyncUtils;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * CDRipper Progress Task.
 * 
 */
public final class CdRipTask extends AbstractProgressTask
{
	private static final int	SHIFT_TYPE	= 2;
	private static final int	SHIFT_ERROR	= 3;
	/**
	 * Progress phase of the track ripping.
	 */
	public static final int	RIPTRACK	= 8388608;

	private CdInfo				cdInfo					= null;
	/**
	 * Both arrays start as element-wise copies of the caller's flags, so later changes to the
	 * caller's array do not reach the task; only toRip is changed as tracks succeed.
	 */
	private boolean[]			toRip					= null;
	private boolean[]			toTransform				= null;
	private String				extractFolderPath		= null;
	
	/**
	 * Task progress task factory method.
	 * 
	 * @param _cdInfo 
	 * 		the informations about the cd to rip.
	 * @param _extractFolderPath 
	 * 		the folder path in which we want to rip the track object, 
	 * 		ripped tracks are going to be stored in a subfolder, under this one, using their real name.
	 * @param _toRip
	 * 		an array of boolean, as every track can't be ripped but only converted (only if not
	 *      previously ripped).
	 */
	public CdRipTask(CdInfo _cdInfo, String _extractFolderPath, boolean[] _toRip)
	{
		cdInfo = _cdInfo;
		extractFolderPath = _extractFolderPath;

		toRip = new boolean[_toRip.length];
		toTransform = new boolean[_toRip.length];

		for (int t = 0; t < _toRip.length; t++)
		{
			toRip[t] = _toRip[t];
			toTransform[t] = _toRip[t];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void execute()
	{
		final int phase = RIPTRACK;
		boolean success = false;

		// Interruption is checked before each track, so a request stops the loop between tracks,
		// not inside one.
		for (int trackId = 0; trackId < toTransform.length && !this.isInterrupted(); trackId++)
		{
			if (toTransform[trackId])
			{
				final String finalFileName = CdRipper.getTrackFileName(cdInfo, trackId);
				success = false;
				final ItemIdentifier id = new ItemIdentifier("cdrip", "cd", trackId);
				if (toRip[trackId])
				{
					progress(id, phase, 0, 1);
					this.setProgressMax(1);
					String fileName;
					if (SystemProperties.isMac())
					{
						fileName = extractFolderPath + finalFileName + ".aiff";
						// on Mac the tracks are copied from the AIFF files of the mounted CD
						final String objDrivePath = cdInfo.getDrivePath();
						final File src = new File(objDrivePath);
						if (src != null && src.isDirectory())
						{
							final File[] files = src.listFiles(new FileFilter()
							{
								public boolean accept(File file)
								{
									return (file.getName().endsWith(".aiff") || file.getName().endsWith(".aif"));
								}

							});
							// Comparing the count of leading digits first puts "9 x.aiff" (one
							// digit) before "10 x.aiff" (two), which plain name order would
							// reverse. Equal counts, such as "02" and "10", fall back to name
							// order. The sorted position must match trackId, because
							// files[trackId] is the file copied.
							Arrays.sort(files, new Comparator<File>()
							{
								public int compare(File a, File b)
								{
									final int d = leadingDigits(a.getName()) - leadingDigits(b.getName());
									return d != 0 ? d : a.getName().compareTo(b.getName());
								}
							});
							try
							{
								FileHelper.standardCopyForCDRip(id, files[trackId].getAbsolutePath(), fileName, this, phase);
								success = true;
							}
							catch (ExceptionCantCopyFile e)
							{
								ExceptionCantSyncFile ex = SyncUtils.newCantSyncFileException(e, fileName);
								ex.fillInStackTrace();
								MessageStack.getInstance().addException(ex);
								this.addException(ex);
								// Failure is reported here without an item id; success stays
								// false, so the check below also sends type 12 for this track's
								// id.
								this.progress(phase, 100, 12);
							}
							catch (ExceptionInterrupt i)
							{
								final String trackName = LocaleMessageManager.getInstance().getMessage("$err.SyncInterrupt");
								final MessageInfo mi = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt",
																		trackName);
								MessageStack.getInstance().addMessage(mi);
								i.setMessageInfo(mi);
								i.fillInStackTrace();
								this.addException(i);
								this.progress(phase, 100, 12);
							}
						}
					}
					else
					{
						fileName = extractFolderPath + finalFileName + ".wav";
						try
						{
							// The native call takes 1-based track numbers, while trackId and the
							// item id stay 0-based.
							success = JNIUtils.akripRipTrack(cdInfo.getDrivePath(), id, trackId + 1, fileName, this, phase);
						}
						catch (ExceptionCantRipCd e)
						{
							this.addException(e);
							success = false;
						}
					}

					if (success)
					{
						progress(id, phase, 100, 4);
						toRip[trackId] = false;
					}
					else
					{
						progress(id, phase, 100, 12);
					}
				}
				else
				{
					// Only a track whose toRip flag was cleared by an earlier successful pass
					// reaches this branch.
					progress(id, phase, 100, 4);
				}
			}
		}
		progress(phase, 100, 4);
	}

	private static int leadingDigits(String name)
	{
		int i = 0;
		while (i < name.length() && Character.isDigit(name.charAt(i)))
		{
			i++;
		}
		return i;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void progress(ItemIdentifier _itemId, int _phaseId, long _countDelta, int _progressType)
	{
		// Unlike the three-argument progress calls, this puts the track's item id in the event;
		// CdRipper reads that id to find which track's file to convert.
		setCurrentPhase(_phaseId);

		final ProgressEvent event = new ProgressEvent(this, _itemId, this);
		event.setProgressPhase(this.getCurrentPhase());
		event.setProgressValue(_countDelta);
		event.setProgressType(_progressType);

		fireEvent(event);
	}
}
