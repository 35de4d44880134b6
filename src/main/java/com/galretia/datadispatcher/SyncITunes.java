/*
 * ISynchronizer implementation for an iTunes transport whose operations are placeholders and move
 * no media. Most queries answer false, zero, null or an empty root list, while updateDataDir
 * answers true. transferPlayList still sets each track's progress indicator to 100, and eject and
 * format always throw their exception with a Coming Soon message.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.MessageInfo;

import java.util.HashMap;

public final class SyncITunes implements ISynchronizer{

	/**
	 * Every track is reported as not transferred and nothing is copied.
	 */
	@Override
	public boolean transfer(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		return false;
	}

	public boolean transferPlayList(IDeviceInstance iDeviceInstance, PlayList playList) {
		// Null tracks and tracks with no indicator are skipped. The call matches the one
		// SyncIPod.transfer makes when a copy completes, yet the result is false whatever the
		// tracks contain.
		for (PlayListTrack playListTrack : playList.getTracks()){
			if(playListTrack!=null && playListTrack.getProgressIndicator()!=null)
				playListTrack.getProgressIndicator().progress(1048576, 100,  4);
		}
		return false;
	}

	public long getFreeSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	public long getTotalSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	public boolean removePlayList(IDeviceInstance iDeviceInstance, PlayList playList) {
		return false;
	}
	
	public boolean removePlayListFile(IDeviceInstance iDeviceInstance,
			String playListName) {
		return false;
	}

	public boolean writePlayListFile(IDeviceInstance iDeviceInstance, PlayList playList){
		return false;
	}
	
	public void eject(IDeviceInstance iDeviceInstance) throws ExceptionCantEjectDevice {
		// The exception is always thrown and carries the code ERR-DD-FSINFO001, which format
		// shares.
		ExceptionCantEjectDevice excep = new ExceptionCantEjectDevice();
		excep.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw excep;
	}
	
	public void addConfFile(IDeviceInstance iDeviceInstance) {
		
	}

	public void format(IDeviceInstance iDeviceInstance, ProgressIndicator progressIndicator, String partitionName) throws ExceptionCantFormatDevice {
		ExceptionCantFormatDevice excep = new ExceptionCantFormatDevice();
		excep.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw excep;
	}
	
	/**
	 * isConfigured and isReadyToSynchronize both answer false, so this transport never reports
	 * itself ready.
	 */
	public boolean isConfigured(IDeviceInstance iDeviceInstance) {
		return false;
	}

	public boolean isReadyToSynchronize(IDeviceInstance iDeviceInstance) {
		return false;
	}

	
	public boolean hasConfFile(IDeviceInstance iDeviceInstance) {
		return false;
	}
	
	public boolean changeDisk(IDeviceInstance iDeviceInstance, int newDiskId) {
		return false;
	}

	
	/**
	 * Returns an empty array rather than null, so callers can loop over the roots without a null
	 * check.
	 */
	public IFile[] getRoots(IDeviceInstance iDeviceInstance) {
		return new IFile[0];
	}
	/**
	 * Neither lookup finds a device here, so this transport is never detected.
	 */
	public IDeviceInstance findMe() {
		return null;
	}
	
	public IDeviceInstance findFirst(DeviceFormat f) {
		return null;
	}

	public boolean findMe(IDeviceInstance instance, String carrier) {
		return false;
	}
	
	public boolean hasItemSynchronized(IDeviceInstance iDeviceInstance, MediaReference mediaReference) {
		return false;
	}

	public boolean fileExist(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		return false;
	}

	/**
	 * Nothing is deleted; false tells the caller the track was not removed.
	 */
	public boolean remove(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		return false;
	}

	@Override
	public void flushCache(IDeviceInstance deviceInstance) {}

	@Override
	public boolean updateDataDir(IDeviceInstance deviceInstance, String dir) {
		//nothing to do on this transport at the data dir update. 
		return true;
	}
	public boolean hasPlaylistSynchronized (IDeviceInstance iDeviceInstance, String nickname ) {
		return false;
	}
	
	/**
	 * The parameters are ignored and the instance is left unchanged.
	 */
	public void applyTransportParameters(IDeviceInstance iDeviceInstance, HashMap<String, String> parameters) {
		
	}
}
