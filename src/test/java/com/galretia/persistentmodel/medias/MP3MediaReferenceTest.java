/*
 * Checks the MP3 media reference against real files in a temporary folder. Tags and a cover
 * picture written through one reference must be read back by a second reference built for the same
 * path. A text file named .mp3 must fail to parse. The first test needs ffmpeg on the path,
 * because TestMediaFiles.writeMp3 runs it, and each test starts from fresh files made by the
 * TemporaryFolder rule.
 */
package com.galretia.persistentmodel.medias;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galretia.exceptions.ExceptionCantParseMediaFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MP3MediaReferenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedTagsAndPictureAreReadBack() throws Exception {
        File song = tmp.newFile("capture.mp3");
        // writeMp3 is called without metadata, so the sine MP3 starts untagged and every value
        // read back comes from saveTags.
        TestMediaFiles.writeMp3(song);
        File cover = tmp.newFile("cover.png");
        // An 8 by 8 PNG whose exact bytes are compared with the extracted picture at the end.
        TestMediaFiles.writePng(cover, 8, 8);

        MediaReference captured = new MediaReferenceFactory().newMediaReference(song.getAbsolutePath());
        captured.setTitle("Captured");
        captured.setArtist("Singer");
        captured.setAlbum("Live");
        captured.setGenre("Jazz");
        captured.setTrackNum(7);
        captured.setYear(2010);
        captured.setImage(cover.getAbsolutePath());
        captured.saveTags();

        // A second reference for the same path, so the values checked come from the file and not
        // from the fields of the first reference.
        MediaReference read = new MediaReferenceFactory().newMediaReference(song.getAbsolutePath());
        read.loadTags(false);
        assertEquals("Captured", read.getTitle());
        assertEquals("Singer", read.getArtist());
        assertEquals("Live", read.getAlbum());
        assertEquals("Jazz", read.getGenre());
        assertEquals(7, read.getTrackNum());
        assertEquals(2010, read.getYear());
        assertTrue(read.hasInlineImage());

        File extracted = new File(tmp.getRoot(), "extracted.png");
        read.extractAttachedPicture(extracted.getAbsolutePath());
        // Byte equality shows the picture was stored and extracted unchanged.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void aFileThatIsNotAnMp3IsAParsingError() throws Exception {
        File notMp3 = tmp.newFile("notes.mp3");
        // Ten bytes of text keep the .mp3 extension, so only the content tells it apart from a
        // song.
        Files.write(notMp3.toPath(), "not a song".getBytes("UTF-8"));
        MediaReference media = new MediaReferenceFactory().newMediaReference(notMp3.getAbsolutePath());

        try {
            media.loadTags(false);
            fail("a text file was read as an MP3");
        } catch (ExceptionCantParseMediaFile e) {
            // After the parse failure the reference is expected to be flagged as in error, with
            // its title falling back to the file name.
            assertTrue(media.isError());
            assertEquals("notes.mp3", media.getTitle());
        }
    }
}
