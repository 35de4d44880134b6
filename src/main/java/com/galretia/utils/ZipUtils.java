package com.galretia.utils;

import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Collection of utilities for zip files.
 */
public final class ZipUtils
{
    /**
     * A constant indicating the buffer size .
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * The constructor.
     */
    private ZipUtils()
    {

    }

    /**
     * Compress a given file by a Zip Output Stream.
     * 
     * @param zipOut Zip Output Stream for the ZIPfile
     * @param path String for path
     * @param file1 File to compress
     * @param totalSize Total Size for the entire compression job (for progress indicator)
     * @param processed processed size
     * @param pi the progress indicator
     * @throws IOException when reading the file or writing the archive fails
     * @throws ExceptionInterrupt when user stop job
     */
    public static void compressFile(final ZipOutputStream zipOut,
                                    final String path,
                                    final File file1,
                                    final long totalSize,
                                    final long[] processed,
                                    final ProgressIndicator pi ) throws IOException, ExceptionInterrupt
    {
        // Adds file1, or a directory and everything under it, as entries named path plus name.
        // processed is a one-element array so the running byte count carries across recursive
        // calls. totalSize must be positive for a meaningful percentage; for example, 4096 of
        // 16384 bytes reports 25.
        byte[] tmpBuf = new byte[BUFFER_SIZE];
        String entName =
                new StringBuffer().append(path).append(file1.getName())
                        .toString();
        // The trailing '/' is what makes ZipEntry.isDirectory return true when the archive is read
        // back.
        if (file1.isDirectory() && entName.length() > 0)
        {
            entName = new StringBuffer().append(entName).append('/').toString();
        }
        CRC32 tmpCSum = new CRC32();
        tmpCSum.reset();
        ZipEntry zipEntry = new ZipEntry(entName);
        zipEntry.setSize(file1.length());
        zipEntry.setTime(file1.lastModified());
        // An empty name, such as that of a root directory, gets no entry of its own, but its
        // children still get entries under their own names.
        if (entName != null && entName.length() > 0)
        {
            // putNextEntry also closes the previous entry, so no explicit closeEntry is needed
            // between files.
            zipOut.putNextEntry(zipEntry);
        }
        if (file1.isDirectory())
        {
            File[] children = file1.listFiles();
            if (children == null)
            {
                // listFiles returns null when the directory cannot be read, and that aborts the
                // whole archive.
                throw new IOException("Can't list the folder " + file1); //$NON-NLS-1$
            }
            for (File f : children)
            {
                compressFile(zipOut, entName.toString(), f, totalSize, processed, pi);
                // Checking after each child lets a directory stop between files, not only in the
                // middle of one.
                if (pi != null && pi.isInterrupted())
                {
                    throw new ExceptionInterrupt();
                }
            }
        }
        else
        {
            InputStream contents = new BufferedInputStream(new FileInputStream(file1));
            try
            {
                int count;
                while (-1 != (count = contents.read(tmpBuf)) && (pi == null || !pi.isInterrupted()))
                {
                    tmpCSum.update(tmpBuf, 0, count);
                    zipOut.write(tmpBuf, 0, count);
                    processed[0] += count;
                    if (pi != null)
                    {
                        if (pi.isInterrupted())
                        {
                            throw new ExceptionInterrupt();
                        }
                        pi.progress(zipEntry.getName(),
                                    (long)((double)processed[0]
                                            / (double)totalSize * 100.0),
                                    1);
                    }
                }
                zipEntry.setCrc(tmpCSum.getValue());
            }
            finally
            {
                contents.close();
            }
        }
    }

    /**
     * Create a ZIP file from one or more archives.
     * 
     * @param source File to compress.
     * @param target Zip file to create.
     * @param level the compression level
     * @param totalSize filesize to be compressed
     * @param pi sub progress indicator
     * @param contentsOnly do not compress the whole folder - only the content
     *            of it
     * @throws IOException when reading the files or writing the archive fails
     * @throws ExceptionInterrupt when user stop job
     */
    public static void compress(final File source, final File target,
                                final int level, final long totalSize,
                                final ProgressIndicator pi,
                                final boolean contentsOnly) throws IOException, ExceptionInterrupt
    {
        // Compress the files
        File relSource = source.getCanonicalFile();
        // The canonical source makes a path such as "." yield the real directory name for entries.
        // The target file is created or truncated. With contentsOnly, the children become
        // top-level entries and the folder itself gets none. The stream is closed in finally even
        // on interruption, so a partial archive stays at target.
        ZipOutputStream zipOut =
                new ZipOutputStream(new FileOutputStream(target));
        zipOut.setMethod(ZipOutputStream.DEFLATED);
        // Valid Deflater levels are 0 to 9, or -1 for the default; any other value makes setLevel
        // throw IllegalArgumentException.
        zipOut.setLevel(level);
        // This single byte counter is shared by every recursive compressFile call.
        long[] processed = { 0 };
        try
        {
            if (!contentsOnly)
            {
                compressFile(zipOut, "", relSource, totalSize, processed, pi); //$NON-NLS-1$
            }
            else
            {
                File[] allFile = relSource.listFiles();
                if (allFile != null && allFile.length > 0)
                {
                    for (int i = 0; i < allFile.length; i++)
                    {
                        compressFile(zipOut, "", allFile[i], totalSize, processed, pi); //$NON-NLS-1$
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (ExceptionInterrupt e)
        {
            throw e;
        }
        finally
        {
            zipOut.close();
        }
    }

    /**
     * Decompress a file (Zip format).
     * 
     * @param source zipped file with every thing inside.
     * @param target the destination directory
     * @param killSrcFile delete src file after
     * @param p the progress indicator
     * @param msg a String to show on progress bar
     * @throws IOException when reading the archive or writing the files fails
     */
    public static void decompress(final File source, final File target,
                                  final boolean killSrcFile,
                                  final ProgressIndicator p,
                                  final String msg) throws IOException
    {
        // ZipFile.size reads the entry count from the central directory. On OutOfMemoryError, the
        // entries are counted by streaming through the archive instead. The count is used only for
        // per-file progress.
        int amount = 0;
        try
        {
            ZipFile zipFile = new ZipFile(source);
            amount = zipFile.size();
            zipFile.close();
        }
        catch (OutOfMemoryError e)
        {
            MessageStack.getInstance().addText(e.getMessage());
            // count the entries manually
            amount = getZipEntriesCount(source, p);
        }
        ZipInputStream zipIn =
                new ZipInputStream(new BufferedInputStream(new FileInputStream(source.getCanonicalFile())));
        // Byte-based progress compares an estimate of the compressed bytes consumed against the
        // archive file length.
        double estimatedRead = source.length();
        double readSoFar = 0;
        double currentEntryRatio = 0d;
        int uncompressedFilesCount = 0;
        boolean progressPerFileRead = true;
        ZipEntry zipEntry;
        try
        {
            while (null != (zipEntry = zipIn.getNextEntry())
                    && (p == null || !p.isInterrupted()))
            {
                if (zipEntry.getName() == null || zipEntry.getName().length() == 0)
                {
                    // Do nothing...
                    continue;
                }
                // Progress is counted per file until the first entry whose compressed and
                // uncompressed sizes are both known and differ; from then on it is counted per
                // byte. Because && binds tighter than ||, once the flag is false this branch runs
                // for every later entry. ZipInputStream may report sizes as -1 before an entry is
                // read, which is why the > 0 tests are there.
                currentEntryRatio = 1d;
                // once an entry has differing compressed and uncompressed
                // sizes, progress is computed from the bytes read instead of
                // the number of files
                if (!progressPerFileRead
                        || zipEntry.getCompressedSize() != zipEntry.getSize()
                        && zipEntry.getCompressedSize() > 0
                        && zipEntry.getSize() > 0)
                {
                    progressPerFileRead = false;
                    // Scales uncompressed bytes back to compressed ones. An entry of 1000 bytes
                    // stored in 250 gives 0.25, so reading 8192 bytes adds 2048 to readSoFar.
                    currentEntryRatio =
                            (double)zipEntry.getCompressedSize()
                                    / (double)zipEntry.getSize();
                }
                File f =
                        new File(target.getCanonicalPath(), zipEntry.getName());
                // Any entry that resolves outside target, for example through "../", makes the
                // whole call fail. Files extracted before that entry are kept.
                if (!isInsideDirectory(target, f))
                {
                    throw new IOException("Entry is outside of the target directory: " //$NON-NLS-1$
                            + zipEntry.getName());
                }
                // An existing file is removed before writing. A non-empty existing directory
                // cannot be deleted and is reused by mkdirs.
                if (f.exists())
                {
                    f.delete();
                }
                // Directory entries count toward uncompressedFilesCount but report no progress.
                if (zipEntry.isDirectory())
                {
                    f.mkdirs();
                    uncompressedFilesCount++;
                }
                else
                {
                    if (f.getParentFile() != null)
                    {
                        FileHelper.checkAndCreate(f.getParent());
                    }
                    OutputStream os =
                            new BufferedOutputStream(new FileOutputStream(f));
                    String reading = zipEntry.getName();
                    if (msg != null && msg.length() > 0)
                    {
                        reading = msg;
                    }
                    if (!progressPerFileRead && p != null)
                    {
                        p.progress(reading,
                                   (long)(readSoFar
                                           / estimatedRead * 100.0),
                                   1);
                    }
                    try
                    {
                        int count;
                        byte[] buf = new byte[BUFFER_SIZE];
                        while (-1 != (count = zipIn.read(buf)))
                        {
                            os.write(buf, 0, count);
                            readSoFar += (currentEntryRatio * count);
                            if (!progressPerFileRead && p != null)
                            {
                                reading = zipEntry.getName();
                                if (msg != null && msg.length() > 0)
                                {
                                    reading = msg;
                                }
                                p.progress(reading,
                                           (long)(readSoFar
                                                   / estimatedRead * 100.0),
                                           1);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException while copying requests deletion of the partial file and
                        // aborts the extraction.
                        f.delete();
                        throw e;
                    }
                    finally
                    {
                        os.close();
                    }

                    // Progress is reported before the count is incremented, so 4 files report 0,
                    // 25, 50 and 75.
                    if (progressPerFileRead && p != null)
                    {
                        reading = zipEntry.getName();
                        if (msg != null && msg.length() > 0)
                        {
                            reading = msg;
                        }
                        p.progress(reading,
                                   (long)((double)uncompressedFilesCount
                                           / (double)amount * 100.0),
                                   1);
                    }
                    uncompressedFilesCount++;
                }
            }
        }
        finally
        {
            zipIn.close();
        }
        // An interrupted run stops at the next entry and keeps the source file.
        if (killSrcFile && (p == null || !p.isInterrupted()))
        {
            source.delete();
        }
    }

    /**
     * Checks whether a file lies within the given directory.
     * 
     * @param dir the directory
     * @param f the file to check
     * @return true if the file is the directory or lies below it
     * @throws IOException when the canonical paths cannot be resolved
     */
    private static boolean isInsideDirectory(final File dir, final File f) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links before the comparison. The separator is
        // appended so that "/tmp/out2" does not count as inside "/tmp/out".
        String dirPath = dir.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Counts the entries of a zip file.
     * 
     * @param zipFile the file to parse the entries
     * @param p the progress indicator
     * @return the amount of entries
     */
    private static int getZipEntriesCount(final File zipFile,
                                           final ProgressIndicator p )
    {
        // Counts only entries with non-empty names, matching the entries decompress processes. Any
        // I/O error is logged and yields 0. Progress messages show the running count while the
        // progress value stays at 0.
        int amount = 0;
        if (p != null)
        {
            p.progress(LocaleMessageManager.getInstance().getMessage("$ui.Initialisation"), //$NON-NLS-1$
                       0,
                       1);
        }
        ZipInputStream zipIn;
        try
        {
            zipIn =
                    new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile.getCanonicalFile())));
        }
        catch (FileNotFoundException e)
        {
            MessageStack.getInstance().addException(e);
            return 0;
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            return 0;
        }

        String[] amountStr = new String[] { "0" }; //$NON-NLS-1$
        if (p != null)
        {
            p.progress(LocaleMessageManager.getInstance().getMessage("$ui.CountingFiles", amountStr), //$NON-NLS-1$
                       0,
                       1);
        }
        ZipEntry zipEntry;
        try
        {
            while (null != (zipEntry = zipIn.getNextEntry()))
            {
                if (zipEntry.getName() == null || zipEntry.getName().length() == 0)
                {
                    // Do nothing...
                    continue;
                }
                amount++;
                if (p != null)
                {
                    amountStr[0] = String.valueOf(amount);
                    p.progress(LocaleMessageManager.getInstance().getMessage("$ui.CountingFiles", //$NON-NLS-1$
                                                                             amountStr),
                               0,
                               1);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            MessageStack.getInstance().addException(e);
            amount = 0;
        }
        catch (IOException e)
        {
            MessageStack.getInstance().addException(e);
            amount = 0;
        }
        finally
        {
            try
            {
                zipIn.close();
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addException(e);
                amount = 0;
            }
        }
        return amount;
    }
}
