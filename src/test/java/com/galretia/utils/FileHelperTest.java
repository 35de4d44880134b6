/*
 * Exercises FileHelper's file utilities on real files in a temporary folder, along with
 * RepositoryLoader.findRepository, Crypter and Base64. The file helper writes UTF-8 content and
 * creates parent folders first, and path adds the trailing separator the helpers expect before a
 * name. Some tests set the product id or the locale on shared singletons. tearDown cleans
 * SystemProperties after each test.
 */
package com.galretia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileHelper wildcards, zip, cleaning and encrypted files; Crypter.
 */
public class FileHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        SystemProperties.getInstance().cleanUp();
    }

    private File file(File folder, String name, String content) throws IOException {
        File f = new File(folder, name);
        // Parent folders are created, so a name holding a separator, such as kapserverGet/a, lands
        // in a subfolder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String path(File folder) {
        // The trailing separator lets tests build paths by plain concatenation, as in path(config)
        // + "radios".
        return folder.getAbsolutePath() + File.separator;
    }

    @Test
    public void findRepositoryTakesTheProductFileWhateverItsExtension() throws IOException {
        // The product id and the French locale are both set, so a language file and a product file
        // exist for findRepository to choose between.
        SystemProperties.getInstance().setProductID("KAPTEN");
        LocaleMessageManager.getInstance().setLocale(Locale.FRENCH);
        File config = tmp.newFolder("config");
        file(config, "radios_fr.xml", "<r/>");
        file(config, "radios_kapten.xmc", "crypted");

        // Given the base path and an empty second argument, the product's .xmc file wins over the
        // French .xml one.
        assertEquals(path(config) + "radios_kapten.xmc", RepositoryLoader.findRepository(path(config) + "radios", ""));
    }

    @Test
    public void fileExistWildcardsMatchInTheLastSegment() throws IOException {
        File settings = tmp.newFolder("settings");
        file(settings, "AB12.kn", "");

        // The * stands for any run of characters, here AB12; with a .kmj extension nothing
        // matches.
        assertTrue(FileHelper.fileExist(path(settings) + "*.kn"));
        assertTrue(FileHelper.fileExist(path(settings) + "AB1?.kn"));
        // '?' stands for exactly one character
        assertFalse(FileHelper.fileExist(path(settings) + "AB?.kn"));
        assertFalse(FileHelper.fileExist(path(settings) + "*.kmj"));
    }

    @Test
    public void zipRoundTripKeepsTheContent() throws Exception {
        File data = tmp.newFolder("data");
        file(data, "system" + File.separator + "settings.txt", "abc");
        String zip = path(tmp.getRoot()) + "archive.zip";
        File restored = new File(tmp.getRoot(), "restored");

        FileHelper.createZip(zip, data.getAbsolutePath(), 2, 3, null, true);
        // The archive of the data folder is extracted into a new folder, where the nested
        // system/settings.txt must reappear under the same relative path.
        FileHelper.extractZip(zip, restored.getAbsolutePath(), null, null);

        // the MD5 is lower-case hexadecimal, as the firmware lists and the server expect
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                FileHelper.md5FromFile(path(restored) + "system" + File.separator + "settings.txt", null));
    }

    @Test
    public void cleanFolderEmptiesOnlyAFolderHoldingItsGuard() throws IOException {
        File temp = tmp.newFolder("temp");
        file(temp, "kapserverGet" + File.separator + "a", "a");
        file(temp, "b", "b");
        File other = tmp.newFolder("documents");
        file(other, "c", "c");

        // With the same TEMPPATH argument, temp is emptied while documents keeps its file, so the
        // argument limits which folders may be cleaned.
        FileHelper.cleanFolder(path(temp), false, SystemProperties.TEMPPATH);
        FileHelper.cleanFolder(path(other), false, SystemProperties.TEMPPATH);

        assertTrue(temp.isDirectory());
        // The folder itself survives; only its entries go, including the kapserverGet subfolder.
        assertEquals(0, temp.list().length);
        assertTrue(new File(other, "c").exists());
    }

    @Test
    public void cleanFolderKeepsTheEntriesNamedByTheException() throws IOException {
        File update = tmp.newFolder("update");
        file(update, "100_105.zip", "");
        file(update, "100_110.zip", "");
        file(update, "100_110" + File.separator + "fw.bin", "");

        // With true and "110", the entries named with 110 survive: 100_110.zip and the 100_110
        // folder stay, while 100_105.zip goes.
        FileHelper.cleanFolder(path(update), true, "110");

        assertFalse(new File(update, "100_105.zip").exists());
        assertTrue(new File(update, "100_110.zip").exists());
        assertTrue(new File(update, "100_110" + File.separator + "fw.bin").exists());
    }

    @Test
    public void cleanFolderOlderThanKeepsRecentFiles() throws IOException {
        File history = tmp.newFolder("history");
        File old = file(history, "feed" + File.separator + "old.xml", "");
        File recent = file(history, "recent.xml", "");
        long now = System.currentTimeMillis();
        // The long literal keeps the product from overflowing: 30·24·3600·1000 = 2,592,000,000 ms,
        // above the int maximum. The file is 30 days old against a 20-day limit, and recent.xml
        // keeps the current time.
        old.setLastModified(now - 30L * 24 * 3600 * 1000);

        FileHelper.cleanFolderOlderThan(path(history), now - 20L * 24 * 3600 * 1000, false, SystemProperties.HISTORYPATH);

        assertFalse(old.exists());
        // An emptied subfolder is removed as well, so feed goes with its only file.
        assertFalse(old.getParentFile().exists());
        assertTrue(recent.exists());
    }

    @Test
    public void cryptedFileReadsBackOnlyWithItsKey() throws IOException {
        String fileName = path(tmp.getRoot()) + "radios.xmc";
        byte[] xml = "<radios/>".getBytes(StandardCharsets.UTF_8);

        // The same key string writes and reads the file, and the round trip must return the exact
        // bytes.
        FileHelper.writeCryptedFile(fileName, xml, new Crypter("oif^\u02d8df=^)^\u201adf*"));

        assertArrayEquals(xml, FileHelper.readCryptedFile(fileName, new Crypter("oif^\u02d8df=^)^\u201adf*")));
        try {
            // A wrong key must raise an IOException rather than return other bytes.
            FileHelper.readCryptedFile(fileName, new Crypter("another key"));
            fail("decrypted with a wrong key");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void rememberedCredentialsRoundTrip() {
        // as SendToDialogGeneric stores them: encrypted, then Base64 text
        String key = FileHelper.sha1FromString("_$KAPTEN$_").substring(0, 16);
        // The encrypted bytes become Base64 text so they can be stored as a string. The password
        // holds a non-ASCII character to check that the text survives both steps.
        String stored = new String(Base64.encode(new Crypter(key).cryptageString("user_$KAPTEN$_pässword")));

        assertEquals("user_$KAPTEN$_pässword", new Crypter(key).decryptageInString(Base64.decode(stored.toCharArray())));
        try {
            // A different 16-character key must make decryptageInString throw
            // IllegalArgumentException rather than return altered text.
            new Crypter("0123456789abcdef").decryptageInString(Base64.decode(stored.toCharArray()));
            fail("decrypted with a wrong key");
        } catch (IllegalArgumentException e) {
            // expected: the dialog then forgets the credentials
        }
    }
}
