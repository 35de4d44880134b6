/*
 * Creates a temporary folder with a tagged MP3 and a 40x30 PNG and gives each test a fresh user
 * home. It then checks AudioLibDirectory and PhotoLibDirectory. Scanning keeps only media of the
 * library's kind. A saved library, read back by building a new instance with the same name, keeps
 * its folders, tags, playlists and picture size. A rescan drops media whose file was deleted. Each
 * test uses its own library name.
 */
package com.galretia.persistentmodel.medialibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medias.ImageMediaReference;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaLibDirectoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private File song;
    private File picture;

    @Before
    public void setUp() throws Exception {
        SystemProperties.getInstance().setUserHomePath(tmp.newFolder("home").getAbsolutePath() + File.separator);
        folder = tmp.newFolder("medias");
        song = new File(folder, "song.mp3");
        // Tags are given as key=value pairs; "track=3/12" is read back as track number 3 and
        // "date=2009" as year 2009.
        TestMediaFiles.writeMp3(song, "title=Sine Title", "artist=Tone Artist", "album=Test Album", "genre=Rock",
                "track=3/12", "date=2009");
        picture = new File(folder, "cover.png");
        TestMediaFiles.writePng(picture, 40, 30);
    }

    @Test
    public void audioLibraryIsScannedSavedAndReadBack() throws Exception {
        AudioLibDirectory library = new AudioLibDirectory("audiotest");
        library.addFolder(folder.getAbsolutePath(), true);
        library.scanAll(null);

        // the picture is not an audio media
        assertEquals(1, library.getAllMedia().size());
        MediaReference media = library.getMediaFromPath(song.getAbsolutePath());
        // Tags are loaded before they are read or saved; the read-back media reports its tags as
        // loaded, so that state is saved as well.
        media.loadTags(false);
        assertEquals("Sine Title", media.getTitle());
        assertEquals(2009, media.getYear());
        // The playlist entry is added by path, and the read-back playlist must hold an entry equal
        // to the read-back media.
        library.addToPlaylist("Favourites", media.getPath());
        library.save();

        AudioLibDirectory readBack = new AudioLibDirectory("audiotest");
        assertEquals(Collections.singleton(folder.getAbsolutePath()), readBack.getFolders());
        MediaReference read = readBack.getMediaFromPath(song.getAbsolutePath());
        assertEquals("Sine Title", read.getTitle());
        assertEquals("Tone Artist", read.getArtist());
        assertEquals("Test Album", read.getAlbum());
        assertEquals("Rock", read.getGenre());
        assertEquals(3, read.getTrackNum());
        assertTrue(read.hasTagsLoaded());
        assertTrue(read.hasValidLicense());
        assertEquals(read, readBack.getMediasByPlaylist("Favourites").iterator().next());
    }

    @Test
    public void photoLibraryKeepsThePictureAndItsSize() throws Exception {
        PhotoLibDirectory library = new PhotoLibDirectory("phototest");
        library.addFolder(folder.getAbsolutePath(), true);
        library.scanAll(null);

        assertEquals(1, library.getAllMedia().size());
        ImageMediaReference image = (ImageMediaReference) library.getMediaFromPath(picture.getAbsolutePath());
        // The resolution is loaded before saving, so that width and height are stored with the
        // library.
        image.loadResolution();
        library.save();

        ImageMediaReference read = (ImageMediaReference) new PhotoLibDirectory("phototest")
                .getMediaFromPath(picture.getAbsolutePath());
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());
    }

    @Test
    public void rescanDropsTheMediaWhoseFileIsGone() throws Exception {
        AudioLibDirectory library = new AudioLibDirectory("rescantest");
        library.addFolder(folder.getAbsolutePath(), true);
        library.scanAll(null);
        // The file is deleted between the two scans, so only the second scan can notice that it is
        // gone.
        assertTrue(song.delete());

        library.scanAll(null);

        assertNull(library.getMediaFromPath(song.getAbsolutePath()));
        assertTrue(library.getAllMedia().isEmpty());
    }
}
