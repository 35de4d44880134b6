package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

/**
 * M4AMediaReference.
 * 
 * Reads the tags of an M4A (MPEG-4 audio) file.
 * 
 */

// ----------------------------------
// MUSIC M4A FORMAT
// ----------------------------------
//
// M4A Atom-based MPEG-4 Format
//
// The file is made of atoms. Each atom contains an atom type and the size of
// that atom. The type is a set of four characters. The size can be a 32-bit or
// 64-bit integer that includes all of the fields in the atom (type, size, and
// data).
//
// M4A metadata is stored in a hierarchy of 4CC atom-containers and atoms
// including an atom container at the root of the hierarchy -
// "moov.udta.meta.ilst".
//

public final class M4AMediaReference extends AudioMediaReference {

  /**
   * Type name reported for every file parsed by this class, including m4b and m4p files that the
   * factory routes here.
   */
  public static final String M4ATYPE = "M4A";

  // There is the list of known containers.
  private static HashSet<String> knownContainer = new HashSet<String>();
  static {
    // Only these atom types are descended into; "meta" is handled on its own in parseContainer,
    // and "ilst" is entered inside getM4AElement.
    knownContainer.add("moov");
    knownContainer.add("trak");
    knownContainer.add("udta");
    knownContainer.add("mdia");
  }

  // the read buffer size.
  private static final int BUFSIZE = 8;

  // standard field size
  private static final int STDLEN = 4;

  // bit shift value
  private static final int SHIFT8 = 8;
  private static final int SHIFT16 = 16;
  private static final int SHIFT24 = 24;
  private static final int SHIFT32 = 32;
  private static final int SHIFT40 = 40;
  private static final int SHIFT48 = 48;
  private static final int SHIFT56 = 56;
  private static final int BYTE0 = 0x00;
  private static final int BYTE1 = 0x01;
  private static final int BYTE2 = 0x02;
  private static final int BYTE3 = 0x03;
  private static final int BYTE4 = 0x04;
  private static final int BYTE5 = 0x05;
  private static final int BYTE6 = 0x06;
  private static final int BYTE7 = 0x07;
  private static final int BYTEMASK = 0xFF;

  // minimal ATOM size
  static final int MINATOMSIZE = 8;

  // skip value from ATOM tag to "data" tag
  static final int SKIPFORMETA = 4;

  // skip value from meta tag to data
  static final int SKIPFORSTR = 8;

  // size of an integer field
  static final int INTSIZE = 4;

  // skip value from meta tag to track-int
  static final int TRACKINTPOS = 8;

  /**
   * Read a 4-bytes integer from the stream.
   * 
   * @param stream
   * @return the integer.
   */
  static int read4Bytes(BufferedInputStream stream) {

    // Big-endian read, e.g. bytes 00 00 01 2C give 300; an IOException yields 0.
    int res = 0;
    byte[] buffer = new byte[BUFSIZE];

    try {

      stream.read(buffer, BYTE0, STDLEN);
      res = ((buffer[BYTE0] & BYTEMASK) << SHIFT24) + ((buffer[BYTE1] & BYTEMASK) << SHIFT16) + ((buffer[BYTE2] & BYTEMASK) << SHIFT8) + (buffer[BYTE3] & BYTEMASK);

    } catch (IOException e) {
      res = 0;
    }

    return res;

  }

  /**
   * Constructor.
   * 
   * @param path
   */
  M4AMediaReference(String path) {

    super(path);
    setTypeName(M4ATYPE);

  }

  /**
   * Matches the four-character type exactly, so case and padding matter.
   */
  private boolean isKnownContainer(ATOM atom) {

    return knownContainer.contains(atom.getType());

  }

  // skip count bytes, stopping at the end of the stream.
  private static void skipFully(BufferedInputStream stream, long count) throws IOException {

    // skip() may return 0 before the end of the stream, so a one-byte read tells a stall from end
    // of stream; at the end the loop stops without error.
    long remaining = count;
    while (remaining > 0) {
      long skipped = stream.skip(remaining);
      if (skipped <= 0) {
        if (stream.read() < 0) {
          break;
        }
        skipped = 1;
      }
      remaining -= skipped;
    }

  }

  /**
   * Load the media tags from the audo file.
   * 
   * @param loadAll
   *          true for changing the state of the media. Not currently managed
   *          for the M4A file.
   * 
   * @throws ExceptionCantParseMediaFile
   */
  @Override
  public void loadTags(boolean loadAll) throws ExceptionCantParseMediaFile {

    BufferedInputStream buffreader = null;
    File ifile = new File(getPath());
    IOException tagException = null;

    // Protection is flagged from the extension alone, before parsing and even if parsing later
    // fails.
    if (getPath().toLowerCase().endsWith("m4p")) {

      // protected file

      setProtection(true);

    }

    try {

      // The whole file length is the end bound of the root container, with the position starting
      // at 0.
      FileInputStream istream = new FileInputStream(ifile);
      buffreader = new BufferedInputStream(istream);

      // parse container.
      parseContainer(buffreader, ifile.length(), 0);

    } catch (FileNotFoundException ex) {
      // Both catch blocks do the same work; FileNotFoundException has to stay first because it is
      // a subclass of IOException.
      setError(true);
      setTagsLoaded(false);
      tagException = ex;
    } catch (IOException ex) {
      setError(true);
      setTagsLoaded(false);
      tagException = ex;
    } finally {
      // Closing in finally releases the file whether parsing succeeded or threw.
      if (buffreader != null) {
        try {
          buffreader.close();
        } catch (IOException ex) {
          // nothing to do
        }
      }
    }

    // Something goes wrong in the form of an exception ...
    if (tagException != null) {

      // The message is pushed onto the shared stack before the exception is thrown, so it is
      // recorded even if the caller discards the exception.
      String msgParam = ifile.getAbsolutePath();

      String msgText = LocaleMessageManager.getInstance().getMessage("$err.CantParseMediaFile", new String[] { msgParam });
      MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-M4A001", "$err.MediaFileParsingError", msgText);
      MessageStack.getInstance().addMessage(msgInfo);

      ExceptionCantParseMediaFile error = new ExceptionCantParseMediaFile();
      error.setMessageInfo(msgInfo);
      if (tagException != null) {
        error.initCause(tagException);
      }

      throw error;

    }

    // Reached only when no IOException was caught.
    setTagsLoaded(true);

  }

  // parse a container. containerLen is the end position of the container,
  // counted from the start of the container's own atom.
  boolean parseContainer(BufferedInputStream stream, long containerLen, long startPosition) throws IOException {

    // Positions are relative to the start of this container's atom. For a 1000-byte moov atom with
    // an 8-byte header, the child call gets end 1000 and start 8.
    long endPosition = containerLen;
    long currentPosition = startPosition;
    boolean found = false;

    // Stops when fewer than MINATOMSIZE bytes would be left for another header; with end 1000 the
    // loop ends once the position reaches 992, and the tail is skipped below.
    while (currentPosition < endPosition - MINATOMSIZE) {

      // extract a new ATOM.
      ATOM newAtom = new ATOM(stream);
      currentPosition += newAtom.getSizeRead();

      // an atom without a valid size: skip the rest of the container.
      if (newAtom.getSize() <= 0) {

        skipFully(stream, endPosition - currentPosition);
        return false;

      }

      if (isKnownContainer(newAtom)) {

        // recursive call

        found = parseContainer(stream, newAtom.getSize(), newAtom.getSizeRead());

        // A true result goes back up through every enclosing call, so parsing stops at the first
        // meta atom and the rest of the file is never read.
        if (found) {

          return true;

        } else {

          // The child call already consumed its body through its final skip, so only the
          // bookkeeping moves forward here.
          currentPosition += newAtom.getSkipSize();

        }

      } else if (newAtom.getType().equals("meta")) {

        // extract information and return

        found = getM4AElement(stream, newAtom.getSkipSize());

        // The first meta atom ends the whole search, whatever getM4AElement returned.
        return true;

      } else {

        // not container ... skip it

        if (newAtom.getSkipSize() + currentPosition >= endPosition) {

          // if the skip size is bigger than the container skip it.

          long skip = endPosition - currentPosition;
          while (skip > 0) {

            skip -= stream.skip(skip);

          }
          // False tells the caller that no meta atom was found in this container.
          return false;

        } else {

          // else skip the right size ...

          if (newAtom.getSkipSize() > 0) {
            skipFully(stream, newAtom.getSkipSize());
            // The position only advances by what was skipped, so the stream and the count stay in
            // step.
            currentPosition += newAtom.getSkipSize();

          }

        }
      }

    }

    // Drains the tail so the caller's position count matches what was actually read.
    if (endPosition - currentPosition > 0) {

      skipFully(stream, endPosition - currentPosition);

    }

    return false;

  }

  // scan the meta container.
  boolean getM4AElement(BufferedInputStream stream, long containerLen) {

    // The meta atom body starts with 4 bytes before its child atoms; the position starts past
    // them.
    int position = SKIPFORMETA;

    try {

      // skip for "data"
      stream.skip(SKIPFORMETA);

      while (position < containerLen) {

        ATOM newAtom = new ATOM(stream);

        // A zero size ends the scan, since advancing by it would never leave the loop.
        if (newAtom.getSize() == 0) {
          break;
        }

        // special case for "ilst" atom. No need to skip ...
        if (newAtom.getType().equals("ilst")) {

          // The ilst header is counted but its body is not skipped, so its tag atoms are read next
          // by this same loop.
          position += newAtom.getSizeRead();
          continue;

        }

        // Only the last three characters are compared, so the first character of these tag types
        // may be any value.
        if (newAtom.getType().substring(1).equals("nam")) { // title

          setTitle(getSpecificString(stream));

        } else if (newAtom.getType().substring(1).equals("gen")) { // genre

          setGenre(getSpecificString(stream));

        } else if (newAtom.getType().equals("gnre")) { // standard genre

          int genreIdx = getSpecificInt(stream);
          // The index is 1-based: 1 maps to GENRES[0]. Values out of range leave the genre
          // unchanged.
          if (genreIdx > 0 && genreIdx <= MP3MediaReference.GENRES.length) {

            setGenre(MP3MediaReference.GENRES[genreIdx - 1]);

          }

        } else if (newAtom.getType().equals("trkn")) {

          // track number ...

          setTrackNum(getTrackNumInt(stream));

        } else if (newAtom.getType().substring(1).equals("ART")) { // artist

          setArtist(getSpecificString(stream));

        } else if (newAtom.getType().substring(1).equals("alb")) { // album

          setAlbum(getSpecificString(stream));

        } else {

          // nothing : jump to the next element.
          skipFully(stream, newAtom.getSkipSize());

        }

        // Advances by the whole tag atom, assuming each branch above consumed exactly that atom's
        // body.
        position += newAtom.getSize();
      }

    } catch (IOException ex) {
      // Tags set before the failure are kept.
      return false;
    }

    return true;

  }

  // get the string contained in the AOTM. Note that is is encoded in UTF-8.
  private String getSpecificString(BufferedInputStream stream) {

    String retVal = "";
    try {

      // The tag's body starts with a "data" atom, whose header is read here. For a data atom of
      // size 24 with an 8-byte header, 8 bytes are skipped and 8 bytes of text remain.
      ATOM newAtom = new ATOM(stream);
      // skip for "data"
      stream.skip(SKIPFORSTR);

      // compute the string size.
      long stringSize = newAtom.getSize() - (SKIPFORSTR + newAtom.getSizeRead());

      if (stringSize > 0) {

        // read the string as far as the stream holds it.
        ByteArrayOutputStream resbuf = new ByteArrayOutputStream();
        // The chunk is capped at 4096 bytes, so a large declared size does not allocate a large
        // buffer; a stream that ends early yields the text read so far.
        byte[] chunk = new byte[(int) Math.min(stringSize, 4096)];
        long remaining = stringSize;
        while (remaining > 0) {
          int count = stream.read(chunk, 0, (int) Math.min(remaining, chunk.length));
          if (count < 0) {
            break;
          }
          resbuf.write(chunk, 0, count);
          remaining -= count;
        }
        // Text is decoded as UTF-8.
        retVal = resbuf.toString("UTF-8");

      }

    } catch (IOException e) {

      retVal = "";

    }

    return retVal;

  }

  // Read an integer
  private int getSpecificInt(BufferedInputStream stream) {

    int retVal = 0;
    try {

      ATOM selfAtom = new ATOM(stream);
      // Skips to the last 4 bytes of the data atom, e.g. a 20-byte data atom has a skip size of
      // 12, so 8 bytes are skipped and 4 are read.
      stream.skip(selfAtom.getSkipSize() - INTSIZE);
      retVal = read4Bytes(stream);

    } catch (IOException e) {
      retVal = 0;
    }
    return retVal;

  }

  // scan the trkn track number atom.
  private int getTrackNumInt(BufferedInputStream stream) {

    int retVal = 0;
    try {

      ATOM trknAtom = new ATOM(stream);
      // The track number is read from the 4 bytes after the 8-byte prefix.
      stream.skip(TRACKINTPOS);
      retVal = read4Bytes(stream);
      // Consumes the rest of the data atom. For size 24 the skip size is 16, minus 12 already
      // read, leaving 4 bytes.
      stream.skip(trknAtom.getSkipSize() - (TRACKINTPOS + STDLEN));

    } catch (IOException e) {
      retVal = 0;
    }

    return retVal;

  }

  /**
   * Writing tags is not supported for M4A files.
   */
  @Override
  public void saveTags() throws ExceptionCantWriteMediaFile {

  }

  @Override
  public String getMimeType() {

    // Also returned for m4b and m4p files.
    return "audio/mp4";
  }

  // Utility function. Represent an ATOM.
  class ATOM {

    private long size = 0;
    private long sizeRead = 0;
    private String type;

    ATOM(BufferedInputStream stream) throws IOException {

      // Reads the 8-byte atom header: a 4-byte size, then a 4-byte type.
      byte[] lBuffer = new byte[BUFSIZE];

      // get the size of the ATOM
      stream.read(lBuffer, BYTE0, STDLEN);
      size = ((lBuffer[BYTE0] & BYTEMASK) << SHIFT24) + ((lBuffer[BYTE1] & BYTEMASK) << SHIFT16) + ((lBuffer[BYTE2] & BYTEMASK) << SHIFT8) + (lBuffer[BYTE3] & BYTEMASK);

      // get the type of the ATOM
      stream.read(lBuffer, BYTE0, STDLEN);
      type = new String(lBuffer, 0, STDLEN);

      sizeRead = STDLEN * 2;

      // A size of 1 means a 64-bit size follows the type, so the header grows to 16 bytes.
      if (size == 1) {

        // handle 64bits size

        stream.read(lBuffer, BYTE0, BUFSIZE); // read the long size
        size = ((long) (lBuffer[BYTE0] & BYTEMASK) << SHIFT56) + ((long) (lBuffer[BYTE1] & BYTEMASK) << SHIFT48) + ((long) (lBuffer[BYTE2] & BYTEMASK) << SHIFT40)
            + ((long) (lBuffer[BYTE3] & BYTEMASK) << SHIFT32) + ((long) (lBuffer[BYTE4] & BYTEMASK) << SHIFT24) + ((long) (lBuffer[BYTE5] & BYTEMASK) << SHIFT16)
            + ((long) (lBuffer[BYTE6] & BYTEMASK) << SHIFT8) + (lBuffer[BYTE7] & BYTEMASK);
        sizeRead += BUFSIZE;

      }

    }

    // get the ATOM size.
    long getSize() {

      return size;

    }

    // get the size that must be skipped.
    long getSkipSize() {

      // Length of the body after the header, e.g. size 24 with an 8-byte header gives 16.
      return size - sizeRead;

    }

    // get how size is read to get this ATOM.
    long getSizeRead() {

      return sizeRead;

    }

    // get the type of the ATOM.
    String getType() {

      return type;

    }

  }

}
