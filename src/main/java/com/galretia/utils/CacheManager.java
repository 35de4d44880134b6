package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.httpclient.Cookie;

/**
 * 
 * Web URL caching management for the application
 * 
 * Singleton, locking on this
 */
public final class CacheManager
{
    private static final String CACHENAME = "cache.dat";
    /**
     * The index is written on the 21st change after a save, since cacheUpdated tests for more than
     * this value, not for equality.
     */
    private static final int MAXITEMNOCOMMIT = 20;
    /**
     * This is the minimum freshness given to every downloaded entry, 1,200,000 ms. Within it,
     * isCacheValid answers without an HTTP HEAD request.
     */
    private static final long FAKEEXPIRES = 1200 * 1000; // In ms : 20mins
    /**
     * 86,400,000 ms fits in an int, but multiplying it by a day count must be done in long: 30
     * days is 2,592,000,000 ms, beyond the int range.
     */
    private static final int DAYSTOMS = 24 * 3600 * 1000;
    /**
     * This is 1,048,576 bytes. Callers widen to long before multiplying, because 2048 MB computed
     * as an int would wrap to a negative value.
     */
    private static final int MBTOB = 1024 * 1024;

    // Index of the cache resources by key
    private Hashtable<String, CacheResource> cache;
    // Cache static instance
    private static CacheManager cacheManagerInstance;
    // Local path containing the cache
    private String cachePath;

    // Number of changes since the last save of the index
    private int changesSinceCommit = 0;
    // Cache index file name
    private String cacheFileName;
    // Calculate the size in bytes of the files in the cache
    private long totalSize = 0;
    // Size in bytes of all the cached files, including the manual delete ones
    private long fullTotalSize = 0;

    // Synchronize download by URL
    private Hashtable<String, Object> synchronizedURLs = new Hashtable<String, Object>();

    /**
     * Constructor
     */
    private CacheManager()
    {
        // The path is concatenated with file names without a separator, so it is expected to end
        // with one.
        cachePath = SystemProperties.getInstance().getDownloadCachePath();

        cache = new Hashtable<String, CacheResource>();
        cacheFileName = cachePath + CACHENAME;

        // Without an index file, the cache starts with the empty table created above.
        loadCache();
    }

    /**
     * Singleton instance
     * 
     * @return the cache manager
     */
    public static synchronized CacheManager getInstance()
    {
        // The method lock ensures that two first callers never build two managers, each with its
        // own index.
        if (cacheManagerInstance == null)
            cacheManagerInstance = new CacheManager();
        return cacheManagerInstance;
    }

    /**
     * Download a URL in the cache, return the downloaded local file
     * 
     * @param url
     *            to download
     * @return the local file in the cache where is downloaded the resource
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public String download(String url) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // The boolean result is dropped: the returned path is the same whether the file came from
        // the cache or from the network.
        download(url, cachePath + FileHelper.md5FromString(url), null, false, null, false);
        return cachePath + FileHelper.md5FromString(url);
    }

    /**
     * Download a URL in the cache, return the downloaded local file
     * 
     * @param url
     *            to download
     * @return the local file in the cache where is downloaded the resource
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public String download(String url, ProgressIndicator progress, boolean forceDownload) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        download(url, cachePath + FileHelper.md5FromString(url), progress, forceDownload, null, false);
        return cachePath + FileHelper.md5FromString(url);
    }

    /**
     * Download a URL in the cache, return the downloaded local file
     * 
     * @param url
     *            to download
     * @return the local file in the cache where is downloaded the resource
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public String download(String url, ProgressIndicator progress, boolean forceDownload,
            Cookie[] cookies) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        download(url, cachePath + FileHelper.md5FromString(url), progress, forceDownload, cookies, false);
        return cachePath + FileHelper.md5FromString(url);
    }

    /**
     * Download the url in parameter in the cache and return the full path
     * locally of the downloaded file
     * 
     * @param url
     *            to download
     * @param newDiskFileName
     *            local file name
     * @param forceDownload
     *            passed to the HTTP download
     * @return true if a new file in the cache
     * @throws ExceptionCantDownloadFile
     *             in case of failed download
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public boolean download(String url, String newDiskFileName,
            boolean forceDownload) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        return download(url, newDiskFileName, null, forceDownload, null, false);
    }

    /**
     * Download a URL in the cache, return false if is already in the cache and
     * not invalid
     * 
     * @param url
     *            to download
     * @param newDiskFileName
     *            name of the file to download
     * @return true if the resource was downloaded, false if taken from the
     *         cache
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public boolean download(String url, String newDiskFileName,
            ProgressIndicator progress,
            boolean forceDownload) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        return download(url, newDiskFileName, progress, forceDownload, null, false);
    }

    /**
     * Download a URL in the cache, return the downloaded local file
     * 
     * @param url
     *            to download
     * @param newDiskFileName
     *            local file name
     * @param manualDelete
     *            if set to true, the created file is only deleted explicitly by
     *            the manager
     * @return true if new in cache
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public boolean download(String url, String newDiskFileName,
            ProgressIndicator progress,
            boolean forceDownload,
            boolean manualDelete) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        return download(url, newDiskFileName, progress, forceDownload, null, manualDelete);
    }

    /**
     * Download a URL in the cache, return false if is already in the cache and
     * not invalid
     * 
     * @param url
     *            to download
     * @param newDiskFileName
     *            name of the file to download
     * @param progress
     *            indicator to be updated a precise the download size is given
     *            to the progress indicator
     * @param forceDownload
     *            passed to the HTTP download
     * @param cookies
     *            some cookies to use for the download
     * @param manualDelete
     *            if set to true, the created file is only deleted explicitly by
     *            the manager
     * @return true if the resource was downloaded, false if taken from the
     *         cache
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     * @throws ExceptionInterrupt
     *             in case the download is interrupted
     */
    public boolean download(String url, String newDiskFileName,
            ProgressIndicator progress,
            boolean forceDownload,
            Cookie[] cookies,
            boolean manualDelete) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        boolean debug = false;
        // PERF: Hold a lock only on the downloaded URL, not on the cache
        // because we don't want to lock download for other files
        Object l = null;

        // The per-URL lock object is looked up and created under the cache lock, so two threads
        // asking for the same URL always get the same object.
        synchronized (cache)
        {
            if (synchronizedURLs.containsKey(url))
                l = synchronizedURLs.get(url);
            else
            {
                l = new Object();
                synchronizedURLs.put(url, l);
            }
        }

        // Only callers of the same URL wait for each other, and the second one finds the entry the
        // first one stored. Downloads of other URLs run in parallel.
        synchronized (l)
        {
            // isCached has a side effect: an entry whose file is missing or empty is invalidated
            // here, and the request falls through to a download.
            if (isCached(url))
            {
                // This may perform an HTTP HEAD request once the stored expiry has passed.
                if (isCacheValid(url))
                {
                    // A valid entry is served even when its file lives elsewhere. The target gets
                    // a copy and the index still points at the original file.
                    CacheResource c = getCacheResource(url);

                    // Update last access date for the cache resource
                    c.touch();

                    // The cache is valid and the file is cached, check if the
                    // file are on the same location else just copy
                    if (!FileHelper.fileExist(newDiskFileName) ||
                            newDiskFileName.compareTo(c.getLocalFileName()) != 0)
                    {
                        // Cache is found but must be copied elsewhere
                        File sourceFile = new File(c.getLocalFileName());
                        File targetFile = new File(newDiskFileName);

                        // If the copy fails, the URL is fetched again into the target. updateCache
                        // then points the entry at the target, and the index no longer refers to
                        // the earlier cached file.
                        try
                        {
                            FileHelper.copy(sourceFile, targetFile);

                            if (debug)
                                MessageStack.getInstance().addText("downloading (from cache + copy) " + url);
                        }
                        catch (IOException e)
                        {
                            // Can't copy the cached file: download the file
                            forceDownload(url, newDiskFileName, 0, progress, forceDownload, cookies, manualDelete);
                            if (debug)
                                MessageStack.getInstance().addText("downloading (cache copy failed) " + url);
                            return true;
                        }
                    }
                    else
                    {
                        if (debug)
                            MessageStack.getInstance().addText("downloading (from cache) " + url);
                    }

                    // False means nothing was fetched from the network, even when a copy was
                    // written to newDiskFileName.
                    return false;
                }
                else
                {
                    // No need to check if we must force the download if the
                    // cache is invalidated. Download the file
                    forceDownload(url, newDiskFileName, 0, progress, forceDownload, cookies, manualDelete);

                    if (debug)
                        MessageStack.getInstance().addText("downloading (cache invalidated) " + url);
                    return true;
                }
            }
            else
            {
                // We don't have the resource, do a download
                forceDownload(url, newDiskFileName, 0, progress, forceDownload, cookies, manualDelete);

                if (debug)
                    MessageStack.getInstance().addText("downloading (not cached) " + url);
                return true;
            }
        }
    }

    /**
     * Check if the cache is still valid
     * 
     * @param url
     *            of the resource to check
     * @return true if this cache entry is not under no cache condition
     */
    public boolean isCacheValid(String url)
    {
        // Check that this file are cached
        if (isCached(url))
        {
            // Get the cache info
            CacheResource c = getCacheResource(url);
            // Now check the expire headers
            Date now = new Date();
            // A negative expiry counts as already expired, which sends the check on to the HTTP
            // HEAD request below.
            Date expire = c.getExpires() < 0 ? now : new Date(c.getExpires());

            // Still within the expiry, so the entry is valid without any network access.
            if (expire.after(now))
                return true;

            // Check if a newer version of this file exist
            if (isNewerVersionHTTP(c))
                return false;

            // This is reached when the server gives no newer Last-Modified date or the HEAD
            // request fails, so an unreachable server leaves the cached copy usable.
            return true;
        }
        return false;
    }

    /**
     * Manage the download cycle
     * 
     */
    private void forceDownload(String url,
            String newDiskFileName,
            int timeOut,
            ProgressIndicator progress,
            boolean forceNew,
            Cookie[] cookies,
            boolean manualDelete) throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // On failure or interruption the existing entry is invalidated before the exception is
        // rethrown. That also deletes its previous file unless it is marked for manual delete.
        try
        {
            WebResourceDescriptor c =
                    DownloadFileFromURL.downloadHTTP(url, newDiskFileName, 0, progress, true, forceNew, cookies);
            // This is reached only when the download did not throw, so an interrupted transfer is
            // never recorded in the index.
            updateCache(c, newDiskFileName, manualDelete);
        }
        catch (ExceptionCantDownloadFile e)
        {
            // Invalidate the cache entry for this file
            invalidate(url);
            throw e;
        }
        catch (ExceptionInterrupt e)
        {
            invalidate(url);
            throw e;
        }
    }

    /**
     * Request an HTTP head
     * 
     * @param c
     *            A cache resource
     * @return If there is a newer version of this file on the internet
     */
    private boolean isNewerVersionHTTP(CacheResource c)
    {
        // A null head is read as a failed request.
        Map head = DownloadFileFromURL.getHTTPResponseHead(c.getUrl());
        if (head != null)
        {
            Date mD = DownloadFileFromURL.getResponseDateHeader(head, "last-modified");

            // A response without Last-Modified is treated as newer, so such resources are
            // downloaded again on every check after their expiry.
            if (mD != null)
                return mD.after(new Date(c.getDate()));
            else
                return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Update the cache with this new cached file
     * 
     * @param c
     *            The descriptor of the new downloaded resource
     * @param newDiskFileName
     *            Destination file name
     */
    private void updateCache(WebResourceDescriptor c, String newDiskFileName, boolean manualDelete)
    {
        synchronized (cache)
        {
            // For an existing entry, the old length is removed from the totals before being
            // replaced, so the counters hold the new length only once.
            CacheResource cacheResource = getCacheResource(c.getUrl());
            // The manualDelete flag is only set when the entry is created; refreshing an existing
            // entry keeps its original flag.
            if (cacheResource == null)
            {
                // New cache entry
                cacheResource = new CacheResource(c, manualDelete);
                // The entry is keyed by the MD5 of the URL, the same key getCacheResource
                // computes.
                cache.put(genKey(c.getUrl()), cacheResource);
            }
            else
            {
                if (cacheResource.isManualDelete() == false)
                    // Decrease cache size
                    totalSize -= cacheResource.getFileLength();

                fullTotalSize -= cacheResource.getFileLength();

                // Update cache entry
                cacheResource.setDate(c.getDate());
                cacheResource.setContentType(c.getContentType());
                cacheResource.setContentDisposition(c.getContentDisposition());
                cacheResource.setFileLength(c.getFileLength());
            }
            long expire = c.getExpires();
            // Force the expires to an arbitrary value for urls without cache
            // directives
            long nowTime = new Date().getTime();
            // Expiry is at least 20 minutes from now. A server expiry 5 minutes away becomes now +
            // 1,200,000 ms, while one 2 hours away is kept; zero or negative expiries also get the
            // 20 minutes.
            if (expire <= 0 || expire < (nowTime + FAKEEXPIRES))
                expire = nowTime + FAKEEXPIRES;
            cacheResource.setExpires(expire);
            // The entry now points at the file just written, even if it was previously cached at
            // another path.
            cacheResource.setLocalFileName(newDiskFileName);
            cacheResource.touch();

            if (cacheResource.isManualDelete() == false)
                // Update cache size
                totalSize += cacheResource.getFileLength();

            fullTotalSize += cacheResource.getFileLength();
        }

        // This is called after leaving the cache lock. The other methods lock this before cache,
        // and cacheUpdated may save, which takes both.
        cacheUpdated();
    }

    /**
     * Increment the commit file counter and commit the file if necessary
     */
    private synchronized void cacheUpdated()
    {
        changesSinceCommit++;
        // saveCache resets the counter to 0.
        if (changesSinceCommit > MAXITEMNOCOMMIT)
            saveCache();
    }

    /**
     * Generate a key for the cache
     * 
     * @param url
     *            The url of the resource
     * @return the MD5 of the url
     */
    private String genKey(String url)
    {
        // The same value serves as index key and, in the single-URL download overloads, as the
        // local file name.
        return FileHelper.md5FromString(url);
    }

    /**
     * Get the cache resource for this URL
     * 
     * @param url
     *            The url to get
     * @return null if not found
     */
    public CacheResource getCacheResource(String url)
    {
        String key = genKey(url);
        // Returns null when absent. Hashtable synchronizes the lookup itself.
        return cache.get(key);
    }

    /**
     * Check that the url is cached
     * 
     * @param url
     *            to check
     * @return true if the url is cached
     */
    public synchronized boolean isCached(String url)
    {
        CacheResource rez = getCacheResource(url);
        if (rez == null)
            return false;

        // Also ensure that the file is here
        String fileName = rez.getLocalFileName();
        // A zero-length file counts as missing. Invalidating it also deletes that file unless it
        // is marked for manual delete.
        if (!FileHelper.fileExist(fileName) || FileHelper.getFileSize(fileName) <= 0)
        {
            // Anomaly: remove the entry from the cache
            invalidate(url);
            return false;
        }

        return true;
    }

    /**
     * Save the Hashtable to the file, lock the caller to ensure a global commit
     */
    public synchronized void saveCache()
    {
        synchronized (cache)
        {
            // Nothing is written when no change was counted since the last save or load.
            if (changesSinceCommit == 0)
                return;

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try
            {
                fos = new FileOutputStream(cacheFileName);
                oos = new ObjectOutputStream(fos);

                // The count and the iteration run under the table's own monitor, which Hashtable
                // methods also use, so no entry is added or removed in between.
                int nbItems = cache.size();

                Set<String> keys = cache.keySet();

                // File layout: an int count, then key and resource objects in pairs. loadCache
                // reads them in the same order, so both must change together.
                oos.writeInt(nbItems);

                for (String k : keys)
                {
                    oos.writeObject(k);

                    CacheResource c = cache.get(k);
                    oos.writeObject(c);
                }
            }
            catch (FileNotFoundException e)
            {
                MessageStack.getInstance().addException(e);
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addException(e);
            }
            finally
            {
                try
                {
                    if (oos != null)
                    {
                        oos.flush();
                        oos.close();
                    }
                    if (fos != null)
                    {
                        fos.flush();
                        fos.close();
                    }
                }
                catch (IOException e)
                {
                    MessageStack.getInstance().addException(e);
                }
            }

            changesSinceCommit = 0;
        }
    }

    /**
     * Load the cache info from the cache file
     */
    public synchronized void loadCache()
    {
        // Without an index file, the current table is left as is.
        if (!FileHelper.fileExist(cacheFileName))
            return;

        // Empty the cache
        cache = new Hashtable<String, CacheResource>();

        synchronized (cache)
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try
            {
                fis = new FileInputStream(cacheFileName);
                ois = new ObjectInputStream(fis);

                int nbItems = ois.readInt();

                for (int i = 0; i < nbItems; i++)
                {
                    // A failed or unreadable item is logged and the loop goes on with the next
                    // one.
                    try
                    {
                        String k = (String) ois.readObject();
                        CacheResource c = (CacheResource) ois.readObject();

                        // Entries whose file has disappeared are dropped and not counted in the
                        // sizes.
                        if (c.getLocalFileName() != null && FileHelper.fileExist(c.getLocalFileName()))
                        {
                            // A zero access date would make the entry look older than any day
                            // limit in clean, so it is set to now.
                            if (c.getLastAccessDate() == 0)
                                // update last access date
                                c.touch();
                            // Update the index cache
                            cache.put(k, c);

                            // Calculate statistics
                            if (c.isManualDelete() == false)
                                totalSize += c.getFileLength();

                            fullTotalSize += c.getFileLength();
                        }

                    }
                    catch (IOException e)
                    {
                        MessageStack.getInstance().addException(e);
                    }
                    catch (ClassNotFoundException e)
                    {
                        MessageStack.getInstance().addException(e);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                MessageStack.getInstance().addException(e);
            }
            catch (IOException e)
            {
                MessageStack.getInstance().addException(e);
            }
            finally
            {
                try
                {
                    // Closing the object stream also closes the file stream it wraps, so only one
                    // of them is closed.
                    if (ois != null)
                        ois.close();
                    else if (fis != null)
                        fis.close();
                }
                catch (IOException e)
                {
                    MessageStack.getInstance().addException(e);
                }
            }

            changesSinceCommit = 0;
        }
    }

    /**
     * Invalidate the cache for this url
     * 
     * @param url
     *            URL to be removed
     */
    public void invalidate(String url)
    {
        // Unknown URLs are ignored.
        CacheResource c = getCacheResource(url);
        if (c != null)
            invalidate(c);
    }

    /**
     * Invalidate the cache for this resource
     * 
     * @param c
     *            Cache resource to be removed
     */
    private synchronized void invalidate(CacheResource c)
    {
        // Removal goes through the values view because callers may hold only the resource, not its
        // key.
        synchronized (cache)
        {
            // The index is keyed by string, remove the entry by its value
            cache.values().remove(c);

            // Update cache statistics
            totalSize -= c.getFileLength();

            fullTotalSize -= c.getFileLength();

            // Delete the file on the disk?
            String fileName = c.getLocalFileName();

            // Files marked for manual delete stay on disk; only the index entry and its size are
            // dropped.
            if (c.isManualDelete() == false)
            {
                if (FileHelper.fileExist(fileName))
                    FileHelper.fileDelete(fileName);
            }
        }
    }

    /**
     * Return the total size of the cache
     * 
     * @return The size of the current weight of the cache
     */
    public long getTotalSize()
    {
        return totalSize;
    }

    /**
     * Return the total size of the cache, without considering the manual delete
     * resources
     * 
     * @return The size of the current weight of the cache
     */
    public long getFullTotalSize()
    {
        return fullTotalSize;
    }

    /**
     * Clean the cache relying to the properties settings
     */
    public synchronized void clean()
    {
        // Get security settings parameters
        int nbDays = ApplicationProperties.getInstance().getIntValue(20, "CACHENBDAYS");
        // The defaults are 20 days and 200 MB, that is 209,715,200 bytes. The cast to long comes
        // before the multiplication.
        long maxFileCache = (long) ApplicationProperties.getInstance().getIntValue(200, "CACHEMAXSIZE") * MBTOB;

        synchronized (cache)
        {
            // A day count of zero or below disables age-based removal. With 20 days, entries last
            // accessed more than 1,728,000,000 ms ago are removed.
            if (nbDays > 0)
            {
                // This compare the LAST ACCESS DATE, and delete the file if the
                // last access of this file is greater than the number of days
                long minDateMs = new Date().getTime() - (long) nbDays * DAYSTOMS;

                // Iterate over a copy, invalidate removes entries
                Vector<String> keys = new Vector<String>(cache.keySet());
                for (String k : keys)
                {
                    CacheResource c = cache.get(k);
                    // Manual-delete entries are never removed by age.
                    if (c != null && c.isManualDelete() == false && c.getLastAccessDate() < minDateMs)
                    {
                        invalidate(c);
                        changesSinceCommit++;
                    }
                }
            }

            // Delete the least recently accessed cache files if the size limit
            // is reached (manual delete entries are kept), sort files from
            // oldest to most recent access
            if (maxFileCache > 0 && totalSize > maxFileCache)
            {
                // Only entries counted in totalSize are candidates. A size limit of 0 or below
                // turns this step off.
                Vector<CacheResource> v = new Vector<CacheResource>();

                Set<String> keys = cache.keySet();
                for (String k : keys)
                {
                    CacheResource c = cache.get(k);
                    if (c != null && c.isManualDelete() == false)
                        v.add(c);
                }

                Collections.sort(v, new Comparator<CacheResource>()
                {
                    @Override
                    public int compare(CacheResource arg0, CacheResource arg1)
                    {
                        long l0 = arg0.getLastAccessDate();
                        long l1 = arg1.getLastAccessDate();
                        // The values are compared instead of subtracted, since a long difference
                        // cast to int could change sign and break the order.
                        return (l0 < l1) ? -1 : (l0 > l1) ? 1 : 0;
                    }
                });

                // Remove files from the oldest to the newest, while the
                // totalsize is greater than the max
                for (Iterator<CacheResource> i = v.iterator(); i.hasNext() && totalSize > maxFileCache;)
                {
                    // The loop stops as soon as the size is back within the limit, so the most
                    // recently used entries are kept.
                    CacheResource c = i.next();
                    invalidate(c);
                    changesSinceCommit++;
                }

            }

            // Finally, commit changes
            cacheUpdated();

            // Also clean the incomplete downloads folder
            FileHelper.cleanFolderOlderThan(SystemProperties.getInstance().getDownloadCachePath()
                    + "uncomplete" + File.separatorChar, new Date().getTime() - (long) nbDays * DAYSTOMS,
                    false, SystemProperties.DOWNLOADCACHEPATH);
        }
    }

    /**
     * Delete all the cache resources, even the ones which have manual delete to
     * true
     */
    public synchronized void wipe()
    {
        synchronized (cache)
        {
            // Iterate over a copy, invalidate removes entries
            Vector<String> keys = new Vector<String>(cache.keySet());
            // Every entry is dropped from the index, manual-delete ones included, though
            // invalidate keeps those files on disk.
            for (String k : keys)
            {
                CacheResource c = cache.get(k);
                if (c != null)
                {
                    invalidate(c);
                    changesSinceCommit++;
                }
            }

            // Finally, commit changes (wipe to 0)
            cacheUpdated();
        }

        // Also clean the cache folder on the disk
        FileHelper.cleanFolder(SystemProperties.getInstance().getDownloadCachePath(), false,
                SystemProperties.DOWNLOADCACHEPATH);
    }

    /**
     * Return the base path of the cache
     * 
     * @return the cache path
     */
    public String getCachePath()
    {
        return cachePath;
    }

    /**
     * Check if the mime type of the given url is ok, query the URL if the
     * cached entry is not valid
     * 
     * @param url
     *            to check
     * @param mimeType
     *            expected, if the mimetype contains this type, this will
     *            return true
     * @return true if the mime type is good
     * @throws ExceptionCantDownloadFile
     *             in case the download can't be done
     */
    public boolean checkMimeType(String url, String mimeType) throws ExceptionCantDownloadFile
    {
        String dText = null;
        // An uncached or stale URL is checked against a freshly fetched descriptor, which may
        // reach the network. Otherwise the stored content type is used.
        if (!isCacheValid(url))
        {
            WebResourceDescriptor d = DownloadFileFromURL.getWebResourceDescriptor(url);
            if (d != null)
                dText = d.getContentType();
        }
        else
        {
            dText = getInstance().getCacheResource(url).getContentType();
        }

        // This is a case-insensitive substring match, so an expected "image" accepts "image/png".
        if (dText != null && dText.toLowerCase().contains(mimeType.toLowerCase()))
            return true;

        // The text "null" only fills the message when no content type was obtained.
        if (dText == null)
            dText = "null";
        String f = LocaleMessageManager.getInstance().getMessage("$err.IncorrectFileType",
                new String[] { url, mimeType, dText.toLowerCase() });

        // Not the good type, abort the process
        MessageInfo info = new MessageInfo(2, "ERR-DD-URL002", "$err.URLLoadingError", f);
        // A mismatch is reported on the message stack and then thrown, so the method never returns
        // false.
        MessageStack.getInstance().addMessage(info);

        ExceptionCantDownloadFile ex = new ExceptionCantDownloadFile();
        ex.setMessageInfo(info);
        ex.fillInStackTrace();
        throw ex;
    }
}
