package com.galretia.interfaces;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.HashMap;

/**
 * A device instance represents a unique device instance to be synchronized.
 * It helds a Device implementation instance, a hardwareId provided by the implementation and a unique id.
 * 
 * 
 * From the engine, the device implementation is transparent. It only uses the IDeviceInstance to be able
 * to communicate with devices. It also offers the possibility to transfer files (individual tracks, cover art)
 * to implementation instance: it is the implementation (a libUsb implementation for example) that will use
 * the hardwareId and possibly other parameters to locate the corresponding device on the computer (syscall)...
 * 
 * Each instance represents a logical device rather than a physical device. That means that two connections of
 * the same device to the computer will result only in one instance. If multiple devices are needed, they must
 * be published as multiple devices.
 */
public interface IDeviceInstance {

	/**
	 * Each device (platform device) has a unique ID. This field permits to identify the uniqueness of the device in
	 * the database.
	 * 
	 * @return The unique ID of the device.
	 */
	public String getId();
	
	/**
	 * @return The <code>DeviceMediaConfig</code> associate with a device
	 */
	public DeviceMediaConfig getMediaConfig();

	
	/**
	 * @return The <code>DeviceFormat</code> associate with a device
	 */
	public DeviceFormat getDeviceFormat();

	
	/**
	 * @return The <code>MediaFileContainer</code> associate with a device.
	 * @deprecated
	 */
	@Deprecated
	public MediaFileContainer getFileContainer();

	/**
	 * For a given given mediaReference, return the filename (and relatif path due to options)
	 * used for synchronization. Called during the playlists creation. 
	 * @param mediaReference <code>MediaReference</code> Reference of file
	 * @return path path +filename
	 */
	public String getFileNameOnDevice(MediaReference mediaReference);

	/**
	 * Set parameters for this device. Mostly, this will be used to transfer mount point on linux machine or
	 * windows letter. This would be responsible to take what it can.<br>
	 * Note: if it was possible to change it on the fly without re-instantiating the instance (from the engine), you
	 * don't have to stop the device instance. If it was not possible, you must stop the device instance.<br>
	 * Just ignore it if not supported.
	 * 
	 * @param transportParameters HashMap
	 */
	public void setTransportParameters(final HashMap<String, String> transportParameters);

	
	/**
	 * Retrieve parameters from this device
	 * @return transportParameters HashMap
	 */
	public HashMap<String, String> getTransportParameters();

	/**
	 * Associate an {@link IDeviceHardwareId} with the device instance.
	 * This is used to find if any device instance exists with the specified identifer.
	 * 
	 * @param hwid IDeviceHardwareId
	 */
	public void setHardwareId(final IDeviceHardwareId hwid);

	/**
	 * Return the associated hardware id. See method above.
	 * 
	 * @return IDeviceHardwareId
	 */
	public IDeviceHardwareId getHardwareId();
	
	/**
	 * Are we ready to be sync ?
	 * @return <code>boolean</code>
	 */
	public boolean isReadyToSynchronize();
	
	/**
	 * Is the file exists ?
	 * @param trackProperties
	 * @return <code>boolean</code>
	 */
	public boolean fileExist(PlayListTrack trackProperties);	

	/**
	 * Send Action
	 * @param trackProperties
	 */
	public void transfer(PlayListTrack trackProperties) throws ExceptionCantSyncFile;
	
	/**
	 * Same as transfer, it can also inform the other side of the connection if needed
	 * 
	 * @param trackProperties
	 */
	public void remove(PlayListTrack trackProperties);
	
	/**
	 * Used to write a playlist in a file. So that it can be used after the
	 * synchronization. Also called when a playlist is deleted
	 * 
	 * @param playList
	 */
	public void writePlayListFile(final PlayList playList);
	

	/**
	 * Remove a playlist file. Used when a playlist is deleted. 
	 * 
	 * @param playListFile
	 */
	public void removePlayListFile(final String playListFile);	
	
	/**
	 * Returns the device name localized.
	 * @return device name localized and formatted
	 */
	public String getLocalizedName();

	/**
	 * Returns the device name localized.
	 * @return device name localized in one word
	 */
	public String getLocalizedBaseName();
}
