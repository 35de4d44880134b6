/*
 * Describes one RSS feed: its channel metadata, its local icon files and its state in the
 * directory, with identity, hashing and ordering all based on the feed URL. loadRSS reads the feed
 * through RSSChannel into a cache file named after the id and copies title, link, description,
 * language, explicit rating, date and remote image into the fields. getIconName and getBigIconName
 * take the remote image, download it through CacheManager to an i_<id>.png file at most once per
 * hour, and scale it to 32 or 64 pixel copies whose paths are then remembered. repoStatus and
 * hidden are stored here for RSSDirectory, which uses them to hide factory feeds instead of
 * deleting them.
 */
package com.galretia.persistentmodel;

import com.galretia.basetype.RSSChannel;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.utils.CacheManager;
import com.galretia.utils.CacheResource;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.Serializable;
import java.util.Date;

import org.eclipse.swt.widgets.Display;

public final class RSSReference implements Comparable<RSSReference>, Serializable {
    
	/**
	 * Keeps the serialized form compatible as long as this value stays the same.
	 */
	private static final long serialVersionUID = -2034795571745669100L;

	/**
     * Type of podcast
     */
    public static final int TYPE_UNKNOWN = -1;
    /**
     * No type
     */
    public static final int TYPE_NONE = 0;
    /**
     * Text feed
     */
    public static final int TYPE_TEXT = 5;

    // RSS name
    private String title;
    
    // RSS description
    private String description;

    // RSS language
    private String language;
    
    // RSS explicit rating
    private String explicit;
    
    // Type of RSS
    private int type = TYPE_UNKNOWN;

    // RSS URL
    private String rssURL;

    // Web site url
    private String htmlURL;
    
    // Remote url of channel icon
    private String image;
    
    // id of this rss
    private String id;
    
    // Local filepath of icon used by this podcast
    private String icon = null;
    /**
     * Cached paths of the 32 and 64 pixel copies; null means not yet resolved or unavailable, and
     * the getters set them back to null when the file is missing.
     */
    private String icon32 = null;
    private String icon64 = null;
    
    // Last publication date of the RSS channel
    private Date date = null;
    

    // Icon sizes in pixels
    private static final int SIZE32 = 32;
    /**
     * Passed to GCUtils.scaleImage as the target size for the big icon.
     */
    private static final int SIZE64 = 64;

    // 1 hour
    private static final long ICONVALIDITYDELAY = 3600 * 1000;
    
    /**
     * loaded becomes true only after a successful loadRSS; error reflects the channel's own error
     * flag or a failed load.
     */
    private boolean loaded = false;
    private boolean error = false;
    

    /**
     * Holds RSSDirectory.REPO_FACTORY or REPO_USER; RSSDirectory reads it to decide between hiding
     * and removing a feed.
     */
    private int repoStatus;
    
    /**
     * Set for factory feeds removed by the user; such feeds stay in their category but no longer
     * make it count as non-empty.
     */
    private boolean hidden;
    
    
    
    
    
    
    public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
        this.description = description;
    }


	/**
	 * The channel is cached at the podcache path as rss_<id>.xml, so id should be set before
	 * calling. On success every metadata field is overwritten from the channel and the channel is
	 * returned to the caller.
	 */
	public RSSChannel loadRSS (ProgressIndicator pi)    throws ExceptionCantLoadFlowHistory {
		String fileName = SystemProperties.getInstance ().getPodcachePath ()
	            +"rss_" + this.id + ".xml";
		
		try {
			RSSChannel channel = new RSSChannel ();
			channel.setOnlyPodcast (false);
			// Downloads or reads the feed into fileName, reporting progress through pi.
			channel.load (this.rssURL, fileName, pi);
			
			this.setTitle          (channel.getTitle ());
			this.setHtmlURL        (channel.getLink ());
			this.setDescription    (channel.getDescription ());
			this.setLanguage       (channel.getLanguage ()); 
			this.setExplicit       (channel.getExplicit ());
			this.setDate           (channel.getLastDate ());
			this.image = channel.getImage ();
				
			// Any successfully loaded channel makes the type TYPE_TEXT.
			this.calcType (channel);
			
			this.loaded = true;
			// A channel can load yet still flag an error, so error may be true even with loaded
			// true.
			this.error  = channel.isError ();
			return channel;
			
		} catch (GalreTiaException e) {
		    // fatal error
		    error = true;
		    
		    // Keeps an earlier title when there is one, otherwise falls back to the feed URL so
		    // the entry still has a label.
		    if ( title!=null) {
		        this.setTitle (title);
		    }
		    else {
		        this.setTitle (rssURL);
		    }
		    this.setDescription ("");
		    this.setLanguage ("");
		    this.setExplicit ("");		    
			this.setType (TYPE_UNKNOWN);
			
            // An ExceptionCantLoadFlowHistory is rethrown as it is, without posting a message.
            if (e instanceof ExceptionCantLoadFlowHistory) {
                throw (ExceptionCantLoadFlowHistory) e;
            }
            
            // Other failures post a localized message naming the URL onto the MessageStack and are
            // then rethrown as ExceptionCantLoadFlowHistory carrying the original message info and
            // cause.
            String errMsg = LocaleMessageManager.getInstance ().getMessage ("$err.CantLoadURL",
                    new String [] { this.rssURL });
            MessageInfo msgInfo = new MessageInfo (2, "ERR-DD-RSS001",
                    "$err.RSSLoadingError", errMsg);
            MessageStack.getInstance ().addMessage (msgInfo);
            ExceptionCantLoadFlowHistory exCantLoad = new ExceptionCantLoadFlowHistory ();
            exCantLoad.setMessageInfo (e.getMessageInfo ());
            exCantLoad.initCause (e.getCause ());
            throw exCantLoad;			
		}
	}
	
	
	
    /**
     * Download icon (only if the cached copy has been accessed more than
     * {@link #ICONVALIDITYDELAY} milliseconds ago)
     * @throws ExceptionCantDownloadFile 
     * @throws ExceptionInterrupt 
     */
    synchronized private  boolean downloadIcon () throws ExceptionCantDownloadFile, ExceptionInterrupt {
    	
        // Example: with a cached copy last accessed 30 minutes ago, 1,800,000 ms is within the
        // 3,600,000 ms window, so nothing is downloaded and false is returned; after 2 hours the
        // image is fetched again.
        CacheResource cr = CacheManager.getInstance ().getCacheResource (image);
        if (cr != null) {
            long now = new Date ().getTime ();
            if (cr.getLastAccessDate () >= (now - ICONVALIDITYDELAY)) {
                CacheManager.getInstance ().checkMimeType (image, "image");
                return false;
            }
        }

    	// Downloads the remote image into the local i_<id>.png path; the returned flag tells
    	// loadIcon whether the scaled copy needs rebuilding. The image MIME type is checked on
    	// both paths.
    	boolean res = CacheManager.getInstance ().download (image, this.icon, false);
        CacheManager.getInstance ().checkMimeType (image, "image");
    	
        return res;
    }
    
    /**
     * Load icon image from remote location
     */
    private void loadIcon (final Display pDisplay) {

        // The full-size icon path is set even when there is no remote image, so
        // hasPropertiesFilled can pass once any icon load has been attempted.
        this.icon = SystemProperties.getInstance ().getPodcachePath ()
        + "i_" + this.id + ".png";
        boolean download = false;

        if ( this.image != null ) {
        	// Images of length 0 or 1 are skipped, which leaves icon32 null and no download
        	// attempted.
        	if ( this.image.length () > 1 ) {
	            icon32 = SystemProperties.getInstance ().getPodcachePath ()
	            + "i32_" + this.id + ".png";
	        
        	    try {
        	        // telecharger icon ds CACHEFILES et scaler
        	        // avec une image nulle (vide) on n'obtient
        	        // jamais rien!
        	        download = this.downloadIcon ();
        	    } catch (GalreTiaException e) {
                    MessageStack.getInstance ().addText
                        ("PodcastReference.java:153 Podcast icon not found at " + this.image + " (defaulting)");
        	        // On a download failure the method returns with icon32 still holding its path;
        	        // getIconName clears it afterwards when that file does not exist.
        	        return;
        	    }
        	}
        }
        
        if ( FileHelper.fileExist (this.icon) ) {
            // Rescales only when a new image was just downloaded or the 32 pixel file is missing;
            // a failed scale clears icon32 so callers get null.
            if ( icon32!= null &&
                (download || !FileHelper.fileExist (icon32)) &&
                !GCUtils.scaleImage (pDisplay, this.icon, icon32, SIZE32, 1) ) {
                    icon32 = null;
            }
        } else {
        	// Without the full-size file there is nothing to scale from, so no small icon is
        	// offered.
        	icon32 = null;
        }
    }

    /**
     * Load the large icon image from remote location
     */
    private void loadBigIcon (final Display pDisplay) {

        // Same steps as loadIcon, producing the 64 pixel i64_<id>.png copy instead.
        this.icon = SystemProperties.getInstance ().getPodcachePath ()
        + "i_" + this.id + ".png";
        boolean download = false;

        if ( this.image != null ) {
            if ( this.image.length () > 1 ) {
	            icon64 = SystemProperties.getInstance ().getPodcachePath ()
	            + "i64_" + this.id + ".png";
	        
	            try {
	                // telecharger icon ds CACHEFILES et scaler
	                // avec une image nulle (vide) on n'obtient
	                // jamais rien!
	                download = this.downloadIcon ();
	            } catch (GalreTiaException e) {
	                MessageStack.getInstance ().addText
                    ("PodcastReference.java:192 Podcast icon not found at " + this.image + " (defaulting)");
	                return;
		        }
            }
        }
        
        // Rescales to 64 pixels under the same conditions as loadIcon and clears icon64 when there
        // is no source file or scaling fails.
        if ( FileHelper.fileExist (this.icon) ) {
            if ( icon64!= null &&
                    (download || !FileHelper.fileExist (icon64)) &&
                    !GCUtils.scaleImage (pDisplay, this.icon, icon64, SIZE64, 0) ) {
                    icon64 = null;
            }
        } else {
        	icon64 = null;
        }
    }

    /**
     * Is this pdcst got all properties needed for display
     * @return true if pdcst reference can be displayed (title, image)
     */
    public boolean hasPropertiesFilled () {
        // Requires a non-empty title, an icon path set by one of the icon loads, a feed URL and a
        // known type; type -1 is TYPE_UNKNOWN.
        return (    ( title != null && title.length () > 0 )
                 && ( icon  !=  null ) 
                 && ( null  !=  rssURL )
                 && ( type  != -1 )
        );
    }
    
    /**
     * Returns the icon rescaled to 32 x 32 pixels
     * @param display display reference
     * @return rescaled icon or null if failed to scale an image for any reason
     */
    public String getIconName (final Display display) {

        String file;
        
        // Once resolved, the path is returned without touching the disk again.
        if (icon32 != null) {
            return icon32;
        }
        
        // An existing 32 pixel file from an earlier run is reused without downloading; only when
        // it is absent is loadIcon run.
        file = SystemProperties.getInstance ().getPodcachePath () + "i32_" + this.id + ".png";
        if (FileHelper.fileExist (file)) {
            icon32 = file;
        } else {
            loadIcon (display);
        }
        
        // Final check that the remembered path points to a real file, so callers receive either an
        // existing path or null.
        if (icon32 != null) {
            if (!FileHelper.fileExist (icon32)) {
                icon32 = null;
            }
        }    
        
        return icon32;
    }


    public String getBigIconName (final Display display) {
        
        String file;
        
        // Same lookup order as getIconName, applied to the 64 pixel file and loadBigIcon.
        if (icon64 != null) {
            return icon64;
        }
        
        file = SystemProperties.getInstance ().getPodcachePath () + "i64_" + this.id + ".png";
        if (FileHelper.fileExist (file)) {
            icon64 = file;
        } else {
            loadBigIcon (display);
        }
        
        if (icon64 != null) {
            if (!FileHelper.fileExist (icon64)) {
                icon64 = null;
            }
        }    
        
        return icon64;
    }

    public String getLanguage () {
        return language;
    }

    public void setLanguage ( String pLanguage ) {
        this.language = pLanguage;
    }

    public String getTitle () {
        return title;
    }

    public void setTitle ( String pTitle ) {
        this.title = pTitle;
    }

    public String getHtmlURL () {
        return htmlURL;
    }

    public void setHtmlURL ( String pHtmlURL ) {
        this.htmlURL = pHtmlURL;
    }

    public String getRssURL () {
        return rssURL;
    }

    public void setRssURL ( String pRssURL ) {
            this.rssURL = pRssURL;
    }

	public String getId() {
		return this.id;
	}

	public void setId( String pId) {
		this.id = pId;
	}

    public String getExplicit() {
        return this.explicit;
    }

    public void setExplicit(String pExplicit) {
        this.explicit = pExplicit;
    }

    public boolean isLoaded() {
        return loaded;
    }
    
    public boolean isError () {
        return error;
    }

    
    /**
     * A null channel leaves the current type unchanged.
     */
    private void calcType (RSSChannel channel) {
        if (channel != null) {
            this.type = RSSReference.TYPE_TEXT;
        }
    }


    
    /**
     * @return <code>TYPE_TEXT</code> once loaded, <code>TYPE_UNKNOWN</code> otherwise
     */
    public int getType () {
        return this.type;
    }

    public void setType ( int podcastType ) {
        this.type =  podcastType;
    }

    
    public int getRepoStatus () {
        return repoStatus;
    }

    public void setRepoStatus (int repoStatus) {
        this.repoStatus = repoStatus;
    }

    public boolean isHidden () {
        return hidden;
    }

    public void setHidden (boolean hidden) {
        this.hidden = hidden;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals (final Object pOther) {
        // Equality depends only on rssURL, so two references with different titles or ids but the
        // same URL are equal; rssURL must be non-null on this object.
        if ( this == pOther ) {
            return true;
        }

        // Prevents unsafe cast
        if ( ( pOther == null ) 
                || ( pOther.getClass () != this.getClass () ) ) {
            return false;
        }

        // We know that pOther is of the right type
        RSSReference podcast = (RSSReference) pOther;

        if ( podcast != null ) {
            return rssURL.equals (podcast.rssURL);
        }
        
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode () {
        // Consistent with equals, since both use only rssURL; a null rssURL throws
        // NullPointerException here.
        return rssURL.hashCode ();
    }
    
    /**
     * Compares RSS URLs
     */
    public int compareTo (final RSSReference pOther) {
        // Orders references by the natural String order of their feed URLs.
        return rssURL.compareTo (pOther.rssURL);
    }

    public Date getDate () {
        return date;
    }

    public void setDate (Date date) {
        this.date = date;
    }
}
