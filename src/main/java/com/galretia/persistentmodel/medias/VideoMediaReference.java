/*
 * Reference for video files: it records TYPE_VIDEO, loading tags only names the album after the
 * parent folder, and the MIME type comes from the type name.
 */
package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;

/**
 * Video Media Reference.
 * 
 */
public class VideoMediaReference extends MediaReference {

  /**
   * Constructor.
   */
  VideoMediaReference(String path) {

    super(path);
    setType(TYPE_VIDEO);

  }

  @Override
  public void loadTags(boolean loadAll) throws ExceptionCantParseMediaFile {

    setDefaultAlbum();
  }

  @Override
  public void saveTags() throws ExceptionCantWriteMediaFile {

  }

  @Override
  public void extractAttachedPicture(String path) {

  }

  @Override
  public final String getMimeType() {

    String mimeType = null;
    // The type name is the upper-cased extension from the base constructor, matched ignoring case:
    // "clip.mov" gives "MOV" and so "video/quicktime"; an extension matching none of the checks
    // returns null.
    String ext = getTypeName();

    if (ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("mpg")) {
      mimeType = "video/mpeg";
    }
    if (ext.equalsIgnoreCase("avi")) {
      mimeType = "video/avi";
    }
    if (ext.equalsIgnoreCase("mov")) {
      mimeType = "video/quicktime";
    }
    if (ext.equalsIgnoreCase("ASF")) {
      mimeType = "video/x-ms-asf";
    }
    if (ext.equalsIgnoreCase("WMV")) {
      mimeType = "video/x-ms-wmv";
    }
    if (ext.equalsIgnoreCase("M4V")) {
      mimeType = "video/mp4";
    }
    if (ext.equalsIgnoreCase("MP4")) {
      mimeType = "video/mp4";
    }
    return mimeType;
  }

}
