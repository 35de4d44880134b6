/*
 * Contract that DLNAUtils uses to drive a media server it creates by reflection: initialise it
 * with the media libraries, manufacturer and server name, then start, stop, flush, start client
 * detection and report removed media.
 */
package com.galretia.dlna;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.SystemProperties;

public interface IMediaGate {

    /**
     * Evaluated once, when the interface is initialised: the user configuration path with temp.iwt
     * appended directly to it.
     */
    static final public String TEMPWALLETFILEPATH = SystemProperties.getInstance().getUserConfigPath()
        + "temp.iwt";

    void init(String networkInterface, AudioVideoLibDirectory aviLib, PhotoLibDirectory dLib, String manufacturer,
        String serverName);

    void init(String networkI, AudioLibDirectory audioLib, VideoLibDirectory vLib, PhotoLibDirectory pLib, String manufacturer,
        String serverName);

    void stop();

    void start();

    void flush();

    boolean isRunnable();

    void startDetection();

    void setMediaReferenceRemoved(MediaReference media);
}
