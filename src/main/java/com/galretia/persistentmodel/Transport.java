/*
 * Holds one transport's description, read from an XML element: id, name, help text, class name and
 * its input parameters. It forwards every device and playlist operation to the ISynchronizer given
 * at construction. The descriptive fields and the delegation are independent: the getters return
 * null until load runs, while the delegating calls work without it. The parameters are kept in a
 * TreeMap keyed by parameter id, so callers see them in id order.
 */
package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.complextype.InputParameter;
import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.ISynchronizer;
import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IInputParameter;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class delegates the transport operations to an
 * {@link ISynchronizer} plugin.
 * 
 */

final public class Transport {

    /**
     * This is the xml tag of a transport
     */
    public static final String TRANSPORT = "Transport";

    /**
     * 
     * xml static tag and attribute
     */

    private static final String IDATTRIBUTE = "id";
    private static final String NAMEATTRIBUTE = "name";
    private static final String HELPATTRIBUTE = "help";
    private static final String CLASSATTRIBUTE = "class";
    private static final String PARAMETER = "Parameter";

    /**
     * Transport identifier names published for other code; nothing in this class reads them.
     */
    public static final String FILESYS = "FILESYS";
    public static final String FILESYS_FIXEDDRIVE = "FILESYS_FIXEDDRIVE";
    public static final String MTP = "MTP";
    public static final String WPD = "WPD";
    public static final String WINCE = "WINCE";
    public static final String DLNA = "DLNA";
    public static final String KAPSYS = "KAPSYS";
    public static final String LOCALFILESYS = "LOCALFILESYS";
    public static final String IPOD = "IPOD";
    public static final String BLUETOOTH = "BLUETOOTH";

    /**
     * 
     * Private attributes
     */
    private String sId;
    private String sName;
    private String sHelp;
    private String sClassName;

    /**
     * Sorted by parameter id. A later Parameter with an id already present replaces the earlier
     * one.
     */
    private TreeMap<String, IInputParameter> parameters = new TreeMap<String, IInputParameter>();

    /**
     * Every operation below forwards to this synchronizer, and its results and exceptions pass
     * through unchanged.
     */
    private ISynchronizer plugin;

    /**
     * 
     * @param plugin is the synchronizer the operations are delegated to
     */
    Transport(ISynchronizer plugin) {

        // Package-private, so only code in this package creates transports. The plugin must be
        // non-null before any delegating method is called.
        this.plugin = plugin;
    }

    /**
     * Transport.Load from xml
     */
    public void load(Element Transport) {
        // A missing attribute comes back as an empty string, not null.
        this.sId = Transport.getAttribute(IDATTRIBUTE);
        this.sName = Transport.getAttribute(NAMEATTRIBUTE);
        this.sHelp = Transport.getAttribute(HELPATTRIBUTE);
        this.sClassName = Transport.getAttribute(CLASSATTRIBUTE);
        // Matches Parameter elements at any depth, not only direct children. The map is not
        // cleared first, so a second load merges its parameters into the ones already there.
        NodeList itl = Transport.getElementsByTagName(PARAMETER);
        for (int i = 0; i < itl.getLength(); i++) {
            Element parameter = (Element) itl.item(i);
            InputParameter ipm = new InputParameter();
            ipm.load(parameter);
            parameters.put(ipm.getId(), ipm);
        }
    }

    /**
     * Retrieve method
     */
    public String getId() {
        return sId;
    }

    public String getClassName() {
        return sClassName;
    }

    public String getHelp() {
        return sHelp;
    }

    public String getName() {
        return sName;
    }

  
    /**
     * Always returns true; no field is checked.
     */
    public boolean isValid(){
        return true;
    }

    /**
     * @return the parameters
     */
    public Iterator<IInputParameter> getParameters() {
        // Iterator over the map's values, in ascending parameter id order.
        return parameters.values().iterator();
    }

    public boolean fileExist(IDeviceInstance device, PlayListTrack pltrack) {
        return plugin.fileExist(device, pltrack);
    }

    /**
     * ExceptionCantSyncFile raised by the plugin reaches the caller as is.
     */
    public void transfer(IDeviceInstance device, PlayListTrack pltrack) throws ExceptionCantSyncFile {
        plugin.transfer(device, pltrack);
    }

    public void remove(IDeviceInstance device, PlayListTrack pltrack) {
        plugin.remove(device, pltrack);
    }

    public void removePlayList(IDeviceInstance device, PlayList playlist) {
        plugin.removePlayList(device, playlist);
    }

    public void writePlayListFile(IDeviceInstance device, PlayList playlist) {
        plugin.writePlayListFile(device, playlist);
    }

    public void removePlayListFile(IDeviceInstance device, String fileName) {
        plugin.removePlayListFile(device, fileName);
    }

    public boolean isConfigured(IDeviceInstance instance) {
        return plugin.isConfigured(instance);
    }

    public boolean isReadyToSynchronize(IDeviceInstance instance) {
        return plugin.isReadyToSynchronize(instance);
    }

    public boolean updateDataDir(IDeviceInstance instance, String svalue) {
        return plugin.updateDataDir(instance, svalue);
    }

    public boolean hasItemSynchronized(IDeviceInstance instance, MediaReference mr) {
        return plugin.hasItemSynchronized(instance, mr);
    }

    public long getFreeSpace(IDeviceInstance instance) {
        return plugin.getFreeSpace(instance);
    }

    public long getTotalSpace(IDeviceInstance instance) {
        return plugin.getTotalSpace(instance);
    }

    public IFile[] getRoots(IDeviceInstance instance) {
        return plugin.getRoots(instance);
    }

    public void flushCache(IDeviceInstance instance) {
        plugin.flushCache(instance);
    }

    /**
     * The plugin's ExceptionCantEjectDevice propagates unchanged; format below behaves the same
     * way with ExceptionCantFormatDevice.
     */
    public void eject(IDeviceInstance instance) throws ExceptionCantEjectDevice {
        plugin.eject(instance);
    }

    public void format(IDeviceInstance instance, ProgressIndicator pi, String sLabel) throws ExceptionCantFormatDevice {
        plugin.format(instance, pi, sLabel);
    }

    public void addConfFile(IDeviceInstance instance) {
        plugin.addConfFile(instance);
    }

    public boolean hasConfFile(IDeviceInstance instance) {
        return plugin.hasConfFile(instance);
    }

    /**
     * Takes the concrete DeviceInstance, unlike the other methods, which take IDeviceInstance.
     */
    public boolean changeDisk(DeviceInstance instance, int percent) {
        return plugin.changeDisk(instance, percent);
    }

    public boolean hasPlaylistSynchronized(IDeviceInstance instance, String playlistName) {
        return plugin.hasPlaylistSynchronized(instance, playlistName);
    }

    /**
     * The no-argument form returns the plugin's device. The overload that takes a device and a
     * friendly name returns a boolean instead.
     */
    public IDeviceInstance findMe() {
        return plugin.findMe();
    }

    public IDeviceInstance findFirst(DeviceFormat formats) {
        return plugin.findFirst(formats);
    }

    public boolean findMe(IDeviceInstance device, String friendname) {
        return plugin.findMe(device, friendname);
    }

    /**
     * Passes the name-to-value map straight to the plugin for this device.
     */
    public void applyTransportParameters(IDeviceInstance instance, HashMap<String, String> hsParameter) {
        plugin.applyTransportParameters(instance, hsParameter);
    }
}
