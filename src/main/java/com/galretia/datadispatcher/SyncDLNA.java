package com.galretia.datadispatcher;

import com.galretia.basetype.PlayList;
import com.galretia.dlna.DLNAUtils;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;

import java.util.HashMap;

/**
 * SyncDLNA synchronizes files into the output directory served by the DLNA server
 */
public final class SyncDLNA extends SyncFileSystem{

	/**
	 * Carrier verification: this implementation must always answer "DLNA"
	 */
	@Override
	protected String getCurrentTransport(){
		return "DLNA";
	}
	
	@Override
	public void addConfFile(IDeviceInstance iDeviceInstance) {}

	@Override
	public boolean changeDisk(IDeviceInstance iDeviceInstance, int driveType) {
		return false;
	}

	@Override
	public void eject(IDeviceInstance iDeviceInstance)
			throws ExceptionCantEjectDevice {}

	@Override
	public void format(IDeviceInstance iDeviceInstance,
			ProgressIndicator progressIndicator, String partitionName)
			throws ExceptionCantFormatDevice {}

	@Override
	public long getFreeSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	@Override
	public IFile[] getRoots(IDeviceInstance iDeviceInstance) {
		// isReadyToSynchronize has side effects: it pushes parameters into DLNAUtils and may start
		// the server. The result is either one root for the output directory or an empty array.
		if(isReadyToSynchronize(iDeviceInstance)){
			String dir = getDataDir(iDeviceInstance);
			JavaFile javaFile = new JavaFile(dir);
			javaFile.setName(dir);
			return new IFile[]{javaFile};
		}
	
		return new IFile[0];
	}

	@Override
	public long getTotalSpace(IDeviceInstance iDeviceInstance) {
		return 0;
	}

	@Override
	public boolean hasConfFile(IDeviceInstance iDeviceInstance) {
		return false;
	}

	@Override
	public boolean isConfigured(IDeviceInstance iDeviceInstance) {
		return true;
	}

	/**
	 * Each call copies server name, interface and output path into DLNAUtils. The transport counts
	 * as configured only when the interface value is non-empty. The server is started only when
	 * "2.DLNAAutoStart" equals "true", ignoring case.
	 */
	@Override
	public boolean isReadyToSynchronize(IDeviceInstance iDeviceInstance){
		// DLNA SERVER PARAMETERS
		HashMap<String, String> map = iDeviceInstance.getTransportParameters();
		String networkInterface = map.get("1.ChoiceNetworkInterface");
		String DLNAAutoStart = map.get("2.DLNAAutoStart");
		String serverName = map.get("4.ServerName");
		String outputPath = map.get("3.OutputPath");
		
		DLNAUtils.setServerName(serverName);
		DLNAUtils.setNetworkInterface(networkInterface);
		DLNAUtils.setOutputPath(outputPath);
			
		// IF NETWORKINTERFACE CHOOSE IS NOT NULL
		// AND DLNA TRANSPORT IS STARTED IN DLNA PARAMETER
		if (networkInterface != null && networkInterface.length() != 0)
			DLNAUtils.setIsConfigured(true);
		else
			DLNAUtils.setIsConfigured(false);
		
		if (DLNAUtils.isConfigured()){
			if(DLNAAutoStart != null && DLNAAutoStart.equalsIgnoreCase("true"))
			{
				if (!DLNAUtils.isRunning()){ 
					// Until a client is connected, detection is triggered only while the
					// first-detection flag is set.
					if (!DLNAUtils.isConnected()) { 
						// only the first detection is triggered from here
						if(DLNAUtils.getIsFirstDetection()){
							DLNAUtils.detectionClientDLNA();
						}
					}else {
						if (!DLNAUtils.isRunning() && DLNAUtils.getIsFirstDetection()) {
							
								// The flag is cleared before starting so later calls do not take
								// this branch again.
								DLNAUtils.setIsFirstDetection(false);
								
								DLNAUtils.startServer();
						}
					}
				}
			}
	
		}
		
		// Returns the server state even when not configured, so a server started earlier still
		// reports ready.
		return DLNAUtils.isRunning();
	
	}

	
	/**
	 * Remove the file of a media reference and notify the DLNA server
	 * @param media associated to file to remove
	 * @return true only if file is removed.  
	 */
	@Override
	protected boolean fileDelete(IDeviceInstance deviceInstance ,MediaReference media){
		// The DLNA server is told of the removal only when the file was deleted.
		boolean result = super.fileDelete(deviceInstance,media);
		if(result){
			DLNAUtils.setMediaReferenceRemoved(media);
		}
		
		return result;
	}
	
	@Override
	public boolean removePlayList(IDeviceInstance iDeviceInstance,
			PlayList playList) {
		return false;
	}

	@Override
	public boolean removePlayListFile(
			IDeviceInstance iDeviceInstance, String fileName) {
		return false;
	}

	@Override
	public void flushCache(IDeviceInstance deviceInstance) {
	}

	@Override
	public boolean updateDataDir(IDeviceInstance deviceInstance, String dir) {
		// Nothing to store; the data dir is always read back from the "3.OutputPath" parameter.
		return true;
	}
	
	@Override
	public boolean writePlayListFile(IDeviceInstance iDeviceInstance,
			PlayList playList) {
		return false;
	}

	/**
	 * For this transport the datadir is stored in transport parameters
	 */
	@Override
	public String getDataDir(IDeviceInstance iDeviceInstance){
		HashMap<String, String> parameters = iDeviceInstance.getTransportParameters();
		// Same key that isReadyToSynchronize passes to DLNAUtils.setOutputPath, so the served
		// directory and the data dir match.
		String dataDir =  parameters.get("3.OutputPath");
		return FileHelper.ensureLastFSEP(dataDir);
	}

	@Override
	public boolean hasPlaylistSynchronized(IDeviceInstance iDeviceInstance ,String playListName) {
		return false;
	}
	
	
	/**
	 * Apply transport parameters to a DeviceInstance for this transport.
	 */
	@Override	
	public void applyTransportParameters(IDeviceInstance iDeviceInstance,
			HashMap<String, String> parameters) {
		SyncUtils.applyTransportParameters(iDeviceInstance, getCurrentTransport(), parameters);
	}
}
