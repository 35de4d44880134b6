package com.galretia.utils;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantCreateZipFile;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.cdrip.CdRipTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Static helpers for files, folders, file names, hashes, text, zip and encrypted files.
 */
public final class FileHelper
{
    /**
     * A constant indicating the buffer size.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Characters that are not allowed in a file name on at least one of the supported systems.
     */
    private static final String FORBIDDENCHARS = "\\/:*?\"<>|";

    private static final int PERCENT = 100;

    private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

    /**
     * The constructor.
     */
    private FileHelper()
    {
        // static class
    }

    // /////
    // FILES AND FOLDERS
    // /////

    /**
     * Tells if a file or a folder exists. The last segment of the path may hold the wildcards
     * <code>*</code> (any characters) and <code>?</code> (one character): then the answer is true when at
     * least one entry of the folder matches it.
     * 
     * @param path the path of the file or folder
     * @return true if it exists
     */
    public static boolean fileExist(String path)
    {
        if (path == null)
        {
            return false;
        }
        if (hasWildcard(getFileNameFromPath(path)))
        {
            File[] found = findWildcardFile(path);
            return found != null && found.length > 0;
        }
        return new File(path).exists();
    }

    /**
     * Tells if a folder exists.
     * 
     * @param path the path of the folder
     * @return true if the path names an existing folder
     */
    public static boolean folderExist(String path)
    {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Deletes a file or an empty folder.
     * 
     * @param path the path of the file or folder
     * @return true if it was deleted
     */
    public static boolean fileDelete(String path)
    {
        return new File(path).delete();
    }

    /**
     * Renames (moves) a file or a folder.
     * 
     * @param source the current path
     * @param target the new path
     * @return true if it was renamed
     */
    public static boolean rename(String source, String target)
    {
        return new File(source).renameTo(new File(target));
    }

    /**
     * Copies a file, replacing the target if it exists.
     * 
     * @param source the file to copy
     * @param target the copy to write
     * @throws IOException if the copy fails
     */
    public static void copy(String source, String target) throws IOException
    {
        copy(new File(source), new File(target));
    }

    /**
     * Copies a file, replacing the target if it exists.
     * 
     * @param source the file to copy
     * @param target the copy to write
     * @throws IOException if the copy fails
     */
    public static void copy(File source, File target) throws IOException
    {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a file, checking for an interrupt request between two blocks. The target is removed when the
     * copy does not complete.
     * 
     * @param source the file to copy
     * @param target the copy to write
     * @param progress (optional) the progress indicator, asked for interrupts
     * @param perFileProgress if true, the percentage of the file already copied is reported to
     *            <code>progress</code>
     * @throws ExceptionCantCopyFile if the copy fails
     * @throws ExceptionInterrupt if the user stopped the copy
     */
    public static void standardCopy(String source, String target, final ProgressIndicator progress,
            final boolean perFileProgress) throws ExceptionCantCopyFile, ExceptionInterrupt
    {
        final String name = getFileNameFromPath(source);
        copyWithProgress(source, target, new CopyProgress()
        {
            public boolean isInterrupted()
            {
                return progress != null && progress.isInterrupted();
            }

            public void progress(long percent)
            {
                if (progress != null && perFileProgress)
                {
                    progress.progress(name, percent, ProgressIndicator.PERCENT);
                }
            }
        });
    }

    /**
     * Copies a ripped CD track, reporting the percentage copied to the rip task for the track item.
     * 
     * @param id the identifier of the track item
     * @param source the file to copy
     * @param target the copy to write
     * @param task the rip task, asked for interrupts
     * @param phase the progress phase of the task
     * @throws ExceptionCantCopyFile if the copy fails
     * @throws ExceptionInterrupt if the user stopped the rip
     */
    public static void standardCopyForCDRip(final ItemIdentifier id, String source, String target,
            final CdRipTask task, final int phase) throws ExceptionCantCopyFile, ExceptionInterrupt
    {
        copyWithProgress(source, target, new CopyProgress()
        {
            public boolean isInterrupted()
            {
                return task.isInterrupted();
            }

            public void progress(long percent)
            {
                task.progress(id, phase, percent, ProgressIndicator.PERCENT);
            }
        });
    }

    /**
     * @param path the path of a file
     * @return the size of the file in bytes, 0 if it does not exist
     */
    public static long getFileSize(String path)
    {
        return new File(path).length();
    }

    /**
     * @param path the path of a folder
     * @return true if the folder has no entry (or cannot be listed)
     */
    public static boolean isFolderEmpty(String path)
    {
        String[] entries = new File(path).list();
        return entries == null || entries.length == 0;
    }

    /**
     * Tells if a folder contains a file or folder, at any depth.
     * 
     * @param parent the folder
     * @param child the file or folder
     * @return true if <code>child</code> is <code>parent</code> itself or lies below it (the media folders
     *         dialog matches a folder with itself this way)
     */
    public static boolean isParentFolder(File parent, File child)
    {
        Path parentPath = parent.toPath().toAbsolutePath().normalize();
        Path childPath = child.toPath().toAbsolutePath().normalize();
        return childPath.startsWith(parentPath);
    }

    /**
     * Lists the file system roots that are present.
     * 
     * @param driveTypes mask of the Windows drive types wanted (bit n for the type n: 2 removable, 3 fixed,
     *            4 remote, 5 CD-ROM, 6 RAM disk). Only the native layer knows the type of a drive, so
     *            every root present is listed.
     * @return the roots
     */
    public static File[] listRoots(int driveTypes)
    {
        return File.listRoots();
    }

    // /////
    // CLEANING
    // /////

    /**
     * Deletes the content of a folder (files and sub folders, at any depth); the folder itself is kept.
     * 
     * @param folder the folder to clean
     * @param except if false, <code>guardOrExcept</code> is a guard: nothing is deleted unless the path of
     *            the folder contains it (e.g. {@link SystemProperties#TEMPPATH} for the temporary folder). If
     *            true, <code>guardOrExcept</code> names the entries to keep: the entries of the folder whose
     *            name contains it are not deleted (null keeps nothing).
     * @param guardOrExcept the guard or the name to keep
     */
    public static void cleanFolder(String folder, boolean except, String guardOrExcept)
    {
        cleanFolderOlderThan(folder, Long.MAX_VALUE, except, guardOrExcept);
    }

    /**
     * Deletes the files of a folder (at any depth) last modified before a date, and the sub folders left
     * empty; the folder itself is kept.
     * 
     * @param folder the folder to clean
     * @param maxDate the date (ms since 1970) before which a file is deleted
     * @param except see {@link #cleanFolder(String, boolean, String)}
     * @param guardOrExcept see {@link #cleanFolder(String, boolean, String)}
     */
    public static void cleanFolderOlderThan(String folder, long maxDate, boolean except, String guardOrExcept)
    {
        if (folder == null || !folderExist(folder))
        {
            return;
        }
        if (!except && (guardOrExcept == null || !folder.contains(guardOrExcept)))
        {
            MessageStack.getInstance().addText("Folder " + folder + " not cleaned: it is outside " + guardOrExcept);
            return;
        }
        File[] entries = new File(folder).listFiles();
        if (entries == null)
        {
            return;
        }
        for (File entry : entries)
        {
            if (except && guardOrExcept != null && entry.getName().contains(guardOrExcept))
            {
                continue;
            }
            deleteOlderThan(entry, maxDate);
        }
    }

    // /////
    // NAMES AND PATHS
    // /////

    /**
     * Ensures that a path ends with a file separator.
     * 
     * @param path the path (may be null)
     * @return the path ending with a separator; null or empty stays as is
     */
    public static String ensureLastFSEP(String path)
    {
        if (path == null || path.length() == 0 || path.endsWith("/") || path.endsWith("\\")
                || path.endsWith(File.separator))
        {
            return path;
        }
        return path + File.separator;
    }

    /**
     * @param path a path or an URL
     * @return the part after the last '/' or '\'
     */
    public static String getFileNameFromPath(String path)
    {
        if (path == null)
        {
            return null;
        }
        return path.substring(lastSeparatorIndex(path) + 1);
    }

    /**
     * @param path the path of a file or folder
     * @return the path of its parent folder, or null if it has none
     */
    public static String getParentFolderPath(String path)
    {
        return new File(path).getParent();
    }

    /**
     * @param path the path of a file or folder
     * @return the name of its parent folder, or null if it has none
     */
    public static String getParentFolderName(String path)
    {
        File parent = new File(path).getParentFile();
        return parent == null ? null : parent.getName();
    }

    /**
     * Removes the last segment of a path.
     * 
     * @param path the path of a file or folder
     * @return the path up to its last separator included ("" if there is none)
     */
    public static String removeLastFolder(String path)
    {
        return path.substring(0, lastSeparatorIndex(path) + 1);
    }

    /**
     * @param file a file or folder
     * @return its name, or its path for a root (which has no name)
     */
    public static String getFileName(File file)
    {
        String name = file.getName();
        return name.length() == 0 ? file.getPath() : name;
    }

    /**
     * @param path the path or name of a file
     * @return its extension without the dot, "" if it has none
     */
    public static String getFileExtension(String path)
    {
        String name = getFileNameFromPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Replaces the extension of a file name (or adds one).
     * 
     * @param fileName the path or name of a file
     * @param extension the new extension, without the dot
     * @return the file name with the new extension
     */
    public static String changeFileExtension(String fileName, String extension)
    {
        int dot = fileName.lastIndexOf('.');
        if (dot <= lastSeparatorIndex(fileName))
        {
            dot = fileName.length();
        }
        return fileName.substring(0, dot) + "." + extension;
    }

    /**
     * Removes the last occurrence of a separator and what follows it.
     * 
     * @param str the string
     * @param separator the separator, e.g. "."
     * @return the string before the last separator, or the string itself if it has none
     */
    public static String removeAfterLast(String str, String separator)
    {
        int index = str.lastIndexOf(separator);
        return index < 0 ? str : str.substring(0, index);
    }

    /**
     * Removes the spaces around a file name and the dots and spaces at its end, which some file systems
     * refuse.
     * 
     * @param fileName the file name
     * @return the trimmed file name
     */
    public static String trimFileName(String fileName)
    {
        String result = fileName.trim();
        int end = result.length();
        while (end > 0 && (result.charAt(end - 1) == '.' || result.charAt(end - 1) == ' '))
        {
            end--;
        }
        return result.substring(0, end);
    }

    /**
     * Turns any string into a file name: forbidden characters are replaced by '_', the name is trimmed and
     * cut to a maximum length.
     * 
     * @param name the string
     * @param maxLength the maximum length of the file name
     * @return the file name
     */
    public static String cleanupFileName(String name, int maxLength)
    {
        String result = trimFileName(antiWildcardString(name, '_'));
        if (result.length() > maxLength)
        {
            result = trimFileName(result.substring(0, maxLength));
        }
        return result;
    }

    /**
     * Replaces the characters forbidden in a file name (wildcards, separators, control characters).
     * 
     * @param str the string
     * @param replacement the character put in their place
     * @return the string without forbidden characters
     */
    public static String antiWildcardString(String str, char replacement)
    {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c < ' ' || FORBIDDENCHARS.indexOf(c) >= 0)
            {
                sb.append(replacement);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a local file name for a resource: the proposed name, made safe, or when it gives no usable
     * name, the last segment of the URL.
     * 
     * @param url the URL (or path) of the resource
     * @param name the proposed file name (e.g. title + extension)
     * @return a file name without separator nor forbidden character
     */
    public static String genFileNameFromURL(String url, String name)
    {
        String result = name == null ? "" : trimFileName(antiWildcardString(name, '_'));
        if (result.length() == 0 || result.startsWith("."))
        {
            String fromUrl = url;
            int end = fromUrl.indexOf('?');
            if (end >= 0)
            {
                fromUrl = fromUrl.substring(0, end);
            }
            end = fromUrl.indexOf('#');
            if (end >= 0)
            {
                fromUrl = fromUrl.substring(0, end);
            }
            result = trimFileName(antiWildcardString(getFileNameFromPath(fromUrl), '_'));
        }
        return result;
    }

    /**
     * Lists the files matching a path whose last segment holds the wildcards <code>*</code> and
     * <code>?</code>. Names are compared as the host file system does (ignoring case on Windows and Mac).
     * 
     * @param pattern the path with wildcards, e.g. "/a/b/*.kn"
     * @return the matching files, or null if the folder cannot be listed
     */
    public static File[] findWildcardFile(String pattern)
    {
        File patternFile = new File(pattern).getAbsoluteFile();
        File folder = patternFile.getParentFile();
        if (folder == null)
        {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        String name = patternFile.getName();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '*')
            {
                regex.append(".*");
            }
            else if (c == '?')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL;
        if (SystemProperties.isWindows() || SystemProperties.isMac())
        {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        final Pattern matcher = Pattern.compile(regex.toString(), flags);
        return folder.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return matcher.matcher(file.getName()).matches();
            }
        });
    }

    // /////
    // MEDIA TYPES
    // /////

    /**
     * @param fileName the path or name of a file
     * @return true if its extension is an allowed image extension
     */
    public static boolean isImage(String fileName)
    {
        String ext = getFileExtension(fileName);
        return ext.length() > 0 && AllowedExtensions.containsImage(ext);
    }

    /**
     * @param fileName the path or name of a file
     * @return true if its extension is an allowed audio extension
     */
    public static boolean isAudio(String fileName)
    {
        String ext = getFileExtension(fileName);
        return ext.length() > 0 && AllowedExtensions.containsAudio(ext);
    }

    /**
     * @param fileName the path or name of a file
     * @return true if its extension is an allowed video extension
     */
    public static boolean isVideo(String fileName)
    {
        String ext = getFileExtension(fileName);
        return ext.length() > 0 && AllowedExtensions.containsVideo(ext);
    }

    // /////
    // HASHES
    // /////

    /**
     * @param str a string
     * @return the MD5 of its UTF-8 bytes, in lower-case hexadecimal (32 characters)
     */
    public static String md5FromString(String str)
    {
        return digestFromString("MD5", str);
    }

    /**
     * @param str a string
     * @return the SHA-1 of its UTF-8 bytes, in lower-case hexadecimal (40 characters)
     */
    public static String sha1FromString(String str)
    {
        return digestFromString("SHA-1", str);
    }

    /**
     * Computes the MD5 of a file, reporting the percentage read.
     * 
     * @param path the path of the file
     * @param progress (optional) the progress indicator, asked for interrupts
     * @return the MD5 in lower-case hexadecimal, or an empty string if the read failed
     * @throws NoSuchAlgorithmException if MD5 is not available
     * @throws FileNotFoundException if the file does not exist
     * @throws ExceptionInterrupt if the user stopped the read
     */
    public static String md5FromFile(String path, ProgressIndicator progress) throws NoSuchAlgorithmException,
            FileNotFoundException, ExceptionInterrupt
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        File file = new File(path);
        long total = file.length();
        long done = 0;
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buf = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buf)) != -1)
            {
                if (progress != null && progress.isInterrupted())
                {
                    throw new ExceptionInterrupt();
                }
                digest.update(buf, 0, count);
                done += count;
                if (progress != null && total > 0)
                {
                    progress.progress(file.getName(), done * PERCENT / total, ProgressIndicator.PERCENT);
                }
            }
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            return "";
        }
        finally
        {
            closeQuietly(in);
        }
        return toHex(digest.digest());
    }

    /**
     * Computes the CRC32 of a file.
     * 
     * @param path the path of the file
     * @return the CRC32, or -1 if the file cannot be read
     * @throws FileNotFoundException if the file does not exist
     */
    public static long crc32FromFile(String path) throws FileNotFoundException
    {
        CRC32 crc = new CRC32();
        InputStream in = new FileInputStream(path);
        try
        {
            byte[] buf = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buf)) != -1)
            {
                crc.update(buf, 0, count);
            }
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            return -1;
        }
        finally
        {
            closeQuietly(in);
        }
        return crc.getValue();
    }

    // /////
    // TEXT FILES
    // /////

    /**
     * Reads a UTF-8 text file.
     * 
     * @param path the path of the file
     * @return its content, or null if it does not exist or cannot be read
     */
    public static String readTextFile(String path)
    {
        return readTextFile(path, "UTF-8");
    }

    /**
     * Reads a text file.
     * 
     * @param path the path of the file
     * @param charset the name of its charset
     * @return its content, or null if it does not exist or cannot be read
     */
    public static String readTextFile(String path, String charset)
    {
        if (path == null || !new File(path).isFile())
        {
            return null;
        }
        try
        {
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            return null;
        }
    }

    // /////
    // ZIP
    // /////

    /**
     * Extracts a zip file into a folder (created if needed).
     * 
     * @param zipFile the path of the zip file
     * @param destFolder the folder to extract into
     * @param progress (optional) the progress indicator; the extraction stops when it is interrupted
     * @param password not used: java.util.zip cannot read encrypted entries, so such an archive fails to
     *            extract (every caller passes null)
     * @throws ExceptionCantDecompressZipFile if the extraction fails
     */
    public static void extractZip(String zipFile, String destFolder, ProgressIndicator progress, String password)
            throws ExceptionCantDecompressZipFile
    {
        try
        {
            if (checkAndCreate(destFolder) == null)
            {
                throw new IOException("Can't create the folder " + destFolder);
            }
            ZipUtils.decompress(new File(zipFile), new File(destFolder), false, progress, null);
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            ExceptionCantDecompressZipFile ex = new ExceptionCantDecompressZipFile();
            MessageInfo info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", zipFile);
            info.addDetail(e.getMessage());
            ex.setMessageInfo(info);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Creates a zip file from a folder. The zip file is removed when the creation does not complete.
     * 
     * @param zipFile the path of the zip file to write
     * @param source the folder (or file) to compress
     * @param level the compression level (0-9)
     * @param totalSize the number of bytes to compress, for the progress
     * @param progress (optional) the progress indicator, asked for interrupts
     * @param contentsOnly if true, the entries are the content of the folder, not the folder itself
     * @throws ExceptionCantCreateZipFile if the creation fails
     * @throws ExceptionInterrupt if the user stopped the creation
     */
    public static void createZip(String zipFile, String source, int level, long totalSize,
            ProgressIndicator progress, boolean contentsOnly) throws ExceptionCantCreateZipFile, ExceptionInterrupt
    {
        try
        {
            ZipUtils.compress(new File(source), new File(zipFile), level, totalSize, progress, contentsOnly);
        }
        catch (IOException e)
        {
            new File(zipFile).delete();
            MessageStack.getInstance().addException(e);
            ExceptionCantCreateZipFile ex = new ExceptionCantCreateZipFile();
            MessageInfo info = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", zipFile);
            info.addDetail(e.getMessage());
            ex.setMessageInfo(info);
            ex.initCause(e);
            throw ex;
        }
        catch (ExceptionInterrupt e)
        {
            new File(zipFile).delete();
            throw e;
        }
    }

    // /////
    // ENCRYPTED FILES
    // /////

    /**
     * Reads and decrypts a file written by {@link #writeCryptedFile(String, byte[], Crypter)}.
     * 
     * @param path the path of the file
     * @param crypter the crypter holding the key
     * @return the clear content
     * @throws IOException if the file cannot be read or was not encrypted with this key
     */
    public static byte[] readCryptedFile(String path, Crypter crypter) throws IOException
    {
        byte[] crypted = Files.readAllBytes(new File(path).toPath());
        try
        {
            return crypter.decryptage(crypted);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Can't decrypt " + path, e);
        }
    }

    /**
     * Encrypts content and writes it to a file.
     * 
     * @param path the path of the file
     * @param content the clear content
     * @param crypter the crypter holding the key
     * @throws IOException if the file cannot be written
     */
    public static void writeCryptedFile(String path, byte[] content, Crypter crypter) throws IOException
    {
        Files.write(new File(path).toPath(), crypter.cryptage(content));
    }

    // /////
    // FOLDER CREATION
    // /////

    /**
     * Creates a folder and its missing parents.
     * 
     * @param path the path of the folder
     * @return the same path if the folder exists, null if it cannot be created
     */
    public static String checkAndCreate(String path)
    {
        if (path == null)
        {
            return null;
        }
        File folder = new File(path);
        if (folder.isDirectory() || folder.mkdirs() || folder.isDirectory())
        {
            return path;
        }
        return null;
    }

    // /////
    // PRIVATE
    // /////

    /**
     * Progress and interrupt of a copy.
     */
    private interface CopyProgress
    {
        boolean isInterrupted();

        void progress(long percent);
    }

    private static void copyWithProgress(String source, String target, CopyProgress progress)
            throws ExceptionCantCopyFile, ExceptionInterrupt
    {
        File sourceFile = new File(source);
        File targetFile = new File(target);
        long total = sourceFile.length();
        long done = 0;
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);
            byte[] buf = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buf)) != -1)
            {
                if (progress.isInterrupted())
                {
                    throw new ExceptionInterrupt();
                }
                out.write(buf, 0, count);
                done += count;
                if (total > 0)
                {
                    progress.progress(done * PERCENT / total);
                }
            }
            out.close();
            out = null;
            complete = true;
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            ExceptionCantCopyFile ex = new ExceptionCantCopyFile();
            MessageInfo info = new MessageInfo(2, "ERR-DD-FIL002", "$err.CantCopyFile", source);
            info.addDetail(e.getMessage());
            ex.setMessageInfo(info);
            ex.initCause(e);
            throw ex;
        }
        finally
        {
            closeQuietly(in);
            closeQuietly(out);
            if (!complete)
            {
                targetFile.delete();
            }
        }
    }

    /**
     * Deletes a file last modified before a date, or the old files below a folder and the folder if it is
     * left empty.
     */
    private static void deleteOlderThan(File entry, long maxDate)
    {
        if (entry.isDirectory() && !Files.isSymbolicLink(entry.toPath()))
        {
            File[] children = entry.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteOlderThan(child, maxDate);
                }
            }
            String[] left = entry.list();
            if (left != null && left.length == 0)
            {
                entry.delete();
            }
        }
        else if (entry.lastModified() < maxDate)
        {
            entry.delete();
        }
    }

    private static String digestFromString(String algorithm, String str)
    {
        try
        {
            return toHex(MessageDigest.getInstance(algorithm).digest(str.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 and SHA-1 are part of every Java platform
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            hex[2 * i] = HEXDIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEXDIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }

    private static boolean hasWildcard(String name)
    {
        return name.indexOf('*') >= 0 || name.indexOf('?') >= 0;
    }

    private static int lastSeparatorIndex(String path)
    {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addException(e);
            }
        }
    }
}
