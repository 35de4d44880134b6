/*
 * Implements ISynchronizer with mostly fixed answers: queries report false, 0, null or an empty
 * root list, and the cache, config and parameter calls do nothing, while updateDataDir reports
 * success. transfer reads the playlist path from the device's transport parameters and sends
 * progress to the track's indicator. On failure it records an ExceptionCantSyncFile in the global
 * MessageStack and on the indicator, then throws it. eject and format always throw.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.HashMap;

public final class SyncWMP implements ISynchronizer {

	/**
	 * Key looked up in the device's transport parameters for the playlist path.
	 */
	private static final String PLAYLISTID = "1";

	public SyncWMP () {
		super();
	}

	public boolean fileExist (IDeviceInstance device,PlayListTrack playListTrack) {
		return false;
	}

	/**
	 * Returns false for a null track. A missing playlist path fails before any progress is sent;
	 * otherwise progress starts and the total decides between success, which returns true, and the
	 * failure path.
	 */
	public boolean transfer (IDeviceInstance device,PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		if (playListTrack == null) {
			return false;
		}
		int total = 0;
		// The map is raw and its value is cast to String, so a non-String value under the key
		// raises ClassCastException.
		HashMap t = device.getTransportParameters ();
		String playlistPath = (String) t.get (PLAYLISTID);
		if (playlistPath == null) {
			// The three-argument overload puts ERR-DD-SYN003 in fileName and the localized
			// $err.PlaylistUndefined text in the details; the message info code is ERR-DD-SYN001.
			ExceptionCantSyncFile ex_read = SyncUtils.newCantSyncFileException (null,"ERR-DD-SYN003",LocaleMessageManager
							.getInstance ().getMessage ("$err.PlaylistUndefined"));
			ex_read.fillInStackTrace ();
			// The error is recorded globally and on the indicator before the throw, so it is still
			// reported if the caller swallows the exception.
			MessageStack.getInstance ().addException (ex_read);
			if (playListTrack.getProgressIndicator () != null) {
				playListTrack.getProgressIndicator ().addException (ex_read);
			}
			throw ex_read;
		}
		if (playListTrack.getProgressIndicator () != null) {
			playListTrack.getProgressIndicator ().progress (1048576,0,1);
		}
		if (total > 0) {
			if (playListTrack.getProgressIndicator () != null) {
				playListTrack.getProgressIndicator ().progress (1048576,100,
					4);
			}
		}
		else {
			// A non-positive total is treated as failure; the track must have a non-null media
			// reference here.
			ExceptionCantSyncFile synex = SyncUtils.newCantSyncFileException (null,playListTrack.getMediaReference ()
							.getPath ());
			synex.fillInStackTrace ();
			MessageStack.getInstance ().addException (synex);
			if (playListTrack.getProgressIndicator () != null) {
				playListTrack.getProgressIndicator ().addException (synex);
				// On failure the final progress call passes 12 as its last argument, where the
				// success path passes 4.
				playListTrack.getProgressIndicator ().progress (1048576,100,
					12);
			}
			throw synex;
		}
		return true;
	}

	public long getFreeSpace (IDeviceInstance device) {
		return 0;
	}

	public long getTotalSpace (IDeviceInstance device) {
		return 0;
	}

	public boolean hasItemSynchronized (IDeviceInstance device,MediaReference mediaRef) {
		return false;
	}

	public boolean hasPlaylistSynchronized (IDeviceInstance device,String playlistName) {
		return false;
	}

	public boolean isConfigured (IDeviceInstance device) {
		return false;
	}

	/**
	 * Checks if the disk is known to be ready to receive files
	 * 
	 * @param device
	 * @return
	 */
	public boolean isReadyToSynchronize (IDeviceInstance device) {
		// Always false, for every device.
		return false;
	}

	/**
	 * returns true if removed playlist from device<br>
	 * <DFN>
	 * 
	 * @param device
	 * @param playList
	 * @return
	 */
	public boolean removePlayList (IDeviceInstance device,PlayList playList) {
		return false;
	}

	public boolean writePlayListFile (IDeviceInstance device,PlayList playlist) {
		return false;
	}

	public boolean removePlayListFile (IDeviceInstance device,String playListName) {
		return false;
	}

	public void flushCache (IDeviceInstance device) {
		return;
	}

	/**
	 * eject the device<br>
	 * 
	 * @param device
	 * @throws ExceptionCantEjectDevice
	 */
	public void eject (IDeviceInstance device) throws ExceptionCantEjectDevice {
		// The device is not touched; the exception carries code ERR-DD-FSINFO001.
		ExceptionCantEjectDevice ret = new ExceptionCantEjectDevice ();
		ret.setMessageInfo (new MessageInfo (2,"ERR-DD-FSINFO001","Coming Soon"));
		throw ret;
	}

	/**
	 * format the device<br>
	 * 
	 * @param device
	 * @param pi
	 * @param fileSystemName
	 * @throws ExceptionCantFormatDevice
	 */
	public void format (IDeviceInstance device,ProgressIndicator pi,String fileSystemName)
		throws ExceptionCantFormatDevice {
		// Throws in the same way as eject, whatever file system name is given.
		ExceptionCantFormatDevice ret = new ExceptionCantFormatDevice ();
		ret.setMessageInfo (new MessageInfo (2,"ERR-DD-FSINFO001","Coming Soon"));
		throw ret;
	}

	public void addConfFile (IDeviceInstance device) {
		return;
	}

	public boolean hasConfFile (IDeviceInstance device) {
		return false;
	}

	public IFile[] getRoots (IDeviceInstance device) {
		// Returns an empty array rather than null, so callers can iterate over it without a check.
		return new IFile[0];
	}

	public boolean remove (IDeviceInstance device,PlayListTrack playListTrack) {
		return false;
	}

	public boolean updateDataDir (IDeviceInstance device,String dataDir) {
		// Reports success without changing anything.
		return true;
	}

	public boolean changeDisk (IDeviceInstance device,int index) {
		return false;
	}

	/**
	 * Returns null, so callers must handle a device that is not found.
	 */
	public IDeviceInstance findMe () {
		return null;
	}

	public IDeviceInstance findFirst (DeviceFormat format) {
		return null;
	}

	public boolean findMe (IDeviceInstance device,String serial) {
		return false;
	}

	/**
	 * Does nothing; the device's transport parameters are left as they are.
	 */
	public void applyTransportParameters (IDeviceInstance device,HashMap<String, String> parameters) {
		return;
	}

}
