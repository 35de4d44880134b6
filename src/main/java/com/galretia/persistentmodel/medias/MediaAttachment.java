package com.galretia.persistentmodel.medias;

/**
 * MediaAttachment class.
 * 
 * Represents an attached media of some sort.
 * 
 */
public final class MediaAttachment implements Comparable<MediaAttachment> {

  /** Type of data file */
  public static final String TYPE_FILE = "file";

  /** Type of data url */
  public static final String TYPE_URL = "url";

  /** Type of unknown source */
  public static final String TYPE_UNKNOWN = "unknown";

  /** Contain subtitle text */
  public static final String CONTENT_SUBTITLE = "subtitle";

  /** Contain lyrics text */
  public static final String CONTENT_LYRICS = "lyrics";

  /** Content is of unknown source */
  public static final String CONTENT_UNKNOWN = "unknown";

  /** Type of data for this attached file */
  private String type = TYPE_UNKNOWN;

  /** Content of this attached file */
  private String content = CONTENT_UNKNOWN;

  /** Data for this attached file */
  private String data = "";

  /**
   * A type or content that is not recognised keeps the "unknown" value; matching is
   * case-sensitive.
   */
  public MediaAttachment(String type, String content) {

    super();

    if (TYPE_FILE.compareTo(type) == 0) {

      this.type = TYPE_FILE;

    } else if (TYPE_URL.compareTo(type) == 0) {

      this.type = TYPE_URL;

    }

    if (CONTENT_LYRICS.compareTo(content) == 0) {

      this.content = CONTENT_LYRICS;

    } else if (CONTENT_SUBTITLE.compareTo(content) == 0) {

      this.content = CONTENT_SUBTITLE;

    }

  }

  public String getType() {
    return type;
  }

  public String getContent() {
    return content;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  /**
   * Compare to another MediaAttachment.
   * 
   * compare concatenated strings made of type, content and data.
   * 
   * @param other
   *          the other MediaAttachment to compare.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   */
  public int compareTo(MediaAttachment other) {

    // Orders by the joined string, e.g. "file,lyrics,a.txt", so type sorts first, then content,
    // then data.
    String thisId = type + "," + content + "," + data;
    String otherId = other.type + "," + other.content + "," + other.data;

    return thisId.compareTo(otherId);
  }

}
