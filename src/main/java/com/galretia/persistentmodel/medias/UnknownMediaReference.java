/*
 * Placeholder reference for paths whose extension is in none of the factory's allowed lists: it
 * records TYPE_UNKNOWN, and every operation does nothing.
 */
package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;

/**
 * UnknownMediaReference
 * 
 * 
 */
public class UnknownMediaReference extends MediaReference {

  /**
   * Constructor.
   */
  UnknownMediaReference(String path) {

    super(path);
    setType(TYPE_UNKNOWN);

  }

  @Override
  public void loadTags(boolean loadAll) throws ExceptionCantParseMediaFile {

  }

  @Override
  public void saveTags() throws ExceptionCantWriteMediaFile {

  }

  @Override
  public void extractAttachedPicture(String path) {

  }

  @Override
  public String getMimeType() {

    // An empty string, not null, when no MIME type is known.
    return "";
  }

}
