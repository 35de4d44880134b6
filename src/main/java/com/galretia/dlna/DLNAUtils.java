/*
 * Holds, in static fields, the DLNA media server settings and one IMediaGate instance, which it
 * creates by reflection from the class named in MEDIAGATECLASS. startServer creates the gate,
 * initialises it with the audio-video and photo libraries and starts it. stopServer, flush,
 * detectionClientDLNA and setMediaReferenceRemoved act on that same instance. Once a reflective
 * load fails, serverClassFound stays false and the start, stop and detection methods return at
 * once. The class also finds where a media file sits among the output folders set in a device's
 * transport parameters.
 */
package com.galretia.dlna;

import com.galretia.datadispatcher.SyncUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DLNAUtils {
    public final static String NETWORKINTERFACE = "1.ChoiceNetworkInterface";
    public final static String DLNAAUTOSTART = "2.DLNAAutoStart";
    /**
     * Key of the device transport parameter that holds the root output folder; getDataDir and
     * getSynchronizedMediaReferencePath read it.
     */
    public final static String OUTPUTPATH = "3.OutputPath";
    public final static String SERVERNAME = "4.ServerName";
    private final static String MEDIAGATECLASS = "org.cybergarage.mediagate.MediaGate";
    /**
     * Created only by startServer or detectionClientDLNA; it is null until then, and it is set
     * back to null when instantiation fails.
     */
    private static IMediaGate mediaGate = null;
    /**
     * Set true by startServer once it has started the gate. stopServer leaves it as it is, so only
     * setIsRunnable clears it; flush checks it.
     */
    private static boolean isRunnable = false;
    private static boolean isConfigured;
    /**
     * Starts true and is set false on the first failed class load or instantiation; nothing in
     * this class sets it back to true.
     */
    private static boolean serverClassFound = true;
    private static String networkInterface;
    private static String serverName = null;
    private static boolean isConnected = false;
    private static String outputPath = null;
    private static boolean isFirstDetection = true;

    private DLNAUtils() {
    }

    public static void startServer() {
        if (!serverClassFound) {
            return;
        }
        // An unset or empty name falls back to the local host name, or to "Media Server" when the
        // host cannot be resolved.
        if (serverName == null || serverName.length() == 0) {
            try {
                serverName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException uhe) {
                serverName = "Media Server";
                uhe.printStackTrace();
            }
        }
        try {
            // Each call makes a new instance that replaces any earlier gate; newInstance needs an
            // accessible no-argument constructor.
            Class mediagatec = Class.forName(MEDIAGATECLASS);
            if (mediagatec != null) {
                mediaGate = (IMediaGate) mediagatec.newInstance();
            }
        } catch (InstantiationException ie) {
            MessageStack.getInstance().addException(ie);
            mediaGate = null;
            serverClassFound = false;
        } catch (IllegalAccessException iae) {
            MessageStack.getInstance().addException(iae);
            mediaGate = null;
            serverClassFound = false;
        } catch (ClassNotFoundException cnfe) {
            MessageStack.getInstance().addException(cnfe);
            mediaGate = null;
            serverClassFound = false;
        }
        // Each of the three handled failures leaves the gate null, so nothing is initialised or
        // started.
        if (mediaGate == null) {
            return;
        }
        AudioVideoLibDirectory avlib = AudioVideoLibDirectory.getInstance();
        PhotoLibDirectory dlib = PhotoLibDirectory.getInstance();
        String manufacturer = SystemProperties.getInstance().getManufacturer();
        // The gate is initialised through the overload that takes the combined audio-video
        // library, not the one with separate audio and video libraries.
        mediaGate.init(networkInterface, avlib, dlib, manufacturer, serverName);
        // start is called only when the gate does not already report itself runnable, and only in
        // that case is the isRunnable flag raised.
        if (!mediaGate.isRunnable()) {
            mediaGate.start();
            isRunnable = true;
        }
    }

    public static void stopServer() {
        if (!serverClassFound) {
            return;
        }
        if (mediaGate != null) {
            mediaGate.stop();
        }
    }

    public static void detectionClientDLNA() {
        if (!serverClassFound) {
            return;
        }
        // Acts only when no gate exists yet. The new gate gets no init call before startDetection,
        // and if startServer has already created a gate this method does nothing.
        if (mediaGate == null) {
            try {
                Class mediagatec = Class.forName(MEDIAGATECLASS);
                if (mediagatec != null) {
                    mediaGate = (IMediaGate) mediagatec.newInstance();
                }
            } catch (InstantiationException ie) {
                MessageStack.getInstance().addException(ie);
                mediaGate = null;
                serverClassFound = false;
            } catch (IllegalAccessException iae) {
                MessageStack.getInstance().addException(iae);
                mediaGate = null;
                serverClassFound = false;
            } catch (ClassNotFoundException cnfe) {
                MessageStack.getInstance().addException(cnfe);
                mediaGate = null;
                serverClassFound = false;
            }
            if (mediaGate == null) {
                return;
            }
            mediaGate.startDetection();
        }
    }

    public static boolean isRunning() {
        return isRunnable;
    }

    public static void setIsRunnable(boolean isRunnable) {
        DLNAUtils.isRunnable = isRunnable;
    }

    public static boolean isConfigured() {
        return isConfigured;
    }

    public static void setIsConfigured(boolean isConfigured) {
        DLNAUtils.isConfigured = isConfigured;
    }

    public static String getNetworkInterface() {
        return networkInterface;
    }

    public static void setNetworkInterface(String networkInterface) {
        DLNAUtils.networkInterface = networkInterface;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        DLNAUtils.serverName = serverName;
    }

    public static boolean isConnected() {
        return isConnected;
    }

    public static void setIsConnected(boolean isConnected) {
        DLNAUtils.isConnected = isConnected;
    }

    public static boolean getIsFirstDetection() {
        return isFirstDetection;
    }

    public static void setIsFirstDetection(boolean isFirstDetection) {
        DLNAUtils.isFirstDetection = isFirstDetection;
    }

    public static String getOutputPath() {
        return outputPath;
    }

    public static void setOutputPath(String outputPath) {
        DLNAUtils.outputPath = outputPath;
    }

    public static void setMediaReferenceRemoved(MediaReference media) {
        // Requires a gate created earlier by startServer or detectionClientDLNA.
        mediaGate.setMediaReferenceRemoved(media);
    }

    /**
     * Determine if a given MediaReference does exist in synchronized folders
     * (media library/folders identified in synchronization)
     * 
     * @param device concerned synchronized device
     * @param media concerned Mediareference to synchronize
     * @return the root directory or the real path of the file if it is in the synchro, else Null
     */
    public static String getSynchronizedMediaReferencePath(IDeviceInstance device, MediaReference media) {
        // Each type path comes from the DLNA.VideoPath, DLNA.AudioPath or DLNA.ImagePath
        // parameter, with its folder tokens replaced for this media.
        String videoPath = SyncUtils.replaceFolderTokens((String) device.getTransportParameters()
            .get("DLNA.VideoPath"), media);
        String audioPath = SyncUtils.replaceFolderTokens((String) device.getTransportParameters()
            .get("DLNA.AudioPath"), media);
        String imagePath = SyncUtils.replaceFolderTokens((String) device.getTransportParameters()
            .get("DLNA.ImagePath"), media);

        // The paths stored have token, we must replace them by the real path / device type
        boolean isVideo = (videoPath != null && !videoPath.equals(""));
        boolean isAudio = (audioPath != null && !audioPath.equals(""));
        boolean isImage = (imagePath != null && !imagePath.equals(""));

        // Every existence check below looks for the device file name with its extension changed to
        // "*".
        String fileNameOnDevice = FileHelper
            .changeFileExtension(device.getFileNameOnDevice(media), "*");

        String mediaDir;
        // If media file is exist in root directory synchronization, return the root directory
        if (!isVideo || !isAudio || !isImage) {
            mediaDir = FileHelper.ensureLastFSEP((String) device.getTransportParameters().get(OUTPUTPATH));
            if (FileHelper.fileExist(mediaDir + fileNameOnDevice)) {
                return mediaDir;
            }
        }

        // If the video folder exist and contain the file, return the video file
        if (isVideo) {
            // Folders are tried in the order video, audio, image, and the first one that holds the
            // file wins; getDataDir resolves the tokens again. Example: with VideoPath empty and
            // AudioPath set, the root is checked first and then only the audio folder.
            mediaDir = getDataDir(device, "VideoPath", media);
            if (FileHelper.fileExist(mediaDir + fileNameOnDevice)) {
                return mediaDir + fileNameOnDevice;
            }
        }
        // If the audio folder exist and contain the file, return the audio file
        if (isAudio) {
            mediaDir = getDataDir(device, "AudioPath", media);
            if (FileHelper.fileExist(mediaDir + fileNameOnDevice)) {
                return mediaDir + fileNameOnDevice;
            }
        }
        // If the image folder exist and contain the file, return the image file
        if (isImage) {
            mediaDir = getDataDir(device, "ImagePath", media);
            if (FileHelper.fileExist(mediaDir + fileNameOnDevice)) {
                return mediaDir + fileNameOnDevice;
            }
        }
        // If the media file doesn't exist, return null
        return null;
    }

    public static String getDataDir(IDeviceInstance device, String type, MediaReference media) {
        // The root comes from OUTPUTPATH. The DLNA.<type> parameter, after token replacement, is
        // appended when it is non-empty, and both results pass through ensureLastFSEP so a file
        // name can be appended directly.
        String mediaDir = FileHelper.ensureLastFSEP((String) device.getTransportParameters().get(OUTPUTPATH));
        String subpath = (String) device.getTransportParameters().get("DLNA." + type);
        subpath = SyncUtils.replaceFolderTokens(subpath, media);
        if (type != null && subpath != null && !subpath.equals("")) {
            return FileHelper.ensureLastFSEP(mediaDir + subpath);
        }
        // Example: with DLNA.AudioPath empty or absent, a call with type AudioPath returns just
        // the root.
        return mediaDir;
    }

    public static void flush() {
        // Forwards only when a gate exists and the isRunnable flag is set.
        if (mediaGate != null && isRunning()) {
            mediaGate.flush();
        }
    }
}
