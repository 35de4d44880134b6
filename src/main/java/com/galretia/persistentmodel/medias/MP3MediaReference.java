package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * MP3MediaReference.
 * 
 * Reads and writes the ID3 tags of an MP3 file, through the mp3agic library.
 * The ID3v2 tag is preferred to the ID3v1 tag.
 * 
 */
public final class MP3MediaReference extends AudioMediaReference {

  /**
   * The ID3v1 genres: the genre number of an ID3v1 tag (or of an M4A "gnre" atom, minus one)
   * is an index in this list.
   */
  public static final String[] GENRES = ID3v1Genres.GENRES;

  // mp3agic read buffer
  private static final int BUFFERLENGTH = 65536;

  private static final String MIMEPNG = "image/png";
  private static final String MIMEJPEG = "image/jpeg";

  /**
   * Constructor.
   * 
   * @param path
   */
  MP3MediaReference(String path) {

    super(path);

  }

  /**
   * Load the media tags from the ID3 tags of the file: title, artist, album, genre, track,
   * year and whether a picture is embedded.
   * 
   * @param loadAll
   *          not managed for the MP3 file.
   * 
   * @throws ExceptionCantParseMediaFile
   */
  @Override
  public void loadTags(boolean loadAll) throws ExceptionCantParseMediaFile {

    File f = new File(getPath());
    Exception myException = null;

    try {

      // the tags only: the mpeg frames are not scanned
      Mp3File mp3 = new Mp3File(f, BUFFERLENGTH, false);

      if (mp3.hasId3v1Tag()) {
        readTag(mp3.getId3v1Tag());
      }
      if (mp3.hasId3v2Tag()) {
        readTag(mp3.getId3v2Tag());
      }
      if (getAlbum().trim().equals("")) {
        setDefaultAlbum();
      }
      setInlineImage(mp3.hasId3v2Tag() && mp3.getId3v2Tag().getAlbumImage() != null);
      setTagsLoaded(true);

    } catch (IOException e) {
      setError(true);
      setTagsLoaded(false);
      myException = e;
    } catch (InvalidDataException e) {
      // not an MP3 file
      setError(true);
      setTagsLoaded(false);
      myException = e;
    } catch (IllegalArgumentException e) {
      // too short to be an MP3 file
      setError(true);
      setTagsLoaded(false);
      myException = e;
    } catch (UnsupportedTagException e) {
      setTagsLoaded(true);
      myException = e;
    }

    if (getTitle().trim().equals("")) {
      setTitle(f.getName());
    }

    if (myException != null) {

      String message = LocaleMessageManager.getInstance().getMessage("$err.CantParseMediaFile", new String[] { f.getAbsolutePath() });

      MessageInfo errInfo = new MessageInfo(2, "ERR-DD-MP3001", "$err.MediaFileParsingError", message);

      MessageStack.getInstance().addMessage(errInfo);
      ExceptionCantParseMediaFile ex = new ExceptionCantParseMediaFile();
      ex.setMessageInfo(errInfo);
      ex.initCause(myException);
      throw ex;
    }

  }

  // copy the non empty fields of a tag
  private void readTag(ID3v1 tag) {

    if (notEmpty(tag.getTitle())) {
      setTitle(tag.getTitle().trim());
    }
    if (notEmpty(tag.getArtist())) {
      setArtist(tag.getArtist().trim());
    }
    if (notEmpty(tag.getAlbum())) {
      setAlbum(tag.getAlbum().trim());
    }
    if (notEmpty(tag.getGenreDescription())) {
      setGenre(tag.getGenreDescription().trim());
    }
    if (notEmpty(tag.getTrack())) {
      setTrackNum(leadingNumber(tag.getTrack()));
    }
    String year = tag.getYear();
    if (!notEmpty(year) && tag instanceof ID3v24Tag) {
      // ID3v2.4 keeps the year in the recording time
      year = ((ID3v24Tag) tag).getRecordingTime();
    }
    if (notEmpty(year)) {
      setYear(leadingNumber(year));
    }

  }

  private static boolean notEmpty(String value) {

    return value != null && value.trim().length() > 0;

  }

  // the number at the start of a value such as "3/12" or "2009-05-01", 0 if none
  private static int leadingNumber(String value) {

    String text = value.trim();
    int end = 0;
    while (end < text.length() && Character.isDigit(text.charAt(end))) {
      end++;
    }
    if (end == 0) {
      return 0;
    }
    try {
      return Integer.parseInt(text.substring(0, end));
    } catch (NumberFormatException e) {
      return 0;
    }

  }

  /**
   * Write the title, artist, album, genre, track, year, and the picture when it was
   * changed, into the ID3v2 tag of the file. A tag is created if the file has none.
   * 
   * @throws ExceptionCantWriteMediaFile
   */
  @Override
  public void saveTags() throws ExceptionCantWriteMediaFile {

    File f = new File(getPath());
    File tmp = new File(getPath() + ".tmp");
    Exception myException = null;

    try {

      // the whole file is scanned, so that its audio is written back
      Mp3File mp3 = new Mp3File(f, BUFFERLENGTH, true);

      ID3v2 tag;
      if (mp3.hasId3v2Tag()) {
        tag = mp3.getId3v2Tag();
      } else {
        tag = new ID3v24Tag();
      }

      tag.setTitle(getTitle());
      tag.setArtist(getArtist());
      tag.setAlbum(getAlbum());
      if (tag instanceof ID3v24Tag) {
        tag.setGenreDescription(getGenre());
      } else if (ID3v1Genres.matchGenreDescription(getGenre()) >= 0) {
        // older ID3v2 versions only store the ID3v1 genres
        tag.setGenre(ID3v1Genres.matchGenreDescription(getGenre()));
      }
      if (getTrackNum() > 0) {
        tag.setTrack(String.valueOf(getTrackNum()));
      }
      if (getYear() > 0) {
        if (tag instanceof ID3v24Tag) {
          ((ID3v24Tag) tag).setRecordingTime(String.valueOf(getYear()));
        } else {
          tag.setYear(String.valueOf(getYear()));
        }
      }

      boolean imageSaved = false;
      if (isImageModified() && getImage() != null && new File(getImage()).isFile()) {
        byte[] picture = Files.readAllBytes(new File(getImage()).toPath());
        tag.setAlbumImage(picture, getImage().toLowerCase().endsWith(".png") ? MIMEPNG : MIMEJPEG);
        imageSaved = true;
      }

      mp3.setId3v2Tag(tag);
      mp3.save(tmp.getPath());
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

      if (imageSaved) {
        setInlineImage(true);
        setImageModified(false);
      }
      setFileDate(f.lastModified());
      setFileSize(f.length());

    } catch (IOException e) {
      myException = e;
    } catch (InvalidDataException e) {
      myException = e;
    } catch (UnsupportedTagException e) {
      myException = e;
    } catch (NotSupportedException e) {
      myException = e;
    } catch (IllegalArgumentException e) {
      myException = e;
    }

    if (myException != null) {

      tmp.delete();

      MessageInfo errInfo = new MessageInfo(2, "ERR-DD-MP3002", "$err.CantOpenFile", f.getAbsolutePath());
      errInfo.addDetail(myException.getMessage());

      MessageStack.getInstance().addMessage(errInfo);
      ExceptionCantWriteMediaFile ex = new ExceptionCantWriteMediaFile();
      ex.setMessageInfo(errInfo);
      ex.initCause(myException);
      throw ex;
    }

  }

  /**
   * Write the picture embedded in the ID3v2 tag to a file. Nothing is written when the file
   * has no picture.
   * 
   * @param outputPath
   *          the picture file to write
   */
  @Override
  public void extractAttachedPicture(String outputPath) {

    try {

      Mp3File mp3 = new Mp3File(new File(getPath()), BUFFERLENGTH, false);
      if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getAlbumImage() != null) {
        FileOutputStream out = new FileOutputStream(outputPath);
        try {
          out.write(mp3.getId3v2Tag().getAlbumImage());
        } finally {
          out.close();
        }
      }

    } catch (IOException e) {
      MessageStack.getInstance().addException(e);
    } catch (InvalidDataException e) {
      MessageStack.getInstance().addException(e);
    } catch (UnsupportedTagException e) {
      MessageStack.getInstance().addException(e);
    } catch (IllegalArgumentException e) {
      MessageStack.getInstance().addException(e);
    }

  }

  @Override
  public String getMimeType() {

    return "audio/mpeg";
  }

}
