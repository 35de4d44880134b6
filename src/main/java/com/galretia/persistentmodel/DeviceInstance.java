/*
 * Represents one configured device. Its id selects a device format from the device repository, and
 * setting the id loads that format's default media config, transport id and transport parameters.
 * load reads a Device XML element over those defaults, and save writes it back while dropping some
 * path-like parameter keys. Most operations, such as transfer, removal, space, roots and
 * playlists, look up the Transport for the current transport id and delegate to it, passing this
 * instance. Repositories are reached through the AllRepositories object given at construction.
 */
package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.complextype.InputParameter;
import com.galretia.datadispatcher.IFile;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceHardwareId;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DeviceInstance implements IDeviceInstance {
    /**
     * isLocalComputer matches any id that starts with this value.
     */
    public static final String LOCAL_COMPUTER_DEVICE_ID = "dd_local_comp";
    private static final String IDATTRIBUTE = "id";

    // Transport attributes & elements literals
    private static final String TRANSPORT = "Transport";
    private static final String PARAMETER = "Parameter";
    private static final String VALUEATTRIBUTE = "value";
    private String id;
    private String transportId;
    /**
     * Set by setTransportId when the id actually changes, and cleared when transportJustChanged
     * reads it.
     */
    private boolean transportChanged;
    private HashMap<String, String> transportParametersValue;
    private DeviceMediaConfig mediaConfig;
    private AllRepositories allRepositories;
    /**
     * May stay null. The copy constructor clones it only when it is set.
     */
    private IDeviceHardwareId hardwareId;
    public static final String DEVICE = "Device";

    public DeviceInstance(AllRepositories allRepositories) {
        this.transportParametersValue = new HashMap<String, String>();
        this.mediaConfig = new DeviceMediaConfig();
        this.allRepositories = allRepositories;
        hardwareId = null;
    }

    /**
     * The copy gets its own parameter map and its own media config. transportChanged is not
     * copied, so it starts as false.
     */
    public DeviceInstance(DeviceInstance other) {
        this.allRepositories = other.allRepositories;
        this.id = other.id;
        this.transportId = other.transportId;
        // HashMap.clone gives a separate map, so adding or replacing parameters in one instance
        // does not affect the other.
        this.transportParametersValue = (HashMap) other.transportParametersValue.clone();
        this.mediaConfig = new DeviceMediaConfig(other.mediaConfig);
        if (other.hardwareId != null) {
            hardwareId = other.hardwareId.clone();
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String str) {
        this.id = str;
        // Defaults run on every call. Media config and transport id are replaced, but parameters
        // are only added or overwritten, so keys left from an earlier device remain.
        loadDeviceDefaults();
    }

    private void loadDeviceDefaults() {
        DeviceFormat dvd = getDeviceFormat();

        // Unknown device: the id is cleared and no defaults are loaded
        if (dvd == null) {
            id = null;
            return;
        }

        // The media config and transport id come from the device format.
        mediaConfig = dvd.getDefaultMediaConfig();
        transportId = dvd.getDefaultTransportID();
        if (transportId != null) {
            Transport tr = allRepositories.getTransportRepository().getTransport(transportId);
            if (tr != null) {
                Iterator parameters = tr.getParameters();
                while (parameters.hasNext()) {
                    IInputParameter abstractParameter = (IInputParameter) parameters.next();
                    // Special case for "browsedir" parameters of the DLNA transport only. The
                    // parsed default value is used as a key into the parameter's own map, and a
                    // path found there gets "DLNA" appended before FileHelper.ensureLastFSEP. For
                    // example, "/media/" becomes "/media/DLNA".
                    if (abstractParameter.getUIType() != null && abstractParameter.getUIType().equalsIgnoreCase("browsedir") && tr.getId().equalsIgnoreCase("DLNA")) {
                        InputParameter parameter = (InputParameter) (abstractParameter);
                        HashMap effectiveParameter = parameter.initHashMap();
                        String dlnaPath = (String) effectiveParameter.get(parameter.parseValue(parameter.getDefaultValue()));
                        if (dlnaPath != null) {
                            transportParametersValue.put(parameter.getId(), FileHelper.ensureLastFSEP(dlnaPath + "DLNA"));
                        } else {
                            transportParametersValue.put(parameter.getId(), abstractParameter.getDefaultValue());
                        }
                    } else {
                        transportParametersValue.put(abstractParameter.getId(), abstractParameter.getDefaultValue());
                    }
                }
            }
        }

        // Format-level parameters override the transport defaults. Without them, only the defaults
        // above apply.
        HashMap<String, String> map = dvd.getTransportParameters();

        if (map == null) {
            return;
        }

        mergeTransportParameters(map);

    }

    private void mergeTransportParameters(HashMap<String, String> transportParameters) {
        // DeviceFormat stores the parameters under "<transport>.<param>"
        String prefix = transportId + ".";
        // Each fixed key is taken from "<transportId>.<key>" or given a default. With transportId
        // "DLNA", key "7" comes from "DLNA.7" or else "0". A null transportId gives the prefix
        // "null.".
        if (transportParameters.get(prefix + "1") == null) {
            transportParametersValue.put("1", "true");
        } else {
            transportParametersValue.put("1", transportParameters.get(prefix + "1"));
        }

        if (transportParameters.get(prefix + "3") == null) {
            transportParametersValue.put("3", "");
        } else {
            transportParametersValue.put("3", transportParameters.get(prefix + "3"));
        }

        if (transportParameters.get(prefix + "6") == null) {
            transportParametersValue.put("6", "");
        } else {
            transportParametersValue.put("6", transportParameters.get(prefix + "6"));
        }

        // Key "7" holds the disk index that getDiskIndex and setDiskIndex use.
        if (transportParameters.get(prefix + "7") == null) {
            transportParametersValue.put("7", "0");
        } else {
            transportParametersValue.put("7", transportParameters.get(prefix + "7"));
        }

        // Every transport in the repository gets the full format map, not only the current one.
        Transport tr;
        Iterator iter = allRepositories.getTransportRepository().getTransports();
        while (iter.hasNext()) {
            tr = (Transport) iter.next();
            tr.applyTransportParameters(this, transportParameters);
        }
    }

    @Override
    public DeviceMediaConfig getMediaConfig() {
        return this.mediaConfig;
    }

    @Override
    public void setMediaConfig(DeviceMediaConfig conf) {
        this.mediaConfig = conf;
    }

    @Override
    public String getTransportId() {
        return this.transportId;
    }

    @Override
    public void setTransportId(String id) {
        // The id must be non-null. Setting the same id again does not flag a change.
        if (!id.equals(this.transportId)) {
            transportChanged = true;
        }
        this.transportId = id;
    }

    @Override
    public void setTransportParameters(HashMap<String, String> map) {
        // The map is kept by reference, so the caller's later changes to it show up here.
        this.transportParametersValue = map;
    }

    @Override
    public HashMap<String, String> getTransportParameters() {
        return this.transportParametersValue;
    }

    @Override
    public void load(Element pE) {
        // The id is lowercased before lookup. setId loads the format defaults, and the XML values
        // below then override them.
        setId(pE.getAttribute(IDATTRIBUTE).toLowerCase());

        // An unknown device format cleared the id, so nothing else is read.
        if (this.id == null) {
            return;
        }

        // getElementsByTagName searches all descendants, not only direct children.
        NodeList pTransportLst = pE.getElementsByTagName(TRANSPORT);


        // With more than one Transport element, the method returns before reading transports and
        // media config, so the format defaults stay.
        if (pTransportLst.getLength() > 1) {
            return;
        } else if (pTransportLst.getLength() == 1) {
            Element pTransport = (Element) pTransportLst.item(0);
            // Assigned directly rather than through setTransportId, so loading never sets
            // transportChanged.
            transportId = pTransport.getAttribute(IDATTRIBUTE);
            NodeList pParameterLst = pTransport.getElementsByTagName(PARAMETER);
            for (int i = 0; i < pParameterLst.getLength(); i++) {
                Element pParameterElem = (Element) pParameterLst.item(i);
                String strParameterKey = pParameterElem.getAttribute(IDATTRIBUTE);
                // "vidpid" parameters are never loaded from XML.
                if (!strParameterKey.equals("vidpid")) {
                    String strParameterValue = pParameterElem.getAttribute(VALUEATTRIBUTE);
                    this.transportParametersValue.put(strParameterKey, strParameterValue);
                }

            }
        }

        // The media config is read whether or not a Transport element exists.
        mediaConfig.load(pE);

        return;
    }

    @Override
    public void save(OutputStreamWriter pOut) throws IOException {
        pOut.write("<" + DEVICE + " id=\"" + XMLHelper.xmlEncode(this.id) + "\">\n");
        if (this.transportId != null) {
            pOut.write("<" + TRANSPORT + " id=\"" + XMLHelper.xmlEncode(this.transportId) + "\"");
            // An empty parameter map writes a self-closing Transport tag, with no newline after
            // it.
            if (this.transportParametersValue.size() > 0) {
                pOut.write(">\n");
                for (String key : this.transportParametersValue.keySet()) {
                    // Path-like parameters are stored only for the current transport's audio/video/image paths
                    if (!((!key.endsWith(".AudioPath") && !key.endsWith(".VideoPath") && !key.endsWith(".ImagePath") && !key.endsWith(".PlaylistPath") && !key.endsWith(".HiddenPath") && !key.endsWith(".PlaylistFormat") && !key.endsWith(".FirmwareUpgrader") && !key.endsWith(".vidpid"))
                            || (key.startsWith(this.transportId) && (key.endsWith(".AudioPath") || key.endsWith(".VideoPath") || key.endsWith(".ImagePath")))))
                        continue;

                    // Only keys that pass the filter reach this point. With transportId "DLNA",
                    // "1" and "DLNA.AudioPath" are written, while "USB.AudioPath",
                    // "DLNA.PlaylistPath" and any key ending in ".vidpid" are skipped.
                    String value = this.transportParametersValue.get(key);
                    pOut.write("<" + PARAMETER + " id=\"" + XMLHelper.xmlEncode(key) + "\" " + VALUEATTRIBUTE + "=\"" + XMLHelper.xmlEncode(value) + "\"/>\n");
                }
                pOut.write("</" + TRANSPORT + ">\n");
            } else {
                pOut.write("/>");
            }
        }
        // The media config is written even when there is no transport.
        mediaConfig.save(pOut);
        pOut.write("</" + DEVICE + ">\n");
    }

    @Override
    public DeviceFormat getDeviceFormat() {
        // Looked up on every call and not cached. It is null when no format has this id.
        DeviceFormat df = allRepositories.getDeviceRepository().getDeviceById(id);
        return df;
    }

    @Override
    public boolean fileExist(PlayListTrack pTrack) {
        // Like the other delegating methods, this resolves the Transport from the current
        // transportId on every call, so a transport change takes effect at once.
        return allRepositories.getTransportRepository().getTransport(getTransportId()).fileExist(this, pTrack);
    }

    @Override
    public void transfer(PlayListTrack pTrack) throws ExceptionCantSyncFile {
        allRepositories.getTransportRepository().getTransport(getTransportId()).transfer(this, pTrack);
    }

    @Override
    public void remove(PlayListTrack pTrack) {
        allRepositories.getTransportRepository().getTransport(getTransportId()).remove(this, pTrack);
    }

    @Override
    public void removePlayList(PlayList pl) {
        allRepositories.getTransportRepository().getTransport(getTransportId()).removePlayList(this, pl);
    }

    @Override
    public void writePlayListFile(PlayList pl) {
        allRepositories.getTransportRepository().getTransport(getTransportId()).writePlayListFile(this, pl);
    }

    @Override
    public void removePlayListFile(String playlistName) {
        allRepositories.getTransportRepository().getTransport(getTransportId()).removePlayListFile(this, playlistName);
    }

    @Override
    public boolean isConfigured() {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).isConfigured(this);
    }

    public boolean isReadyToSynchronize() {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).isReadyToSynchronize(this);
    }

    @Override
    public boolean isVisible() {
        DeviceFormat v = getDeviceFormat();
        // A device is visible only when its format exists and is not hidden.
        if ((v == null) || (v.isHidden())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasItem(MediaReference pRefItem) {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).hasItemSynchronized(this, pRefItem);
    }

    @Override
    public long getFreeSpace() {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).getFreeSpace(this);
    }

    @Override
    public long getTotalSpace() {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).getTotalSpace(this);
    }

    @Override
    public IFile[] getRoots() {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).getRoots(this);
    }

    @Override
    public void flushCache() {
        allRepositories.getTransportRepository().getTransport(getTransportId()).flushCache(this);
    }

    @Override
    @Deprecated
    public MediaFileContainer getFileContainer() {
        DeviceFormat description = getDeviceFormat();
        if (description != null) {
            MediaFileContainer container = description.getFileContainer(getMediaConfig());
            return container;
        } else {
            return null;
        }
    }

    // flexible name for files transferred to device/transport/output
    @Override
    public String getFileNameOnDevice(MediaReference item) {
        // A preserved file name is returned as is. Otherwise the extension is taken from the last
        // dot: for "song.mp3" with title "Intro", FileHelper.genFileNameFromURL gets "song.mp3"
        // and "Intro.mp3". A name with no dot adds no extension.
        String originalName = FileHelper.getFileNameFromPath(item.getPath());
        String ext = "";
        String finalName = originalName;
        if (!item.isPreserveFileName()) {
            if (originalName.lastIndexOf('.') > -1)
                ext = originalName.substring(originalName.lastIndexOf('.'));
            finalName = FileHelper.genFileNameFromURL(originalName, item.getTitle() + ext);
        }
        return finalName;
    }

    @Override
    public void setHardwareId(IDeviceHardwareId pHardwareId) {
        hardwareId = pHardwareId;
    }

    @Override
    public IDeviceHardwareId getHardwareId() {
        return this.hardwareId;
    }

    @Override
    public boolean updateTransportDataDir(final String transportDataDir) {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).updateDataDir(this, transportDataDir);
    }

    @Override
    public int getDiskIndex() {
        // A missing or empty key "7" gives disk 0. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        String diskIdxValue = transportParametersValue.get("7");
        if (diskIdxValue != null && diskIdxValue.length() != 0) {
            return Integer.valueOf(diskIdxValue);
        }
        return 0;
    }

    @Override
    public boolean setDiskIndex(final int index) {
        // The index is stored only when the transport exists and changeDisk accepts it. The result
        // tells whether it was stored.
        Transport pTransport = allRepositories.getTransportRepository().getTransport(getTransportId());
        boolean changed = false;
        if (pTransport != null) {
            if (pTransport.changeDisk(this, index)) {
                transportParametersValue.put("7", String.valueOf(index));
                changed = true;
            }
        }
        return changed;
    }

    public boolean hasPlaylistOnDevice(final String sPlaylistId) {
        return allRepositories.getTransportRepository().getTransport(getTransportId()).hasPlaylistSynchronized(this, sPlaylistId);
    }

    @Override
    public boolean transportJustChanged() {
        // Read-and-clear: the next call returns false until setTransportId changes the id again.
        boolean st = transportChanged;
        transportChanged = false;
        return st;
    }

    public boolean isLocalComputer() {
        return id.startsWith(LOCAL_COMPUTER_DEVICE_ID);
    }

    @Override
    public String getLocalizedName() {
        return getDeviceFormat().getLocalizedName();
    }

    @Override
    public String getLocalizedBaseName() {
        return getDeviceFormat().getLocalizedBaseName();
    }
}
