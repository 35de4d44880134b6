/*
 * Abstract base for a reference to a media file: it holds the descriptive tags, file facts and
 * state flags that subclasses fill in through the final setters when they load tags. The
 * constructor derives the extension, an initial type name and the id from the path; subclasses
 * then set the type and may replace the type name. copyAttributes moves descriptive tags between
 * references, and the attachment list is kept per reference and filtered by type and content.
 */
package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.util.Vector;

/**
 * MediaReference class.
 * 
 * Represents a reference to a media, can be used to define the media before a
 * media is played.
 * 
 * Managed data sources : type defines the main type of the data source (one of
 * the constants defined in this class, such as TYPE_AUDIO, etc.). typeName is
 * more precise and gives the actual kind of data source (which may be more
 * specific to an application as well ...)
 * 
 * 
 */
public abstract class MediaReference {

  /**
   * Codes stored in type; each subclass constructor passes one to setType, and an instance keeps
   * TYPE_UNKNOWN until then.
   */
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_VIDEO = 2;
  public static final int TYPE_IMAGE = 3;

  private boolean hidden = false;

  private String title = "";
  private String description = "";
  private String path;
  private String id;

  private String artist = "";
  private String album = "";

  private String genre = "";

  private String dataSourceName = "";

  private int trackNum = 0;

  private int year = 0;

  private String podcastName = "";

  private String image = "";

  private int type = TYPE_UNKNOWN;

  private String typeName = "";

  private Vector<MediaAttachment> attachments = new Vector<MediaAttachment>();

  private String fileExt;
  private long fileSize = 0;
  private long fileDate = 0;

  /**
   * M4AMediaReference sets protection for paths ending in m4p; validLicense starts true and
   * changes only through its setter.
   */
  private boolean protection = false;
  private boolean validLicense = true;

  private boolean preserveFileName = true;

  /**
   * Set by loadTags: the M4A reader sets error and clears tagsLoaded when reading fails, and sets
   * tagsLoaded on success.
   */
  private boolean tagsLoaded = false;

  private boolean error = false;

  private boolean imageModified = false;

  private boolean inlineImage = false;

  /**
   * Starts at -1 and changes only through setDuration.
   */
  private long duration = -1;

  protected MediaReference(String path) {

    this.path = path;
    if (path != null) {

      // Everything after the last dot: "/music/song.mp3" gives "mp3"; with no dot lastIndexOf
      // gives -1, so the whole path is kept.
      this.fileExt = path.substring(path.lastIndexOf('.') + 1);

    }
    String ext = fileExt;
    if (ext == null) {
      ext = "";
    }

    // For example, "mp3" gives the type name "MP3", and a null path gives an empty one;
    // M4AMediaReference overwrites it with its own name after this runs.
    setTypeName(ext.toUpperCase());

    setId(FileHelper.md5FromString(path));

  }

  /**
   * Copies only the descriptive tags and imageModified; path, id, type, type name, file size and
   * date, flags, attachments and duration stay those of this reference.
   */
  public final void copyAttributes(MediaReference mediaRef) {

    this.title = mediaRef.title;
    this.description = mediaRef.description;
    this.artist = mediaRef.artist;
    this.album = mediaRef.album;
    this.dataSourceName = mediaRef.dataSourceName;
    this.genre = mediaRef.genre;
    this.trackNum = mediaRef.trackNum;
    this.year = mediaRef.year;
    this.image = mediaRef.image;
    this.imageModified = mediaRef.imageModified;
    this.podcastName = mediaRef.podcastName;
  }

  public final String getAlbum() {
    return album;
  }

  public final void setAlbum(String anAlbum) {
    album = anAlbum;
  }

  public final String getArtist() {
    return artist;
  }

  public final void setArtist(String anArtist) {
    this.artist = anArtist;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String anArtist) {
    this.description = anArtist;
  }

  public final String getId() {
    return id;
  }

  public final void setId(String anId) {
    this.id = anId;
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public final String getPath() {
    return path;
  }

  public final int getTrackNum() {
    return trackNum;
  }

  public final void setTrackNum(int trackNum) {
    this.trackNum = trackNum;
  }

  public final int getType() {
    return type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final boolean isError() {
    return error;
  }

  public final void setError(boolean error) {
    this.error = error;
  }

  public final boolean hasTagsLoaded() {
    return tagsLoaded;
  }

  public final void setTagsLoaded(boolean tagsLoaded) {
    this.tagsLoaded = tagsLoaded;
  }

  public abstract void loadTags(boolean loadAll) throws ExceptionCantParseMediaFile;

  public abstract void saveTags() throws ExceptionCantWriteMediaFile;

  public final String getTypeName() {
    return typeName;
  }

  public final void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public final String getFileExt() {
    return fileExt;
  }

  public final long getFileSize() {
    return fileSize;
  }

  public final void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public final long getFileDate() {
    return fileDate;
  }

  public final void setFileDate(long fileDate) {
    this.fileDate = fileDate;
  }

  public final String getDataSourceName() {
    return dataSourceName;
  }

  public final void setDataSourceName(String sourceName) {
    this.dataSourceName = sourceName;
  }

  public final String getGenre() {
    return genre;
  }

  public final void setGenre(String genre) {
    this.genre = genre;
  }

  public final boolean hasProtection() {
    return protection;
  }

  public final void setProtection(boolean aprotection) {
    this.protection = aprotection;
  }

  public final boolean hasValidLicense() {
    return validLicense;
  }

  public final void setValidLicense(boolean validLicense) {
    this.validLicense = validLicense;
  }

  public final String getImage() {
    return image;
  }

  public final void setImage(String image) {

    // imageModified is true only when a non-null image differs from the current one: setting
    // "a.jpg" over "" gives true, setting "a.jpg" again gives false, and null gives false.
    if (image != null && !image.equals(this.image)) {
      this.imageModified = true;
    } else {
      this.imageModified = false;
    }

    this.image = image;
  }

  public final int getYear() {
    return year;
  }

  public final void setYear(int year) {
    this.year = year;
  }

  public final boolean isPreserveFileName() {
    return preserveFileName;
  }

  public final void setPreserveFileName(boolean preserveFileName) {
    this.preserveFileName = preserveFileName;
  }

  public abstract void extractAttachedPicture(String outputPath);

  public abstract String getMimeType();

  protected final boolean isImageModified() {
    return imageModified;
  }

  protected final void setImageModified(boolean imageModified) {
    this.imageModified = imageModified;
  }

  public final boolean hasInlineImage() {
    return inlineImage;
  }

  public final void setInlineImage(boolean inlineImage) {
    this.inlineImage = inlineImage;
  }

  public final Vector<MediaAttachment> getAttachments() {
    return attachments;
  }

  public final Vector<MediaAttachment> getAttachments(String ofType, String[] contents) {

    // Builds a new vector; the stored list is not changed.
    Vector<MediaAttachment> result = new Vector<MediaAttachment>();

    for (MediaAttachment attachment : attachments) {

      if (attachment.getType().equals(ofType)) {

        for (int i = 0; i < contents.length; i++) {
          if (attachment.getContent().equals(contents[i])) {
            result.add(attachment);
            // Stops at the first matching content, so an attachment is added once even if contents
            // repeats a value; empty contents gives an empty result.
            break;
          }
        }
      }
    }

    return result;
  }

  public final void setAttachedSubtitles(Vector<MediaAttachment> attachedSubtitle) {
    // The given vector itself becomes the attachment list, so later changes made through it show
    // here.
    this.attachments = attachedSubtitle;
  }

  public final String getPodcastName() {
    return podcastName;
  }

  public final void setPodcastName(String podcastName) {
    this.podcastName = podcastName;
  }

  public final void addAttachment(MediaAttachment attachment) {

    // contains uses equals, which MediaAttachment does not override, so only the very same
    // instance is skipped; two attachments with equal type, content and data are both added.
    if (!attachments.contains(attachment)) {
      attachments.add(attachment);
    }
  }

  /**
   * Sets the default album value.
   * 
   * Tries to set the default album value from the parent path. While it works
   * for the most part, it can be wrong however ...
   * 
   */
  protected final void setDefaultAlbum() {

    // A null path makes the File constructor throw NullPointerException.
    File mediaFile = new File(getPath());
    // Uses the parent directory name: "/music/Best Of/01.mp3" gives album "Best Of"; a bare file
    // name has no parent, so the album stays as it was.
    if (mediaFile != null && mediaFile.getParentFile() != null) {
      setAlbum(mediaFile.getParentFile().getName());
    }

  }

  public final long getDuration() {
    return duration;
  }

  public final void setDuration(long duration) {
    this.duration = duration;
  }
}
