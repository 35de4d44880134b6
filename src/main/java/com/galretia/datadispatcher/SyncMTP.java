/*
 * Synchronizes tracks and playlists with MTP devices, handing each device operation to MTPLib. The
 * disk is addressed by an index read from the transport parameter "7". Destination folders come
 * from the "MTP.AudioPath", "MTP.VideoPath", "MTP.ImagePath" and "MTP.PlaylistPath" parameters
 * after folder tokens are substituted, and the folder is picked by the file type of the media's
 * name on the device. transfer checks the DRM license first, then adapts the track's progress
 * indicator to native callbacks and reports failures both to the indicator and to the shared
 * MessageStack. Discovery first matches USB vendor/product ids and then config-file ids, and a
 * found device counts only if its data directory can be updated.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantAcquireLicenseSilently;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * Synchronizer for MTP devices.
 * 
 */

public final class SyncMTP implements ISynchronizer {

	/**
	 * Scale used to turn the native count ratios into 0 to 100 progress values.
	 */
	private static final int PERCENT = 100;

	/**
	 * Currently supported transport Id
	 */
	private static final String CURRENTTRANSPORT = "MTP";

	
	/**
	 * Resolves a folder parameter of the transport, with folder tokens replaced
	 * and separators turned into '/'.
	 * 
	 * @param device
	 * @param media
	 * @param paramName
	 * @return the resolved path, or null if not configured or empty
	 */
	private String computePaths(IDeviceInstance device, MediaReference media, String paramName) {
		String paramValue;
		String transpName = CURRENTTRANSPORT + "." + paramName;
		HashMap<String, String> params = device.getTransportParameters();

		paramValue = params.get(transpName);

		// Only a present parameter is resolved, so a missing one yields null; on Windows
		// "Music\Pop" becomes "Music/Pop", and a value that is empty after token substitution also
		// yields null so that callers treat it as not configured.
		if (paramValue != null) {
			String finalValue = SyncUtils.replaceFolderTokens(paramValue, media);
			if (finalValue != null && finalValue.length() == 0)
				finalValue = null;
			else
				finalValue = finalValue.replace(File.separatorChar, "/".charAt(0));
			paramValue = finalValue;
		}
		return paramValue;
	}

	
	
	/**
	 * Get the destination folder configured for the media type of the track
	 * 
	 * @param device
	 *            device instance.
	 * @param playListTrack
	 *            play list track.
	 * @return destination folder, or null if the media type is not handled.
	 */
	private String getDestinationPath(IDeviceInstance device, PlayListTrack playListTrack) {
		MediaReference media = playListTrack.getMediaReference();
		String format = device.getFileNameOnDevice(media);
		String retValue = null;
		// A name that is neither audio, video nor image leaves the folder null, and that null
		// reaches MTPLib as the folder in fileExist and transfer.
		if (FileHelper.isAudio(format)) {
			retValue = computePaths(device, media, "AudioPath");
		} else if (FileHelper.isVideo(format)) {
			retValue = computePaths(device, media, "VideoPath");
		} else if (FileHelper.isImage(format)) {
			retValue = computePaths(device, media, "ImagePath");
		} 
		return retValue;
	}

	/**
	 * Check if a file exist on a given device for a given playlist track
	 * @param device
	 * @param playListTrack 
	 * @return true if the file exists , false if not
	 */
	@Override
	public boolean fileExist(IDeviceInstance device, PlayListTrack playListTrack) {
		String format = device.getFileNameOnDevice(playListTrack.getMediaReference());
		String fullPath = getDestinationPath(device, playListTrack);
		// Uses the disk index stored under parameter "7", or 0 when that value is absent or not a
		// number.
		return (MTPLib.fileExist(format, getDiskIndex(device), fullPath));
	}

	
	/**
	 * Transfer a file to a dedicated device
	 * PlayListTrack MUST containts the associated MediaReference
	 * @param device
	 * @param playListTrack 
	 * @return true if the file was transferred
	 * @throws ExceptionCantSyncFile 
	 */
	@Override
	public boolean transfer(IDeviceInstance device, PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		// A null track is rejected without any error being reported.
		if (playListTrack == null) {
			return false;
		}
		String fullPath = getDestinationPath(device, playListTrack);
		MediaReference media = playListTrack.getMediaReference();

		String format = device.getFileNameOnDevice(media);

		int result = -1;
		if (playListTrack.getProgressIndicator() != null) {
			// Progress is reset to 0 before the license check, so the indicator moves even when
			// the transfer is refused.
			playListTrack.getProgressIndicator().progress(1024 * 1024, 0, 1);
		}
		// Check Protection
		boolean licensed = true;
		// Only protected media need a valid license; when none is held the error goes to the
		// indicator and progress is driven to 100, and the method returns false without trying the
		// transfer and without throwing.
		if (media.hasProtection()) {
			licensed = media.hasValidLicense();
			if (!licensed) {
				ExceptionCantAcquireLicenseSilently cantAcquiire = new ExceptionCantAcquireLicenseSilently(null);
				cantAcquiire.setMessageInfo(new MessageInfo(2, "ERR-DD-DRM001", LocaleMessageManager.getInstance().getMessage("$err.CantAcquireLicense", new String[] { media.getPath() })));
				cantAcquiire.fillInStackTrace();
				if (playListTrack.getProgressIndicator() != null) {
					playListTrack.getProgressIndicator().addException(cantAcquiire);
					playListTrack.getProgressIndicator().progress(1024 * 1024, PERCENT, 12);
				}
				return false;
			}
		}
		if (licensed) {
			// Bridges native callbacks to the track's indicator: 30 of 120 reports (long)(0.25 *
			// 100) = 25. Interruption is reported only when an indicator exists and says it was
			// interrupted.
			JNIProgress progress = new JNIProgress() {
				public void progress(int count, int max) {
					if (playListTrack.getProgressIndicator() != null)
						playListTrack.getProgressIndicator().progress(1024 * 1024, (long) ((double) count / max * PERCENT), 1);
				}

				public void progress(String strProgressEvent, int level) {
				}

				public void progress(long copiedSize, long remainingSize, long totalSize,
						long speed, int secondsBeforeEnd) {
				}

				public void progress(int iBytes, int copiedSize, int totalSize) {
					if (playListTrack.getProgressIndicator() != null)
						playListTrack.getProgressIndicator().progress(1024 * 1024, (long) ((double) copiedSize / totalSize * PERCENT), 1);
				}


				public boolean isInterrupted() {
					return playListTrack.getProgressIndicator() != null && playListTrack.getProgressIndicator().isInterrupted();
				}
			};
			result = MTPLib.transferFile(media, getDiskIndex(device), fullPath, format, progress);
		}
		// Only a positive native result counts as success; zero or negative takes the failure
		// path.
		if (result > 0) {
			if (playListTrack.getProgressIndicator() != null)
				playListTrack.getProgressIndicator().progress(1024 * 1024, PERCENT, 4);
			return true;
		} else {
			// The failure is logged to the shared MessageStack and to the indicator before being
			// thrown, so a failed native transfer never returns false.
			ExceptionCantSyncFile cantSync = SyncUtils.newCantSyncFileException(null, media.getPath());
			cantSync.fillInStackTrace();
			MessageStack.getInstance().addException(cantSync);
			if (playListTrack.getProgressIndicator() != null) {
				playListTrack.getProgressIndicator().addException(cantSync);
				playListTrack.getProgressIndicator().progress(1024 * 1024, PERCENT, 12);
			}
			throw cantSync;			
		}
	}

	

	@Override
	public boolean isConfigured(final IDeviceInstance device) {
		return true;
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance device) {
		USBInfo usbInfo = null;
		// The hardware id is passed on only when it is a USBInfo; otherwise MTPLib gets null.
		if (device.getHardwareId() != null && device.getHardwareId() instanceof USBInfo) {
			usbInfo = (USBInfo)device.getHardwareId();
		}
		return MTPLib.isConnected(device.getId(), usbInfo);  
	}

	/**
	 * Return true if the given item is already synchronized
	 * 
	 * @param media
	 *            device media reference to test
	 * @return true if the file exists, false if not
	 */
	@Override
	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference media) {
		int iDiskIndex = getDiskIndex(device);
		String audioPath = computePaths(device, media, "AudioPath");
		String videoPath = computePaths(device, media, "VideoPath");
		String imagePath = computePaths(device, media, "ImagePath");
		// A folder counts as configured only when it is non-empty.
		boolean checkVideo = (videoPath != null && videoPath.length() > 0);
		boolean checkAudio = (audioPath != null && audioPath.length() > 0);
		boolean checkImage = (imagePath != null && imagePath.length() > 0);
		
		String format = FileHelper.removeAfterLast(device.getFileNameOnDevice(media), ".");
		// The file is looked up at the null-folder location first, unless all three folders are
		// configured; a hit there returns true, and otherwise the configured folders are tried in
		// the order video, audio, image.
		if ((checkAudio && checkVideo && checkImage ) || !MTPLib.fileExist(format, iDiskIndex, null)) {
			if (checkVideo && MTPLib.fileExist(format, iDiskIndex, videoPath)) {
				return true;
			}
			if (checkAudio && MTPLib.fileExist(format, iDiskIndex, audioPath)) {
				return true;
			}
			if (checkImage && MTPLib.fileExist(format, iDiskIndex, imagePath)) {
				return true;
			}
			// Check existence
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Remove all playlist tracks
	 * @param device 
	 * @param playList
	 * @return always true
	 */
	@Override
	public boolean removePlayList(IDeviceInstance device, PlayList playList) {
		int iDiskIndex = getDiskIndex(device);
		// For each track, one file is deleted: first at the null-folder location unless all three
		// folders are configured, then in the video, audio and image folders, and the loop stops
		// at the first success. Failed deletes are ignored.
		for (PlayListTrack track : playList.getTracks()) {
			if (track != null) {
				MediaReference media = track.getMediaReference();
				String format = FileHelper.removeAfterLast(device.getFileNameOnDevice(media), ".");
				String audioPath = computePaths(device, media, "AudioPath");
				String videoPath = computePaths(device, media, "VideoPath");
				String imagePath = computePaths(device, media, "ImagePath");
				boolean checkVideo = (videoPath != null && videoPath.length() > 0);
				boolean checkAudio = (audioPath != null && audioPath.length() > 0);
				boolean checkImage = (imagePath != null && imagePath.length() > 0);
				if (!(checkVideo && checkAudio && checkImage)) {
					if (MTPLib.deleteFile(iDiskIndex, null, format)) {
						continue;
					}
				}
				if (checkVideo) {
					if (MTPLib.deleteFile(iDiskIndex, videoPath, format)) {
						continue;
					}
				}
				if (checkAudio) {
					if (MTPLib.deleteFile(iDiskIndex, audioPath, format)) {
						continue;
					}
				}
				if (checkImage) {
					if (MTPLib.deleteFile(iDiskIndex, imagePath, format)) {
						continue;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Retrieve the free space (in bytes)
	 * @param device 
	 */
	@Override
	public long getFreeSpace(IDeviceInstance device) {
		return MTPLib.getCapacity((char) 1, getDiskIndex(device));
	}

	/**
	 * Retrieve the total space (in bytes)
	 * @param device 
	 */
	@Override
	public long getTotalSpace(IDeviceInstance device) {
		return MTPLib.getCapacity((char) 0, getDiskIndex(device));
	}

	/**
	 * 
	 * Check if the device is currently ejectable
	 * @param device 
	 */
	@Override
	public boolean isRemovableDisk(IDeviceInstance device) {
		// MTP disks are always reported as not removable.
		return false;
	}

	/**
	 * Write the playlist file to a given device
	 * @param device 
	 * @param playList
	 *        playList to Generate
	 * @return true if the playlist was created
	 */
	@Override
	public boolean writePlayListFile(IDeviceInstance device, PlayList playList) {
		int iDiskIndex = getDiskIndex(device);
		// The playlist folder is resolved with a null media, so no media is given to the token
		// substitution.
		String playlistPaths = computePaths(device, null, "PlaylistPath");
		String playlistName = playList.getName();
		// Sized to playList.size(); because i advances for every entry, a null track leaves a null
		// name at its own position.
		String[] trackNames = new String[playList.size()];
		int i = 0;
		for (PlayListTrack track : playList.getTracks()) {
			if (track != null) {
				trackNames[i] = FileHelper.removeAfterLast(device.getFileNameOnDevice(track.getMediaReference()), ".");
			}
			i++;
		}
		// An optional "MTP.PlaylistFormat" value is appended as an extension, e.g. "Mix" with
		// "wpl" gives "Mix.wpl"; with none the bare name is used.
		String playListExt = device.getTransportParameters().get(CURRENTTRANSPORT + "." + "PlaylistFormat");
		if (playListExt != null && playListExt.length() > 0) {
			if (MTPLib.createPlaylist(iDiskIndex, playlistPaths, playlistName + "." + playListExt, trackNames)) {
				return true;
			}
		} else {
			if (MTPLib.createPlaylist(iDiskIndex, playlistPaths, playlistName, trackNames)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete a given playlist file from device
	 * @param device 
	 * @param playListName 
	 * @return true if succeed
	 */
	@Override
	public boolean removePlayListFile(IDeviceInstance device, String playListName) {
		// Deletes from the configured playlist folder using the given name exactly as passed.
		return MTPLib.deleteFile(getDiskIndex(device), computePaths(device, null, "PlaylistPath"), playListName);
	}

	/**
	 * Flush underlying cache to ensure data integrity
	 */
	@Override
	public void flushCache(IDeviceInstance device) {
		MTPLib.updateCache();
	}


	@Override
	public void eject(IDeviceInstance device) throws ExceptionCantEjectDevice {
		// Ejecting is not offered for MTP and always throws.
		ExceptionCantEjectDevice e = new ExceptionCantEjectDevice();
		e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
		throw e;
	}



	@Override
	public void format(IDeviceInstance device, final ProgressIndicator indicator, String strFileSystem) throws ExceptionCantFormatDevice {
		int iDiskIndex;
		try {
			// Unlike getDiskIndex, a missing or non-numeric "7" fails the format with an exception
			// instead of falling back to disk 0.
			iDiskIndex = Integer.valueOf(device.getTransportParameters().get("7"));
		} catch (NumberFormatException e) {
			ExceptionCantFormatDevice f = new ExceptionCantFormatDevice();
			f.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", "Coming Soon"));
			throw f;
		}

		// The indicator is used directly here, so a non-null one is required.
		JNIProgress jniProgress = new JNIProgress() {

			@Override
			public void progress(int count, int max) {
				indicator.progress(1024*1024, (long) ((double) count / max * PERCENT), 1);
			}

			@Override
			public void progress(long copiedSize, long remainingSize,
					long totalSize, long speed, int secondsBeforeEnd) {
				// NOP
			}

			@Override
			public void progress(String strProgressEvent, int level) {
				// NOP
			}

			@Override
			public void progress(int iBytes, int copiedSize, int totalSize) {
				indicator.progress(1024*1024, (long) ((double) copiedSize / totalSize * PERCENT), 1);

			}


			public boolean isInterrupted() {
				return indicator.isInterrupted();
			}
		};
		MTPLib.format(iDiskIndex, jniProgress);
	}


	@Override
	public void addConfFile(IDeviceInstance device) {
	}

	@Override
	public boolean hasConfFile(IDeviceInstance device) {
		return false;
	}


	@Override
	public IFile[] getRoots(IDeviceInstance device) {
		return MTPLib.getRoots();
	}


	@Override
	public boolean remove(IDeviceInstance device, PlayListTrack track) {
		// A null track counts as removed. Otherwise the search order is the same as in
		// removePlayList, returning true at the first successful delete and false if every delete
		// fails.
		if (track != null) {
			int iDiskIndex = getDiskIndex(device);
			MediaReference media = track.getMediaReference();
			String format = FileHelper.removeAfterLast(device.getFileNameOnDevice(media), ".");
			String audioPath = computePaths(device, media, "AudioPath");
			String videoPath = computePaths(device, media, "VideoPath");
			String imagePath = computePaths(device, media, "ImagePath");
			boolean checkVideo = (videoPath != null && videoPath.length() > 0);
			boolean checkAudio = (audioPath != null && audioPath.length() > 0);
			boolean checkImage = (imagePath != null && imagePath.length() > 0);
			if (!(checkVideo && checkAudio && checkImage)) {
				if (MTPLib.deleteFile(iDiskIndex, null, format)) {
					return true;
				}
			}
			if (checkVideo) {
				if (MTPLib.deleteFile(iDiskIndex, videoPath, format)) {
					return true;
				}
			}
			if (checkAudio) {
				if (MTPLib.deleteFile(iDiskIndex, audioPath, format)) {
					return true;
				}
			}
			if (checkImage) {
				if (MTPLib.deleteFile(iDiskIndex, imagePath, format)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean updateDataDir(IDeviceInstance device, String pathName) {
		// Keeps "7" pointing at an existing root: with 2 roots, "5" or "-1" is reset to "0". A
		// value that is not a number is treated as 0 and left as it is. Null roots change nothing,
		// and the result is always true.
		IFile[] roots = getRoots(device);
		if (roots != null) {
			int diskIdx;
			try{
				diskIdx = Integer.valueOf(device.getTransportParameters().get("7"));
			}catch (NumberFormatException e){
				diskIdx = 0;
			}
			if(diskIdx<0 || diskIdx>= roots.length){
				// Default index
				device.getTransportParameters().put("7", "0");
			}
		}
		return true;
	}
	
	@Override
	public boolean changeDisk(IDeviceInstance device, int index) {
		// Returns true only for an index that differs from the stored one and names an existing
		// root; the new index is not stored here, and the stored value must parse as an integer.
		if (index > -1) {
			String indexAsStr = device.getTransportParameters().get("7");
			if (indexAsStr != null && indexAsStr.length() > 0) {
				int current = Integer.valueOf(indexAsStr);
				if (current != index) {
					IFile[] roots = getRoots(device);
					if (roots != null && index < roots.length) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A null device or a missing, empty or non-numeric value gives disk 0.
	 */
	private int getDiskIndex(IDeviceInstance device) {
		int current = 0;
		if (device != null) {
			String indexAsStr = device.getTransportParameters().get("7");
			if (indexAsStr != null && indexAsStr.length() > 0) {
				try {
					current = Integer.valueOf(indexAsStr);
				} catch (NumberFormatException e) {
					// keep the default index
				}
			}
		}
		return current;
	}
	
	
	@Override
	public DeviceInstance findMe(){ 
		
		// First pass: each USB device found by vendor/product id is looked up under MTP, and the
		// first whose data directory updates is returned with its hardware id set.
		USBInfo [] usbIdentifiers =MTPLib.getAllMTPDevicesByVidPid();
		
		if (usbIdentifiers != null){
			for (int i =0; i<usbIdentifiers.length;i++){
				DeviceFormat deviceFormat = AllRepositories.getInstance().getDeviceRepository().getDeviceByVidPid(CURRENTTRANSPORT, usbIdentifiers[i]);
				if (deviceFormat != null && deviceFormat.getTransports().contains(CURRENTTRANSPORT)){
					DeviceInstance deviceInstance =new DeviceInstance(AllRepositories.getInstance());
					deviceInstance.setId(deviceFormat.getId());
					deviceInstance.setHardwareId(usbIdentifiers[i]);
					deviceInstance.setTransportId(CURRENTTRANSPORT);
					if (deviceInstance.updateTransportDataDir(null)){
						return deviceInstance ;
					}
				}
			}
		}
		
		// Second pass: devices listed by config file, created without a hardware id.
		String [] deviceIds =MTPLib.getAllMTPDevicesByConfFile();

		if (deviceIds != null){
			for (int i =0; i<deviceIds.length;i++){
				DeviceFormat deviceFormat = AllRepositories.getInstance().getDeviceRepository().getDeviceById(deviceIds[i]);
				if (deviceFormat != null && deviceFormat.getTransports().contains(CURRENTTRANSPORT)){
					DeviceInstance deviceInstance =new DeviceInstance(AllRepositories.getInstance());	
					deviceInstance.setId(deviceFormat.getId());
					deviceInstance.setTransportId(CURRENTTRANSPORT);
					if (deviceInstance.updateTransportDataDir(null)){
						return deviceInstance ;
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public DeviceInstance findFirst(DeviceFormat format) {
		// Only the first USB device found is used, and only for a format that lists the MTP
		// transport.
		USBInfo [] usbIdentifiers =MTPLib.getAllMTPDevicesByVidPid();
		if (usbIdentifiers != null && usbIdentifiers.length > 0 ) {
			if (format != null && format.getTransports().contains(CURRENTTRANSPORT)){
				DeviceInstance deviceInstance =new DeviceInstance(AllRepositories.getInstance());
				deviceInstance.setId(format.getId());
				deviceInstance.setHardwareId(usbIdentifiers[0]);
				deviceInstance.setTransportId(CURRENTTRANSPORT);
				if (deviceInstance.updateTransportDataDir(null)){
					return deviceInstance ;
				}
			}
		}
		return null;
	}
	@Override
	public boolean findMe(IDeviceInstance deviceInstance, String configDir){
		// Tries each valid USB id of the device's format until MTPLib finds it in configDir; the
		// result is then the outcome of updating the data directory, and the cast requires a
		// DeviceInstance.
		Vector <USBInfo> usbFormatIdentifiers = deviceInstance.getDeviceFormat().getUSBInfo(CURRENTTRANSPORT);
		if (usbFormatIdentifiers != null) {
			for (USBInfo usbId :usbFormatIdentifiers){
				if (usbId.isValid() && MTPLib.findDevice(configDir, usbId)){
					deviceInstance.setHardwareId(usbId);
					((DeviceInstance) deviceInstance).setTransportId(CURRENTTRANSPORT);
					return ((DeviceInstance) deviceInstance).updateTransportDataDir(null);
				}
			}
		}
		return false;
	}


	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance device,
			String playListName) {
		// Playlists are always reported as not synchronized, whatever is on the device.
		return false;
	}

	@Override
	public void applyTransportParameters(IDeviceInstance device,
			HashMap<String, String> transportParameters) {
		// Parameters are stored under the "MTP" transport name, the same prefix that computePaths
		// reads.
		SyncUtils.applyTransportParameters(device, CURRENTTRANSPORT, transportParameters);
	}
}
