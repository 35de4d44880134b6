package com.galretia.persistentmodel.medias;

import com.galretia.persistentmodel.RadioReference;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.util.Vector;

/**
 * Access the medias, either from the path or find them.
 * 
 */

public final class MediaReferenceFactory {

  private static final String MP3EXT = "mp3";
  private static final String WMAEXT = "wma";
  private static final String WMVEXT = "wmv";
  private static final String ASFEXT = "asf";
  /**
   * Shared so other code can recognise the extensions handled by the M4A reference.
   */
  public static final String M4AEXT = "m4a";
  public static final String M4BEXT = "m4b";
  public static final String M4PEXT = "m4p";

  private Vector<String> allowedAudio;
  private Vector<String> allowedVideo;
  private Vector<String> allowedImage;

  /**
   * Constructor with default values.
   */
  public MediaReferenceFactory() {

    allowedAudio = AllowedExtensions.getAudio(true);
    allowedVideo = AllowedExtensions.getVideo(true);
    allowedImage = AllowedExtensions.getImage(true);

  }

  /**
   * Constructor.
   * 
   * @param allowedAudio
   * @param allowedVideo
   * @param allowedImage
   */
  public MediaReferenceFactory(Vector<String> allowedAudio, Vector<String> allowedVideo, Vector<String> allowedImage) {

    // A null list disables that category; such extensions fall through to the next category.
    this.allowedAudio = allowedAudio;
    this.allowedVideo = allowedVideo;
    this.allowedImage = allowedImage;
  }

  /**
   * Create a new media reference for the stream of a radio.
   * 
   * @param radio
   * @return the media reference, titled after the radio.
   */
  public MediaReference newMediaReference(RadioReference radio) {

    MediaReference mediaRef;

    // Type 1 gives audio and type 3 gives video; any other type picks a class from the stream
    // URL's extension.
    if (radio.getType() == 1) {

      // audio radio
      mediaRef = new AudioMediaReference(radio.getStreamURL());

    } else if (radio.getType() == 3) {

      // video radio
      mediaRef = new VideoMediaReference(radio.getStreamURL());

    } else {

      mediaRef = newMediaReference(radio.getStreamURL());

    }

    mediaRef.setTitle(radio.getTitle());

    return mediaRef;
  }

  /**
   * Create a new media reference according to the given path.
   * 
   * The kind of reference is chosen from the file extension.
   * 
   * @param path
   */
  public MediaReference newMediaReference(String path) {

    MediaReference mediaRef;

    String fileName = FileHelper.getFileNameFromPath(path);
    // The extension is matched lower-cased against the lists, so the lists must hold lower-case
    // entries.
    String ext = fileName.substring(fileName.lastIndexOf('.') + 1);

    if (allowedAudio != null && allowedAudio.contains(ext.toLowerCase())) {

      // These checks run only for extensions in the audio list; wmv and asf still get the video
      // type.
      if (ext.compareToIgnoreCase(MP3EXT) == 0) {

        mediaRef = new MP3MediaReference(path);

      } else if (ext.compareToIgnoreCase(WMAEXT) == 0) {

        mediaRef = new ASFMediaReference(path, MediaReference.TYPE_AUDIO);

      } else if (ext.compareToIgnoreCase(WMVEXT) == 0) {

        mediaRef = new ASFMediaReference(path, MediaReference.TYPE_VIDEO);

      } else if (ext.compareToIgnoreCase(ASFEXT) == 0) {

        mediaRef = new ASFMediaReference(path, MediaReference.TYPE_VIDEO);

      } else if (ext.compareToIgnoreCase(M4AEXT) == 0 || ext.compareToIgnoreCase(M4BEXT) == 0 || ext.compareToIgnoreCase(M4PEXT) == 0) {

        // m4a, m4b and m4p all share the atom parser.
        mediaRef = new M4AMediaReference(path);

      } else {

        mediaRef = new AudioMediaReference(path);

      }

    } else if (allowedVideo != null && allowedVideo.contains(ext.toLowerCase())) {

      mediaRef = new VideoMediaReference(path);
    } else if (allowedImage != null && allowedImage.contains(ext.toLowerCase())) {

      mediaRef = new ImageMediaReference(path);

    } else {

      mediaRef = new UnknownMediaReference(path);

    }

    // This overwrites any title set earlier; a missing file gives a date and size of 0.
    File file = new File(path);
    if (file != null) {
      mediaRef.setTitle(file.getName());
      mediaRef.setFileDate(file.lastModified());
      mediaRef.setFileSize(file.length());
    }

    return mediaRef;

  }

  /**
   * Find media reference from all libraries using the media path.
   * 
   * Note that the path should represent a real file path
   * 
   * @param path
   *          the path of the media file.
   * 
   * @return the media reference or null.
   */
  public MediaReference findMediaReference(String path) {

    // 1) Audio/Video
    MediaReference ref = AudioVideoLibDirectory.getInstance().getMediaFromPath(path);
    // Libraries are searched in a fixed order and the first match wins.
    if (ref != null) {
      return ref;
    }

    // 2) Audio
    ref = AudioLibDirectory.getInstance().getMediaFromPath(path);
    if (ref != null) {
      return ref;
    }

    // 3) Video
    ref = VideoLibDirectory.getInstance().getMediaFromPath(path);
    if (ref != null) {
      return ref;
    }

    // 4) Photo
    ref = PhotoLibDirectory.getInstance().getMediaFromPath(path);
    if (ref != null) {
      return ref;
    }

    return null;

  }

}
