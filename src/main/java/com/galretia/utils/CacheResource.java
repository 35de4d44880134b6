package com.galretia.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Instances are written to the index file by ObjectOutputStream, so these fields and those of the
 * parent descriptor form the on-disk format.
 */
public final class CacheResource extends WebResourceDescriptor implements Serializable
{
    /**
     * Changing this value makes existing index entries fail to read, and loadCache logs and skips
     * them.
     */
    private static final long serialVersionUID = 2019738103899722690L;

    // Cache returned resource local file name
    private String localFileName;
    // Last access, used to control the number of days here
    private long lastAccessDate;

    // Do not delete this file automatically
    private boolean manualDelete;

    /**
     * Constructor
     * 
     * @param url
     *            The ID of the cache resource
     */
    CacheResource(String url)
    {
        super(url);
    }

    /**
     * Constructor
     * 
     * @param c
     *            descriptor for this file
     * @param manualDelete
     *            if true, the file is not deleted automatically
     */
    CacheResource(WebResourceDescriptor c, boolean manualDelete)
    {
        super(c);
        // There is no setter, so the manual-delete flag is fixed for the life of the entry.
        this.manualDelete = manualDelete;
    }

    /**
     * Gives the local file name to access the resource
     * 
     * @return the local file name
     */
    public String getLocalFileName()
    {
        return localFileName;
    }

    /**
     * Set the local fila name of this resource
     * 
     * @param localFileName
     *            the local file name
     */
    public void setLocalFileName(String localFileName)
    {
        this.localFileName = localFileName;
    }

    /**
     * Set last access to now
     */
    public void touch()
    {
        this.lastAccessDate = new Date().getTime();
    }

    /**
     * Gives the last access date in ms since 1970
     * 
     * @return the last access date
     */
    public long getLastAccessDate()
    {
        return lastAccessDate;
    }

    /**
     * Does this opened file should be deleted manually
     * 
     * @return true if the file is only deleted manually
     */
    public boolean isManualDelete()
    {
        return manualDelete;
    }
}
