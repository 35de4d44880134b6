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

import java.util.HashMap;

/**
 * Contract for sending media and playlists to a device. Each method takes the target device as a
 * parameter instead of binding it in the implementation.
 */
public interface ISynchronizer {

    /**
     * Subfolder tokens are delimited by percent signs. A pattern such as "%ARTIST%/%ALBUM%"
     * combines two of them.
     */
    public static final String SUBFOLDERTOKENARTIST   = "%ARTIST%";
    public static final String SUBFOLDERTOKENALBUM    = "%ALBUM%";
    public static final String SUBFOLDERTOKENPODCASTNAME = "%PODCASTNAME%";

    /**
     * Date and time parts, plus %SYNCDATE% for the synchronization date as a whole.
     */
    public static final String SUBFOLDERTOKENGENRE    = "%GENRE%";
    public static final String SUBFOLDERTOKENYEAR     = "%YEAR%";
    public static final String SUBFOLDERTOKENMONTH    = "%MONTH%";
    public static final String SUBFOLDERTOKENDAY      = "%DAY%";
    public static final String SUBFOLDERTOKENHH       = "%HH%";
    public static final String SUBFOLDERTOKENMM       = "%MM%";    
    public static final String SUBFOLDERTOKENSS       = "%SS%";
    public static final String SUBFOLDERTOKENSYNCDATE = "%SYNCDATE%";

    /**
     * A literal folder name with no percent delimiters, unlike the tokens around it.
     */
    public static final String SUBFOLDERUNKNOWN       = "Unknown" ;
    
    /**
     * Placeholders for local user media folders. They use the same %...% form as the device
     * tokens.
     */
    public static final String SUBFOLDERLOCALMYMUSIC   = "%MYMUSIC%";
    public static final String SUBFOLDERLOCALMYVIDEOS  = "%MYVIDEOS%";
    public static final String SUBFOLDERLOCALMYPICTURES= "%MYPICTURES%";
    
    /**
     * Not prefixed SUBFOLDER, but written in the same %...% form, so anything scanning text for
     * such tokens also meets this one.
     */
    public static final String TOKENPODCASTCONDITION= "%ISPODCAST%";

    /**
     * Check if a file already exists on the device.
     * 
     * @param server the device that will synchronized the file
     * @param item the media item to check
     * @return true if the file already exists
     */
    public boolean fileExist(IDeviceInstance server, PlayListTrack item);

    /**
     * Transfer a file onto the given device target.
     * 
     * @param server the device that will synchronized the file
     * @param item the media item to synchronize
     * @return true if the transfer goes well, or throws an Exception otherwise
     * @throws ExceptionCantSyncFile if unable to transfer the file
     */
    public boolean transfer(IDeviceInstance server, PlayListTrack item)  throws ExceptionCantSyncFile ;
    
    /**
     * Counterpart of transfer(). There is no throws clause, so failure can only be reported by
     * returning false.
     */
    public boolean remove (IDeviceInstance server, PlayListTrack item);
    
    /**
     * Remove a playlist from the device
     * 
     * @param device the device to remove the play list from
     * @param playList the play list to remove
     * @return true if the playlist was removed
     */
    public boolean removePlayList(IDeviceInstance device,
                                  PlayList playList);

    /**
     * Write a playlist file on the device
     * 
     * @param device the device to synchronized with the play list
     * @param playList the play list to synchronized
     * @return true if the playlist file was written
     */
    public boolean writePlayListFile(IDeviceInstance device,
                                     PlayList playList);

    /**
     * Have a PlayList fileName removed from the device.
     * 
     * @param device the device we will remove the fileName from
     * @param fileName the file name to removed
     * @return true if the fileName was removed
     */
    public boolean removePlayListFile (IDeviceInstance device,
                                   String fileName);

    /**
     * Test if the device is correctly configured.
     * 
     * @param device to device to check
     * @return true if it is configured
     */
    public boolean isConfigured(IDeviceInstance device);

    /**
     * Test to see if the device is ready to be synchronized.
     * 
     * @param device to device to synchronized
     * @return true if it is ready
     */
    public boolean isReadyToSynchronize(IDeviceInstance device);
    
    /**
     * Test if an item has already been synchronized.
     * 
     * @param server the device to check for synchronization
     * @param item the item to test
     * @return true if the item has already been synchronized, false otherwise
     */
    public boolean hasItemSynchronized(IDeviceInstance server, MediaReference item);

    /**
     * Get the total disk space available for the given device
     * 
     * @param server the device to check for total disk space
     * @return the total disk space in bytes
     */
    public long getTotalSpace(IDeviceInstance server);
    
    /**
     * Get the total free disk space for the given device in bytes
     * 
     * @param server the device to check for free disk space
     * @return the free disk space in bytes
     */
    public long getFreeSpace(IDeviceInstance server);

    /**
     * Check if the device is currently ejectable
     * 
     * @param server the device to check
     * @return true if the device can be ejected
     */
    public default boolean isRemovableDisk(IDeviceInstance server) {
        // The default reports every device as not removable. Implementations must override this
        // for devices that can be ejected.
        return false;
    }

    /**
     * Get the system to flush all filesystem I/O caches.
     * 
     * @param server the device to flush
     */
    public void flushCache(IDeviceInstance server);
    
    /**
     * Unmount the given device.
     * 
     * @param server the device to unmount
     * @throws ExceptionCantEjectDevice raised if an error occured when ejecting a device
     */
    public void eject(IDeviceInstance server)  throws ExceptionCantEjectDevice;

    /**
     * Format the device using the given file system format.
     * 
     * @param dev the disk device oject to format 
     * @param pi a progress indicator to get notification on this same device
     * @param format the file system format on witch we want the volume to be formated
     * @throws ExceptionCantFormatDevice exception raised if an error occured when formating a device
     */
    public void format(IDeviceInstance dev, ProgressIndicator pi, String format)  throws ExceptionCantFormatDevice;

    /**
     * Add the configuration file on the device.
     * 
     * @param device the device to send the file to
     */
    public void addConfFile(IDeviceInstance device);

    /**
     * Check if this device has already got a configuration file
     * 
     * @param device the device to be checked for
     * @return true if this device has got at least one configuration file on it
     */
    public boolean hasConfFile(IDeviceInstance device);

    /**
     * Find out the list of all root folders of the device
     * 
     * @param device the device to look for the root folder
     * @return the list of folders, or null
     */
    public IFile[] getRoots(IDeviceInstance device);

    /**
     * Update the data directory of the device
     */
    public boolean updateDataDir(IDeviceInstance server, String home);

    /**
     * Change the current working disk for sending data. Data will be sent then on
     * this given disk number
     * 
     * @param diskIndex index of the disk
     * @return true if it went correctly
     */
    public boolean changeDisk (IDeviceInstance server, int diskIndex);
    
    /**
     * Ask for synchronization weather it has been correctly finished
     * 
     * @param server the device to be checked for
     * @param playlistName the name of the playlist to check
     * @return true  if it has been successfully performed
     */
    public boolean hasPlaylistSynchronized(IDeviceInstance server,String playlistName);
    
    /**
     * Ask the current synchronizer for the default file server located on this
     * computer.
     * 
     * @return the local file server for this synchronizer
     */
    public IDeviceInstance findMe();

    /**
     * Returns the first server of the given format.
     *   
     * @param deviceFormat the device format
     * @return the first matching device instance or null if none found
     */
    public IDeviceInstance findFirst(DeviceFormat deviceFormat);
    
    /**
     * Check if a given device instance is reacheable by the current synchronizer.
     * 
     * @param server the device instance to test
     * @return true if it is recheable, false otherwise
     */
    public boolean findMe(IDeviceInstance server, String mountOrLetter);
    
    /**
     * Apply transport parameters to a device.
     * 
     * @param device the device instance that needs transport parameter
     * @param parameter the transport parameters to apply
     */
    public void applyTransportParameters(IDeviceInstance device, HashMap<String,String> parameter);
}
