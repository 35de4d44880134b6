package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.datadispatcher.Playlists.PlaylistHelper;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.USBInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Synchronizer for the devices that appear as a folder of the file system
 * (the FILESYS transport). A device is recognised on the roots of the drive type
 * it is searched on by its USB vendor and product ids; where the system knows no
 * such ids, it is found through its fixed data folder (parameter "1" set to false
 * and parameter "3" holding the folder).
 */
public class SyncFileSystem implements ISynchronizer {

	/**
	 * Currently supported transport Id
	 */
	private static final String CURRENTTRANSPORT = "FILESYS";

	/**
	 * Drive types are bit masks, one bit per drive type: removable drives only
	 */
	private static final int DRIVETYPEREMOVABLE = 4;

	private static final int PERCENT = 100;

	/**
	 * Carrier verification: this implementation must always answer "FILESYS"
	 */
	protected String getCurrentTransport() {
		return CURRENTTRANSPORT;
	}

	/**
	 * Get the drive types, as a bit mask, whose roots are searched for the device.
	 * 
	 * @return the drive types bit mask
	 */
	public int getDriveTypeToSearch() {
		return DRIVETYPEREMOVABLE;
	}

	/**
	 * Get the data folder of the device: the detected folder (parameter "6") when
	 * the automatic detection is on (parameter "1"), the chosen folder (parameter "3")
	 * otherwise.
	 * 
	 * @param device the device
	 * @return the data folder ending with a separator, or null or empty if none is set
	 */
	public String getDataDir(IDeviceInstance device) {
		HashMap<String, String> params = device.getTransportParameters();
		String dir;
		// Only "true" (any case) turns on automatic detection; a missing or other value uses the
		// chosen folder.
		if ("true".equalsIgnoreCase(params.get(SyncUtils.AUTOID))) {
			dir = params.get(SyncUtils.AUTODATADIRID);
		} else {
			dir = params.get(SyncUtils.DATADIRID);
		}
		// A null or empty folder is returned as it is, without a separator, so callers must test
		// both cases.
		if (dir == null || dir.length() == 0) {
			return dir;
		}
		return FileHelper.ensureLastFSEP(dir);
	}

	/**
	 * Read a parameter of the current transport.
	 */
	private String getTransportParameter(IDeviceInstance device, String name) {
		// Parameters of this transport are stored under the transport id as prefix, e.g.
		// "FILESYS.AudioPath".
		return device.getTransportParameters().get(getCurrentTransport() + "." + name);
	}

	/**
	 * Get the folder where a media is written on the device: the data folder plus the
	 * folder configured for the media type.
	 * 
	 * @param device the device
	 * @param media the media
	 * @return the destination folder, ending with a separator
	 */
	private String getDestinationFolder(IDeviceInstance device, MediaReference media) {
		String paramName = null;
		// Media of any other type is written straight into the data folder.
		if (media.getType() == MediaReference.TYPE_VIDEO) {
			paramName = "VideoPath";
		} else if (media.getType() == MediaReference.TYPE_AUDIO) {
			paramName = "AudioPath";
		} else if (media.getType() == MediaReference.TYPE_IMAGE) {
			paramName = "ImagePath";
		}
		String folder = getDataDir(device);
		if (paramName != null) {
			String relative = SyncUtils.replaceFolderTokens(getTransportParameter(device, paramName), media);
			// Tokens are replaced from the media first; a path that ends up empty leaves the media
			// in the data folder.
			if (relative != null && relative.length() > 0) {
				folder = FileHelper.ensureLastFSEP(folder + relative);
			}
		}
		return folder;
	}

	/**
	 * Get the full path of a media on the device.
	 */
	private String getDestinationPath(IDeviceInstance device, MediaReference media) {
		return getDestinationFolder(device, media) + device.getFileNameOnDevice(media);
	}

	/**
	 * Check if the data folder of the device exists.
	 */
	private boolean dataDirExists(IDeviceInstance device) {
		String dataDir = getDataDir(device);
		return dataDir != null && dataDir.length() > 0 && FileHelper.folderExist(dataDir);
	}

	/**
	 * Get the folder of the playlists on the device.
	 */
	private String getPlaylistFolder(IDeviceInstance device) {
		String relative = getTransportParameter(device, "PlaylistPath");
		String folder = getDataDir(device);
		if (relative != null && relative.length() > 0) {
			// The path is stored with '/' and converted to the platform separator here.
			folder = FileHelper.ensureLastFSEP(folder + relative.replace('/', File.separatorChar));
		}
		return folder;
	}

	@Override
	public boolean fileExist(IDeviceInstance device, PlayListTrack playListTrack) {
		return new File(getDestinationPath(device, playListTrack.getMediaReference())).isFile();
	}

	/**
	 * Copy the file of the track into its folder on the device.
	 * 
	 * @param device the device
	 * @param playListTrack the track
	 * @return true if the file was transferred, false if the user interrupted it
	 * @throws ExceptionCantSyncFile if the file can not be written on the device
	 */
	@Override
	public boolean transfer(IDeviceInstance device, PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		if (playListTrack == null) {
			return false;
		}
		MediaReference media = playListTrack.getMediaReference();
		ProgressIndicator progressIndicator = playListTrack.getProgressIndicator();
		if (progressIndicator != null) {
			progressIndicator.progress(ProgressIndicator.SYNC, 0, ProgressIndicator.PERCENT);
		}

		ExceptionCantSyncFile cantSync = null;
		// A missing data folder fails like a copy error: the progress ends DONE | HASERROR and the
		// exception is thrown.
		if (!dataDirExists(device)) {
			cantSync = SyncUtils.newCantSyncFileException(null, media.getPath());
		} else {
			String folder = getDestinationFolder(device, media);
			// The result of mkdirs is not checked; a folder that can't be created shows up as a
			// copy failure.
			new File(folder).mkdirs();
			String target = folder + device.getFileNameOnDevice(media);
			try {
				FileHelper.standardCopy(media.getPath(), target, progressIndicator, true);
			} catch (ExceptionCantCopyFile e) {
				// The partial file is deleted so that fileExist and hasItemSynchronized don't take
				// it for a synchronized track.
				new File(target).delete();
				cantSync = SyncUtils.newCantSyncFileException(e, media.getPath());
			} catch (ExceptionInterrupt e) {
				new File(target).delete();
				String messageId = LocaleMessageManager.getInstance().getMessage("$err.SyncInterrupt");
				// An interruption is recorded on the message stack and the progress indicator, but
				// it returns false instead of throwing.
				e.setMessageInfo(new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", messageId));
				e.fillInStackTrace();
				MessageStack.getInstance().addException(e);
				if (progressIndicator != null) {
					progressIndicator.addException(e);
					progressIndicator.progress(ProgressIndicator.SYNC, PERCENT, ProgressIndicator.DONE | ProgressIndicator.HASERROR);
				}
				return false;
			}
		}

		// The exception goes on the message stack and the progress indicator before it is thrown,
		// so the caller gets the same one that was recorded.
		if (cantSync != null) {
			cantSync.fillInStackTrace();
			MessageStack.getInstance().addException(cantSync);
			if (progressIndicator != null) {
				progressIndicator.addException(cantSync);
				progressIndicator.progress(ProgressIndicator.SYNC, PERCENT, ProgressIndicator.DONE | ProgressIndicator.HASERROR);
			}
			throw cantSync;
		}
		if (progressIndicator != null) {
			progressIndicator.progress(ProgressIndicator.SYNC, PERCENT, ProgressIndicator.DONE);
		}
		return true;
	}

	/**
	 * Remove the file of a media reference from the device
	 * 
	 * @param device the device
	 * @param media the media whose file is removed
	 * @return true only if the file is removed
	 */
	protected boolean fileDelete(IDeviceInstance device, MediaReference media) {
		return new File(getDestinationPath(device, media)).delete();
	}

	@Override
	public boolean remove(IDeviceInstance device, PlayListTrack playListTrack) {
		if (playListTrack == null) {
			// A null track counts as already removed.
			return true;
		}
		return fileDelete(device, playListTrack.getMediaReference());
	}

	@Override
	public boolean removePlayList(IDeviceInstance device, PlayList playList) {
		// Deletion results are ignored; a file already missing doesn't fail the removal.
		for (PlayListTrack track : playList.getTracks()) {
			if (track != null) {
				fileDelete(device, track.getMediaReference());
			}
		}
		return true;
	}

	@Override
	public boolean writePlayListFile(IDeviceInstance device, PlayList playList) {
		String format = getTransportParameter(device, "PlaylistFormat");
		// Without a PlaylistFormat the device takes no playlist files.
		if (format == null || format.length() == 0 || !dataDirExists(device)) {
			return false;
		}
		String relative = getTransportParameter(device, "PlaylistPath");
		// The generator gets the relative path as stored, with '/', next to the converted folder.
		if (relative == null) {
			relative = "";
		}
		String folder = getPlaylistFolder(device);
		new File(folder).mkdirs();
		return PlaylistHelper.generatePlaylistFile(format, relative, folder, device, playList) != null;
	}

	@Override
	public boolean removePlayListFile(IDeviceInstance device, String fileName) {
		String format = getTransportParameter(device, "PlaylistFormat");
		if (format == null || format.length() == 0 || !dataDirExists(device)) {
			return false;
		}
		String playlistName = PlaylistHelper.getPlaylistName(format, fileName);
		if (playlistName == null) {
			return false;
		}
		return new File(getPlaylistFolder(device) + playlistName).delete();
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance device, String playlistName) {
		String format = getTransportParameter(device, "PlaylistFormat");
		if (format == null || format.length() == 0 || !dataDirExists(device)) {
			return false;
		}
		String fileName = PlaylistHelper.getPlaylistName(format, playlistName);
		return fileName != null && new File(getPlaylistFolder(device) + fileName).isFile();
	}

	/**
	 * The device is configured when it is detected automatically or when its data
	 * folder is chosen.
	 */
	@Override
	public boolean isConfigured(IDeviceInstance device) {
		HashMap<String, String> params = device.getTransportParameters();
		String dir = params.get(SyncUtils.DATADIRID);
		// This checks only the settings; isReadyToSynchronize also requires the folder to exist.
		return "true".equalsIgnoreCase(params.get(SyncUtils.AUTOID)) || (dir != null && dir.length() > 0);
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance device) {
		return dataDirExists(device);
	}

	@Override
	public boolean hasItemSynchronized(IDeviceInstance device, MediaReference media) {
		return new File(getDestinationPath(device, media)).isFile();
	}

	@Override
	public long getTotalSpace(IDeviceInstance device) {
		if (!dataDirExists(device)) {
			return 0;
		}
		return new File(getDataDir(device)).getTotalSpace();
	}

	@Override
	public long getFreeSpace(IDeviceInstance device) {
		if (!dataDirExists(device)) {
			return 0;
		}
		// This is the space usable by this JVM, which can be less than the free space of the
		// volume.
		return new File(getDataDir(device)).getUsableSpace();
	}

	/**
	 * Each file is closed once written, there is no other cache to flush from here.
	 */
	@Override
	public void flushCache(IDeviceInstance device) {
	}

	/**
	 * The data folder of the device is released: every file written on it is already
	 * closed. Unmounting the volume itself needs the native disk library of Windows,
	 * which this build has not.
	 */
	@Override
	public void eject(IDeviceInstance device) throws ExceptionCantEjectDevice {
		if (!dataDirExists(device)) {
			ExceptionCantEjectDevice e = new ExceptionCantEjectDevice();
			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSINFO001", LocaleMessageManager.getInstance().getMessage("$ui.EjectDeviceError")));
			throw e;
		}
		// Only the existence of the data folder is checked; nothing is unmounted.
		flushCache(device);
	}

	/**
	 * Formatting a volume needs the native disk library of Windows, which this build has not.
	 */
	@Override
	public void format(IDeviceInstance device, ProgressIndicator progress, String format) throws ExceptionCantFormatDevice {
		ExceptionCantFormatDevice e = new ExceptionCantFormatDevice();
		e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002", LocaleMessageManager.getInstance().getMessage("$err.FormatError"),
				LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
		throw e;
	}

	@Override
	public void addConfFile(IDeviceInstance device) {
	}

	@Override
	public boolean hasConfFile(IDeviceInstance device) {
		return false;
	}

	/**
	 * The only root of the device is its data folder.
	 */
	@Override
	public IFile[] getRoots(IDeviceInstance device) {
		if (!isReadyToSynchronize(device)) {
			return new IFile[0];
		}
		String dataDir = getDataDir(device);
		JavaFile root = new JavaFile(dataDir);
		// A volume name, when the disk has one, is shown instead of the folder path.
		String volumeName = DiskProperties.getVolumeName(dataDir);
		if (volumeName != null && volumeName.length() != 0) {
			root.setName(volumeName);
		} else {
			root.setName(dataDir);
		}
		String hiddenPaths = getTransportParameter(device, "HiddenPath");
		if (hiddenPaths != null && hiddenPaths.length() > 0) {
			// HiddenPath is a ";" list with '/' separators, e.g. "a/b;c" gives "a\b" and "c" on
			// Windows.
			String[] vectHiddenPaths = hiddenPaths.split(";");
			for (int i = 0; i < vectHiddenPaths.length; i++) {
				vectHiddenPaths[i] = vectHiddenPaths[i].replace("/", File.separator);
			}
			root.setHiddenPaths(vectHiddenPaths);
		}
		return new IFile[] { root };
	}

	/**
	 * Update the data folder detected for the device: the given folder, or the root
	 * where the device is found. A device with a chosen data folder keeps it.
	 * 
	 * @return true if the device has a data folder
	 */
	@Override
	public boolean updateDataDir(IDeviceInstance device, String home) {
		HashMap<String, String> params = device.getTransportParameters();
		// A device with a chosen folder is never moved; the result only says whether that folder
		// exists.
		if (!"true".equalsIgnoreCase(params.get(SyncUtils.AUTOID))) {
			return dataDirExists(device);
		}
		String root = home;
		if (root == null || root.length() == 0) {
			root = findRoot(device);
		}
		if (root == null) {
			return false;
		}
		// The root is stored without checking that it exists.
		params.put(SyncUtils.AUTODATADIRID, FileHelper.ensureLastFSEP(root));
		return true;
	}

	@Override
	public boolean changeDisk(IDeviceInstance device, int diskIndex) {
		// getRoots returns at most one root, so only index 0 is accepted, and only while the
		// device is ready.
		return diskIndex > -1 && diskIndex < getRoots(device).length;
	}

	/**
	 * Read the USB ids of the disk at the given root.
	 */
	private USBInfo getUSBInfo(String root) {
		return new USBInfo(DiskProperties.getVID(root), DiskProperties.getPID(root), null, null);
	}

	/**
	 * Check if the USB ids of a disk are among the given ones.
	 */
	private boolean matches(Vector<USBInfo> usbIdentifiers, USBInfo usbInfo) {
		// Ids that could not be read never match.
		if (usbIdentifiers == null || !usbInfo.isValid()) {
			return false;
		}
		for (USBInfo usbId : usbIdentifiers) {
			// Only the combined USB id is compared.
			if (usbId.getUSBid().equals(usbInfo.getUSBid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the root where the device is plugged, by its USB ids.
	 * 
	 * @return the root path, or null if the device is not found
	 */
	private String findRoot(IDeviceInstance device) {
		DeviceFormat deviceFormat = device.getDeviceFormat();
		if (deviceFormat == null) {
			return null;
		}
		Vector<USBInfo> usbIdentifiers = deviceFormat.getUSBInfo(getCurrentTransport());
		File[] roots = FileHelper.listRoots(getDriveTypeToSearch());
		if (usbIdentifiers != null && roots != null) {
			for (int i = 0; i < roots.length; i++) {
				if (matches(usbIdentifiers, getUSBInfo(roots[i].getAbsolutePath()))) {
					return roots[i].getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Create a device of the given format on the current transport.
	 */
	private DeviceInstance newDeviceInstance(DeviceFormat deviceFormat) {
		DeviceInstance deviceInstance = new DeviceInstance(AllRepositories.getInstance());
		deviceInstance.setId(deviceFormat.getId());
		deviceInstance.setTransportId(getCurrentTransport());
		return deviceInstance;
	}

	/**
	 * Create a device of the given format when its parameters name a fixed data
	 * folder that exists.
	 * 
	 * @return the device, or null
	 */
	private DeviceInstance findByDataDir(DeviceFormat deviceFormat) {
		DeviceInstance deviceInstance = newDeviceInstance(deviceFormat);
		// Only a new instance whose parameters turn detection off and name an existing folder is
		// returned.
		if (!"true".equalsIgnoreCase(deviceInstance.getTransportParameters().get(SyncUtils.AUTOID))
				&& dataDirExists(deviceInstance)) {
			return deviceInstance;
		}
		return null;
	}

	@Override
	public IDeviceInstance findMe() {
		String transport = getCurrentTransport();
		DeviceRepository deviceRepository = AllRepositories.getInstance().getDeviceRepository();
		File[] roots = FileHelper.listRoots(getDriveTypeToSearch());
		if (roots != null) {
			for (int i = 0; i < roots.length; i++) {
				String root = roots[i].getAbsolutePath();
				USBInfo usbInfo = getUSBInfo(root);
				// Roots without readable ids are skipped; fixed-folder devices are searched in the
				// second pass.
				if (!usbInfo.isValid()) {
					continue;
				}
				DeviceFormat deviceFormat = deviceRepository.getDeviceByVidPid(transport, usbInfo);
				// The format found by the ids must also list this transport.
				if (deviceFormat != null && deviceFormat.getTransports().contains(transport)) {
					DeviceInstance deviceInstance = newDeviceInstance(deviceFormat);
					deviceInstance.setHardwareId(usbInfo);
					// A match whose data folder can't be set is skipped, and the search goes on
					// with the next root.
					if (deviceInstance.updateTransportDataDir(root)) {
						return deviceInstance;
					}
				}
			}
		}

		// Devices known by a fixed data folder
		Iterator<String> it = deviceRepository.getKeyIterator();
		while (it.hasNext()) {
			DeviceFormat deviceFormat = deviceRepository.getDeviceByName(it.next());
			// Hidden formats are skipped. The first match in the repository's key order wins.
			if (deviceFormat != null && !deviceFormat.isHidden() && deviceFormat.getTransports().contains(transport)) {
				DeviceInstance deviceInstance = findByDataDir(deviceFormat);
				if (deviceInstance != null) {
					return deviceInstance;
				}
			}
		}
		return null;
	}

	@Override
	public IDeviceInstance findFirst(DeviceFormat deviceFormat) {
		if (deviceFormat == null || !deviceFormat.getTransports().contains(getCurrentTransport())) {
			return null;
		}
		Vector<USBInfo> usbIdentifiers = deviceFormat.getUSBInfo(getCurrentTransport());
		File[] roots = FileHelper.listRoots(getDriveTypeToSearch());
		if (usbIdentifiers != null && roots != null) {
			for (int i = 0; i < roots.length; i++) {
				String root = roots[i].getAbsolutePath();
				USBInfo usbInfo = getUSBInfo(root);
				if (matches(usbIdentifiers, usbInfo)) {
					DeviceInstance deviceInstance = newDeviceInstance(deviceFormat);
					deviceInstance.setHardwareId(usbInfo);
					if (deviceInstance.updateTransportDataDir(root)) {
						return deviceInstance;
					}
				}
			}
		}
		// This is the fallback when no ids are known or no root matches.
		return findByDataDir(deviceFormat);
	}

	@Override
	public boolean findMe(IDeviceInstance device, String mountOrLetter) {
		// mountOrLetter is not used; the root is found by the USB ids.
		String root = findRoot(device);
		if (root != null) {
			device.setHardwareId(getUSBInfo(root));
			device.setTransportId(getCurrentTransport());
			return device.updateTransportDataDir(root);
		}
		// No USB ids known for the device: look for its fixed data folder
		if (!"true".equalsIgnoreCase(device.getTransportParameters().get(SyncUtils.AUTOID))
				&& dataDirExists(device)) {
			device.setTransportId(getCurrentTransport());
			return true;
		}
		return false;
	}

	@Override
	public void applyTransportParameters(IDeviceInstance device, HashMap<String, String> parameters) {
		SyncUtils.applyTransportParameters(device, getCurrentTransport(), parameters);
	}
}
