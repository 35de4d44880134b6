/*
 * ISynchronizer implementation for an FTP transport whose operations are placeholders and move no
 * files. Most queries answer false, zero, null or an empty root list, while updateDataDir answers
 * true. Only a few methods act: transferPlayList sets every track's progress indicator to 100, and
 * eject and format always throw their exception carrying a MessageInfo with the text Coming Soon.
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

public final class SyncFTP implements ISynchronizer{
	public SyncFTP(){}

	/**
	 * Answering false means no track is ever seen as already present on this transport.
	 */
	@Override
	public boolean fileExist(IDeviceInstance instance, PlayListTrack playListTrack) {
		return false;
	}
	/**
	 * To transfer a MediaReference to a device
	 * @param iDeviceInstance where we want to transfer
	 * @param playListTrack
	 * @return always false, not supported on this transport
	 */
	public boolean transfer(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack){
		return false;
	}

	/**
	 * To transfer a playList to a device
	 * @param iDeviceInstance where we want to transfer
	 * @param playList
	 */
	public boolean transferPlayList(IDeviceInstance iDeviceInstance, PlayList playList) {
		// Null tracks and tracks without an indicator are skipped. The others receive
		// progress(1048576, 100, 4), the same call SyncIPod.transfer makes after a successful
		// copy, yet the playlist itself is reported as not transferred.
		for (PlayListTrack playListTrack : playList.getTracks()){
			if(playListTrack!=null && playListTrack.getProgressIndicator()!=null)
				playListTrack.getProgressIndicator().progress(1048576, 100,  4);
		}
		return false;
	}

	/**
	 * isConfigured and isReadyToSynchronize both answer false, so this transport never reports
	 * itself usable.
	 */
	@Override
	public boolean isConfigured(IDeviceInstance iDeviceInstance) {
		return false;
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance deviceInstance) {
		return false;
	}

	@Override
	public boolean hasItemSynchronized(IDeviceInstance iDeviceInstance, MediaReference mediaReference) {
		return false;
	}

	@Override
	public boolean removePlayList(IDeviceInstance iDeviceInstance, PlayList playList) {
		return false;
	}

	@Override
	public long getFreeSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	@Override
	public long getTotalSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	@Override
	public boolean writePlayListFile(IDeviceInstance iDeviceInstance, PlayList playList) {
		return false;
	}

	@Override
	public boolean removePlayListFile(IDeviceInstance iDeviceInstance, String playListName) {
		return false;
	}

	@Override
	public void flushCache(IDeviceInstance deviceInstance) {}
	@Override
	public IFile[] getRoots(IDeviceInstance iDeviceInstance) {
		
		// Returns an empty array rather than null, so callers can iterate the roots without a null
		// check.
		return new IFile[0];
	}
	@Override
	public void eject(IDeviceInstance iDeviceInstance) throws ExceptionCantEjectDevice {
		// The exception alone signals the failure; its MessageInfo carries the code
		// ERR-DD-FSINFO001 and the text Coming Soon.
		ExceptionCantEjectDevice excep = new ExceptionCantEjectDevice();
		excep.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw excep;
	}

	@Override
	public void addConfFile(IDeviceInstance iDeviceInstance) {
		
	}

	@Override
	public boolean hasConfFile(IDeviceInstance iDeviceInstance) {
		return false;
	}

	@Override
	public void format(IDeviceInstance iDeviceInstance, ProgressIndicator progressIndicator, String partitionName) throws ExceptionCantFormatDevice {
		// Uses the same code and text as eject, so both operations surface one shared message.
		ExceptionCantFormatDevice excep = new ExceptionCantFormatDevice();
		excep.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw excep;
	}
	/**
	 * Remove a PlayListTrack
	 * @param iDeviceInstance where we want to delete
	 * @param playListTrack
	 */
	public boolean remove(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		return false;
	}

	@Override
	public boolean updateDataDir(IDeviceInstance iDeviceInstance, String dataDir) {
		// Unlike the other queries here, this answers true, so a data directory change is accepted
		// with nothing to update.
		return true;
	}

	@Override
	public boolean changeDisk(IDeviceInstance iDeviceInstance, int newDiskId) {
		return false;
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance iDeviceInstance,
			String playListName) {
		return false;
	}

	
	/**
	 * This lookup and the two below produce no device (null, null and false), so this transport is
	 * never detected.
	 */
	public IDeviceInstance findMe() {
		return null;
	}
	
	public IDeviceInstance findFirst(DeviceFormat deviceFormat) {
		return null;
	}

	
	public boolean findMe(IDeviceInstance instance, String carrier) {
		return false;
	}
	
	
	/**
	 * The parameters are dropped and nothing is stored on the device instance.
	 */
	public void applyTransportParameters(IDeviceInstance iDeviceInstance, HashMap<String, String> parameters) {
		
	}
}
