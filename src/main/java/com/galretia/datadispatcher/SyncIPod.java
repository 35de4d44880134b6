/*
 * Synchronizes media with a connected iPod, iPhone or iPod touch by handing the device work to
 * IPodHelper. IPodHelper acts on the iPod it currently sees, not on the IDeviceInstance passed in.
 * Detection goes through findMe or findFirst, and both reject iPhone or iPod touch devices whose
 * OS version is above 3.1.3. transfer copies one track with progress reporting and interruption
 * checks. Playlist writing, formatting and configuration files are no-ops.
 */
package com.galretia.datadispatcher;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.VideoMediaReference;
import com.galretia.utils.IPodHelper;
import com.galretia.utils.IPodIPhone;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.HashMap;

public final class SyncIPod implements ISynchronizer{
	/** value of Ipod.family when iPhone or iTouch**/
	private static final String IPHONE_ITOUCH_FAMILY = "IPhone_ITouch";

	/** max supported iPhone or iTouch operating systems version**/
	private static final int[] MAX_IPHONE_ITOUCH_SUPPORTED = {3,1,3};

	/** max supported iPhone or iTouch operating systems version as string**/
	private static final String MAX_IPHONE_ITOUCH_SUPPORTED_STR = "3.1.3";

	/**
	 * Progress starts at 0 and ends at 100, with the indicator checked for interruption both
	 * before and after the copy. If IPodHelper fails, an ExceptionCantSyncFile is thrown and
	 * leaves the method, because only ExceptionInterrupt is caught; an interruption instead
	 * becomes a false return. In both cases the finally block records the exception in
	 * MessageStack and on the indicator.
	 */
	@Override
	public boolean transfer(IDeviceInstance iDeviceInstance,PlayListTrack playListTrack) throws ExceptionCantSyncFile {
		GalreTiaException exception = null;
		MediaReference generator = null;
		ProgressIndicator progressIndicator = playListTrack.getProgressIndicator();
		try{
			if(progressIndicator!=null){
				progressIndicator.progress(1048576,0,1);
				if(progressIndicator.isInterrupted())
					throw new ExceptionInterrupt();
			}
			generator = playListTrack.getMediaReference();
			boolean status = IPodHelper.addFile(generator.getPath(),
					generator.getArtist(),
					generator.getAlbum(),
					generator.getTitle(),
					generator.getGenre(),
					generator.getDuration()*1000l, // duration in ms
					generator.getTrackNum(),
					generator instanceof VideoMediaReference,
					generator.getImage()
			);
			if (!status){
				exception = SyncUtils.newCantSyncFileException(null, generator.getPath());
				// The exception is created inside SyncUtils, so its stack trace is refilled here
				// to point at this throw site.
				exception.fillInStackTrace();
				throw (ExceptionCantSyncFile)exception;
			}
			if(progressIndicator!=null){ // last interruption check before the final step
				if(progressIndicator.isInterrupted())
					throw new ExceptionInterrupt();				
				progressIndicator.progress(1048576,100,4);
			}
			return status;
		} catch (ExceptionInterrupt ei){
			exception = ei;
			// The localized interruption text is looked up and attached as MessageInfo before the
			// finally block publishes the exception.
			String messageId = LocaleMessageManager.getInstance().getMessage("$err.SyncInterrupt");
			ei.setMessageInfo(new MessageInfo(2,"ERR-DD-INT001","$err.UserInterrupt",messageId));
			ei.fillInStackTrace();
			return false;
		}finally{
			// Runs on success too, but exception is then null, so only failures reach MessageStack
			// and get the final progress call with state 12.
			if(exception!=null){
				MessageStack.getInstance().addException(exception);
				if(progressIndicator!=null){
					progressIndicator.addException(exception);
					progressIndicator.progress(1048576,100,12);
				}
			}
		}
		
	}

	public long getFreeSpace(IDeviceInstance iDeviceInstance) {
		return IPodHelper.getFreeSpace();
	}
	
	public long getTotalSpace(IDeviceInstance iDeviceInstance) {
		return IPodHelper.getTotalSpace();
	}

	public boolean removePlayList(IDeviceInstance iDeviceInstance, PlayList playList) {
		return false;
	}
	
	public boolean removePlayListFile(IDeviceInstance iDeviceInstance, String playListName){
		return false;
	}

	
	public boolean writePlayListFile(IDeviceInstance iDeviceInstance, PlayList playList){
		return false;
	}
	
	public void eject(IDeviceInstance iDeviceInstance) throws ExceptionCantEjectDevice {
		IPodHelper.eject();
	}

	
	public void addConfFile(IDeviceInstance iDeviceInstance) {
		
	}

	
	public void format(IDeviceInstance iDeviceInstance, ProgressIndicator progressIndicator, String partitionName) throws ExceptionCantFormatDevice {
		
	}

	
	public boolean isConfigured(IDeviceInstance iDeviceInstance) {
		return true;
	}

	
	public boolean isReadyToSynchronize(IDeviceInstance iDeviceInstance) {
		return IPodHelper.isCurrentIPodConnected();
	}

	
	public boolean hasConfFile(IDeviceInstance iDeviceInstance) {
		return false;
	}
	
	
	public boolean changeDisk(IDeviceInstance iDeviceInstance, int newDiskId) {
		return false;
	}

	
	/**
	 * Returns null, not an empty array, when no iPod is current, so callers must check for null.
	 * Otherwise the result is a single IPodFile root named after the device family.
	 */
	public IFile[] getRoots(IDeviceInstance iDeviceInstance) {
		IPodIPhone ipod = IPodHelper.getCurrentIPod();
		if (ipod != null){
			IPodFile[] rootFiles = new IPodFile[1];
			rootFiles[0] = new IPodFile(true);
			rootFiles[0].setName(ipod.family);
			return rootFiles;
		}
		return null;
	}
	
	/**
	 * Builds a DeviceInstance with id ANY, transport IPOD and the current USB hardware id. It is
	 * returned only if updateTransportDataDir(null) succeeds; otherwise the result is null.
	 */
	public IDeviceInstance findMe() {
		IPodIPhone ip = IPodHelper.getIpod();
		if (isValidIPhoneITouch(ip)){
			DeviceInstance di = new DeviceInstance(AllRepositories.getInstance());
			di.setId("ANY");
			di.setHardwareId(IPodHelper.getCurentIpodUSBInfo());
			di.setTransportId("IPOD");
			if(di.updateTransportDataDir(null))
				return di;
		}
		return null;
	}

	private boolean isValidIPhoneITouch(IPodIPhone ip) {
		// we consider that all Ipod are valid
		if (ip == null){
			return false;
		}else{
			if(ip.family != null && ip.family.contains(IPHONE_ITOUCH_FAMILY)){
				if(ip.osVersion != null){
					String[] s = ip.osVersion.split("[.]");
					if (s!=null && s.length>0){
						for (int i = 0 ; i<s.length && i<MAX_IPHONE_ITOUCH_SUPPORTED.length;i++){
							int value;
							try{
								value = Integer.valueOf(s[i]);
							}catch(NumberFormatException nfe){
								return true;
							}
							if (value>MAX_IPHONE_ITOUCH_SUPPORTED[i]){
								System.out.println("iPhone or ITouch rejected because OS is not supported (too recent): "+ip.osVersion+" > "+MAX_IPHONE_ITOUCH_SUPPORTED_STR);
								return false;
							}else if(value<MAX_IPHONE_ITOUCH_SUPPORTED[i]){
								return true;
							}
						}
					}
				}
			}
		}
		return true;
	}

	
	/**
	 * Detection is tried only when the requested format lists the IPOD transport; a null format
	 * yields null.
	 */
	public IDeviceInstance findFirst(DeviceFormat f) {
		if (f!= null && f.getTransports().contains("IPOD")){
			return findMe();
		}
		return null;
	}

	
	/**
	 * The instance and carrier are not consulted; the answer depends only on the device IPodHelper
	 * currently reports.
	 */
	public boolean findMe(IDeviceInstance instance, String carrier) {
		IPodIPhone ip = IPodHelper.getIpod();
		if (isValidIPhoneITouch(ip)){
			return true;
		}
		return false;
	}
	
	public boolean hasItemSynchronized(IDeviceInstance iDeviceInstance,MediaReference mediaReference) {
		return false;
	}

	public boolean fileExist(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		return false;
	}

	/**
	 * The track is found on the device by its artist, album and title rather than by file path.
	 */
	public boolean remove(IDeviceInstance iDeviceInstance, PlayListTrack playListTrack) {
		MediaReference mediaReference = playListTrack.getMediaReference();
		String artistName = mediaReference.getArtist();
		String albumName = mediaReference.getAlbum();
		String trackName = mediaReference.getTitle();
		return IPodHelper.deleteFile(artistName, albumName, trackName);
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
	
	public void applyTransportParameters(IDeviceInstance iDeviceInstance, HashMap<String, String> parameters) {
	}
}
