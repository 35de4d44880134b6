package com.galretia.interfaces;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.datadispatcher.IFile;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.persistentmodel.medias.MediaReference;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import org.w3c.dom.Element;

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

	/**
	 * Set the unique ID of the device and load the defaults of its device format.
	 * 
	 * @param id The unique ID of the device.
	 */
	public void setId(String id);

	/**
	 * @param mediaConfig The <code>DeviceMediaConfig</code> to associate with the device
	 */
	public void setMediaConfig(DeviceMediaConfig mediaConfig);

	/**
	 * @return The id of the transport used to synchronize the device
	 */
	public String getTransportId();

	/**
	 * Set the transport used to synchronize the device.
	 * 
	 * @param transportId The id of the transport
	 */
	public void setTransportId(String transportId);

	/**
	 * Load the device instance from its xml element.
	 * 
	 * @param element The device element
	 */
	public void load(Element element);

	/**
	 * Write the device instance as an xml element.
	 * 
	 * @param out The writer
	 * @throws IOException
	 */
	public void save(OutputStreamWriter out) throws IOException;

	/**
	 * Remove a playlist from the device.
	 * 
	 * @param playList
	 */
	public void removePlayList(PlayList playList);

	/**
	 * Is the transport of the device configured ?
	 * @return <code>boolean</code>
	 */
	public boolean isConfigured();

	/**
	 * Is the device known and not hidden ?
	 * @return <code>boolean</code>
	 */
	public boolean isVisible();

	/**
	 * Is the media synchronized on the device ?
	 * 
	 * @param mediaReference
	 * @return <code>boolean</code>
	 */
	public boolean hasItem(MediaReference mediaReference);

	/**
	 * @return The free space of the device
	 */
	public long getFreeSpace();

	/**
	 * @return The total space of the device
	 */
	public long getTotalSpace();

	/**
	 * @return The roots of the device file system
	 */
	public IFile[] getRoots();

	/**
	 * Flush the cached informations of the transport about the device.
	 */
	public void flushCache();

	/**
	 * Update the data dir of the transport.
	 * 
	 * @param transportDataDir
	 * @return <code>boolean</code>
	 */
	public boolean updateTransportDataDir(final String transportDataDir);

	/**
	 * @return The index of the disk used on the device
	 */
	public int getDiskIndex();

	/**
	 * Change the disk used on the device.
	 * 
	 * @param index
	 * @return true if the disk has changed
	 */
	public boolean setDiskIndex(final int index);

	/**
	 * Tell whether the transport has changed since the last call, and reset the flag.
	 * @return <code>boolean</code>
	 */
	public boolean transportJustChanged();
}
