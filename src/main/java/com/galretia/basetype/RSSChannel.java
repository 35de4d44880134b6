/*
 * Holds one RSS channel's header fields and its item list, fills them through load, which
 * downloads through the cache manager and hands the file to a SAX parser, and writes them back out
 * with save as an RSS XML file. Load failures push a message onto the shared message stack,
 * invalidate the cache entry and always end in an exception. mergeChannels combines a stored
 * channel with a freshly loaded one. The updateMediaRefTags pair copies channel and item data onto
 * a media reference. The onlyPodcast flag, when set, filters which items the copy constructor,
 * addItem and insertItemAt keep.
 */
package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.DateHelper;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

public final class RSSChannel 
{
    public  static final String EXPLICIT_YES = "yes";
    public  static final String EXPLICIT_CLEAN = "clean"; 
    public  static final String EXPLICIT_NO = "no";
    
    private String			  title = "";
    private String			  link  = "";
    private String			  description = "";
    private String			  language = "";
    private String			  copyright = "";
    /**
     * Unlike the other text fields, image starts as null, so save writes no image element until a
     * value is set.
     */
    private String			  image;
    private String			  keywords = "";
    private String            explicit = "";
    private Date              lastDate;
    private Date   		      pubDate;
    private List<RSSItem>     rssItems;
    private CustomTags        customTags = new CustomTags();
    /**
     * Must be set before items are added, because filtering only happens at insertion time; items
     * already in the list are not removed when it changes.
     */
    private boolean           onlyPodcast = false;
    /**
     * Set by a failed load, except when the failure came from a user interrupt.
     */
    private boolean           error = false;
    
    public RSSChannel()
    {
        rssItems = new ArrayList<RSSItem>();
    }
    
    /**
     * Builds an independent copy: strings are re-created, dates are cloned and custom tags are
     * copied through setCustomTags. Items are copied one by one with the RSSItem copy constructor.
     */
    public RSSChannel(RSSChannel copy)
    {
        if (copy.title!=null)
            title = new String(copy.title);
        if (copy.link!=null)
            link = new String(copy.link);

        if (copy.description!=null)
            description = new String(copy.description);

        if (copy.language!=null)
            language = new String(copy.language);
        if (copy.copyright!=null)
            copyright = new String(copy.copyright);
        if (copy.image!=null)
            image = new String(copy.image);
        if (copy.keywords!=null)
            keywords = new String(copy.keywords);
        if (copy.explicit!=null)
            explicit= new String(copy.explicit);
        if (copy.lastDate!=null)
            lastDate= (Date)copy.lastDate.clone();
        if (copy.pubDate!=null)
            pubDate= (Date)copy.pubDate.clone();
        
        // When the source has no custom tags, the default empty CustomTags of this instance is
        // kept.
        if (copy.getCustomTags()!=null)
            setCustomTags(copy.getCustomTags());
        
        // onlyPodcast is copied before the item loop so that the same podcast filter applies to
        // the copied items.
        onlyPodcast = copy.onlyPodcast;
        rssItems = new ArrayList<RSSItem>();
        for (int i=0; i<copy.rssItems.size(); i++)
        {
            RSSItem item= copy.rssItems.get(i); 
            if (!onlyPodcast || item.isPodcastItem())
                rssItems.add(new RSSItem(item));
        }
    }

    /**
     * Never returns normally. A null cause or any cause other than an interrupt marks the channel
     * as failed; for example, an empty downloaded file passes null and sets error to true.
     */
    void cantLoadFlowHistory(String url, Exception e)throws com.galretia.exceptions.ExceptionCantLoadFlowHistory
    { 
    	if ((e == null) || (!(e instanceof com.galretia.exceptions.ExceptionInterrupt)))
    		error = true;
        cantLoadFlowHistory(url, com.galretia.utils.LocaleMessageManager.getInstance().getMessage("$err.CantLoadURL", new String[]{url}), e);
    }
    
    /**
     * Records the failure as a level 2 message on the shared stack and keeps the original
     * exception as its cause. It also drops the cache entry for the source so the next load
     * fetches it again, then throws.
     */
    private void cantLoadFlowHistory(String url, String msg, Exception e)throws com.galretia.exceptions.ExceptionCantLoadFlowHistory
    { 
        MessageInfo errMsg = new MessageInfo(2, "ERR-DD-RSS001",
                                             "$err.RSSLoadingError",
                                             msg);
        MessageStack.getInstance().addMessage(errMsg);
        ExceptionCantLoadFlowHistory ex = new ExceptionCantLoadFlowHistory();
        ex.setMessageInfo(errMsg);
        
        if (e!=null) ex.initCause(e);
    	com.galretia.utils.CacheManager.getInstance().invalidate(url);
        throw ex;
    }

    public void load(String url)throws com.galretia.exceptions.ExceptionCantLoadFlowHistory
    {
        load(url, null, null);
    }
    
    /**
     * A null url does nothing. A valid URL is downloaded first: into localFileNameIfDownloading
     * when that is non-empty, otherwise into a file the cache manager picks and returns. Anything
     * else is treated as a local path. A missing file returns silently, while an empty file raises
     * ExceptionCantLoadFlowHistory. The parser receives the original url along with the local
     * file.
     */
    public void load(String url, String localFileNameIfDownloading, ProgressIndicator progress)throws com.galretia.exceptions.ExceptionCantLoadFlowHistory
    {
        if (url==null) return;

        String dataSource = url;
        if (HTTPUtils.isValidURL(dataSource))
        {
        	try
        	{   
    		    String dataURL = dataSource;
                if (localFileNameIfDownloading!=null && !localFileNameIfDownloading.equals(""))
    		    {
    		    	com.galretia.utils.CacheManager.getInstance().download(dataURL, localFileNameIfDownloading, 
    		    			progress, false);
                    dataSource = localFileNameIfDownloading;
    		    }
    		    else
                	dataSource = com.galretia.utils.CacheManager.getInstance().download(dataURL, progress, false);
        	}
        	catch (ExceptionCantDownloadFile e1) 
        	{
        		// Both catch branches rethrow through cantLoadFlowHistory, so checkInterrupt and
        		// parsing are never reached after a failed download.
        		cantLoadFlowHistory(dataSource, e1);
        	}
        	catch (com.galretia.exceptions.ExceptionInterrupt e) 
        	{
        		cantLoadFlowHistory(dataSource, e);
        	}
    	}
        
        // Checked after the download so that a cancel requested while downloading stops the load
        // before parsing.
        checkInterrupt(progress, dataSource);
        
        if (!FileHelper.fileExist(dataSource)) 
            return;
        
        File s = new File(dataSource);
        
        if (s.length() == 0)
            cantLoadFlowHistory(dataSource, null);

        // SAX parser
        RSSParserSAX parser = new RSSParserSAX(this);
        parser.parse(s, url);
    }
    
    /**
     * A null progress never interrupts. When interrupted, the ExceptionInterrupt is only built as
     * the cause, so cantLoadFlowHistory leaves the error flag false and throws
     * ExceptionCantLoadFlowHistory.
     */
    private void checkInterrupt(ProgressIndicator progress, String dataSource)throws com.galretia.exceptions.ExceptionCantLoadFlowHistory
    {
        if (progress!=null && progress.isInterrupted())
        {
            String errMsg = com.galretia.utils.LocaleMessageManager.getInstance().getMessage("$err.UserInterrupt");

            MessageInfo errMsgInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", errMsg);
            MessageStack.getInstance().addMessage(errMsgInfo);
            ExceptionInterrupt ex = new ExceptionInterrupt();
            ex.setMessageInfo(errMsgInfo);
            ex.fillInStackTrace();
            cantLoadFlowHistory(dataSource, ex);
        }        
    }
    
    public String getCopyright() { 
        return(copyright);
    }

    public String getDescription() {
        return(description);
    }
    
    public String getImage() {
        return(image);
    }
    
    public String getLanguage() {
        return(language);
    }
    

    public String getLink() {
        return(link);
    }

    public String getTitle() {
        return(title);
    }

    public String getKeywords() {
        return(keywords);
    }
    
    public String getExplicit() {
        return(explicit);
    }
    
    /**
     * Returns the live list, so callers that change it change this channel.
     */
    public List<RSSItem> getRssItems() {
        return(rssItems);
    }
    
    /**
     * Sorts in place, newest date first. A null date counts as the epoch, so undated items end up
     * after dated ones; for example, dates of Jan 5, none and Jan 10 sort to Jan 10, Jan 5, then
     * the undated item.
     */
    public static void sortItems(List<RSSItem> ritems)
    {
        Collections.sort(ritems,new Comparator<RSSItem>(){
              public int compare(RSSItem item1, RSSItem item2)
              {
                  Date date1= item1.getDate();
                  Date date2= item2.getDate();
                  if (date1==null) date1= new Date(0);
                  if (date2==null) date2= new Date(0);
                  return(-date1.compareTo(date2));
             } 
         });
    }
    
	public void sortItems()
	{
		sortItems(rssItems);
	}
	
	/**
	 * Sorts a shallow copy, leaving the order of this channel's own list unchanged.
	 */
	public List<RSSItem> getSortedRssItems()
	{
		List<RSSItem> ritems= new ArrayList<RSSItem>();
		for (RSSItem ri: rssItems)
			ritems.add(ri);
		sortItems(ritems);
		return(ritems);
	}
	
    /**
     * Builds a DOM with an rss root and a single channel element, then writes it to the given
     * path. It returns false only when the DOM registry cannot be created; otherwise it returns
     * whatever XMLWriter.writeDoc reports. Fields that still hold their "" default are written as
     * empty elements, because only null fields are skipped.
     */
    public boolean save(String podCastRSSXML)
    {
		Document 			   document;
		Element 			   xmlChannel;
		
	    // XML document root
		// ------------------
		DOMImplementationRegistry domReg;
		
		try {
			domReg = DOMImplementationRegistry.newInstance();
		} catch (Exception e1) {
			 MessageInfo msgInfo = new MessageInfo(2, 
	                 "ERR-DD-XML002", 
	                 "$err.ProblemSavingXML",  
	                 podCastRSSXML);
			 msgInfo.addDetail(e1.getMessage());
			 MessageStack.getInstance().addMessage(msgInfo);
			 return(false);
		}            
        // The namespace is an empty string and the doctype is null, so the itunes-prefixed
        // elements below are created without a namespace declaration.
        document=domReg.getDOMImplementation("XML 1.0").createDocument("","rss",null);
	    
	    xmlChannel = document.createElement("channel");
        
	    if (getTitle() != null)
		{
	    	Element xmlElement = document.createElement("title");
	    	xmlElement.setTextContent(getTitle());
	    	xmlChannel.appendChild(xmlElement);
		}
	    
	    if (getLink() != null)
		{
	    	Element xmlElement = document.createElement("link");
	    	xmlElement.setTextContent(getLink());
	    	xmlChannel.appendChild(xmlElement);
		}

        // The genre, album, artist and podcast name elements are written only when the custom-tags
        // feature is on.
        if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
		{
	        if (getCustomTags().getGenre() != null)
			{
		    	Element xmlElement = document.createElement("category");
		    	xmlElement.setTextContent(getCustomTags().getGenre());
		    	xmlChannel.appendChild(xmlElement);
			}
			if (getCustomTags().getAlbum() != null)
			{
		    	Element xmlElement = document.createElement("tagAlbum");
		    	xmlElement.setTextContent(getCustomTags().getAlbum());
		    	xmlChannel.appendChild(xmlElement);
			}
	        if (getCustomTags().getArtist() != null)
			{
		    	Element xmlElement = document.createElement("tagArtist");
		    	xmlElement.setTextContent(getCustomTags().getArtist());
		    	xmlChannel.appendChild(xmlElement);
			}

			if (getCustomTags().getPodcastName() != null)
			{
		    	Element xmlElement = document.createElement("podcastName");
		    	xmlElement.setTextContent(getCustomTags().getPodcastName());
		    	xmlChannel.appendChild(xmlElement);
			}
		}

		if (getDescription() != null)
		{
	    	Element xmlElement = document.createElement("description");
	    	xmlElement.setTextContent(getDescription());
	    	xmlChannel.appendChild(xmlElement);
		}
		
	    if (getLanguage() != null)
		{
	    	Element xmlElement = document.createElement("language");
	    	xmlElement.setTextContent(getLanguage());
	    	xmlChannel.appendChild(xmlElement);
		}
		 
	    if (getCopyright() != null)
		{
	    	Element xmlElement = document.createElement("copyright");
	    	xmlElement.setTextContent(getCopyright());
	    	xmlChannel.appendChild(xmlElement);
		}
	    
	    if (getImage() != null)
		{
			Element xmlImgElement = document.createElement("image");
			Element xmlElement = document.createElement("url");
	    	xmlElement.setTextContent(getImage());
			xmlImgElement.appendChild(xmlElement);
			xmlChannel.appendChild(xmlImgElement);
		}
	    
        if (getKeywords() != null)
	    {
	        Element xmlElement = document.createElement("itunes:keywords");
	        xmlElement.setTextContent(getKeywords());
	        xmlChannel.appendChild(xmlElement);
	    }

	    if (getExplicit() != null)
	    {
	        Element xmlElement = document.createElement("itunes:explicit");
	        xmlElement.setTextContent(getExplicit());
	        xmlChannel.appendChild(xmlElement);
	    }
	    
	
	    if (getPubDate() != null)
		{
	    	Element xmlElement = document.createElement("pubDate");
	    	xmlElement.setTextContent(DateHelper.formatRFC822(getPubDate()));
	    	xmlChannel.appendChild(xmlElement);
		}


		// Each item appends its own elements to the channel in list order, so the saved file keeps
		// the current item order.
		for (int i=0; i<rssItems.size(); i++)
		{
		    RSSItem rssItem= rssItems.get(i);
		    rssItem.save(document, xmlChannel);
		}
		
		// The channel is attached to the root only after all of its children are built.
		Element root = document.getDocumentElement();
		root.appendChild(xmlChannel);
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.setDocument(document);
        return(xmlWriter.writeDoc(podCastRSSXML));
    }
    
    public Date getLastDate() {
        return(lastDate);
    }

    public Date getPubDate() {
        return(pubDate);
    }

    /**
     * Similarity is decided by RSSItem.equals, and the first match wins.
     */
    private boolean containsSimilarItem(RSSItem ri)
    {
    	for (RSSItem rInd: rssItems)
    		if (rInd.equals(ri))
    			return(true);
    	return(false);
    }
    
    private RSSItem getSimilarItem(RSSItem ri)
    {
    	for (RSSItem rInd: rssItems)
    		if (rInd.equals(ri))
    			return(rInd);
    	return(null);
    }
    
    /**
     * Returns the items of this channel that the argument channel does not contain. mergeChannels
     * uses it to keep entries that have dropped out of a fresh download.
     */
    public List<RSSItem> getNewItemsOnly(RSSChannel newChannelItems)
    {
    	List<RSSItem> newRI= new ArrayList<RSSItem>();
    	for (RSSItem thisRI: rssItems)
        {
    		boolean containItem= newChannelItems.containsSimilarItem(thisRI);
            if (!containItem)
            	newRI.add(thisRI);
        }
    	return(newRI);
    }

    /**
     * An item rejected by the podcast filter is dropped silently. List.add(index) throws
     * IndexOutOfBoundsException when i is outside 0..size.
     */
    public void insertItemAt(RSSItem newItem, int i) 
    {
        if (!onlyPodcast || newItem.isPodcastItem())
            rssItems.add(i, newItem);
    }

    public void addItem(RSSItem newItem) 
    {
        if (!onlyPodcast || newItem.isPodcastItem())
            rssItems.add(newItem);
    }
    
    void setCopyright(String copyright) {
        this.copyright = copyright;
    }
    

    void setDescription(String description) {
        this.description = description;
    }
    
    void setExplicit(String explicit) {
        this.explicit = explicit;
    }
    
    void setImage(String image) {
        this.image = image;
    }
    
    void setKeywords(String keywords) {
        this.keywords = keywords;
    }
    
    void setLanguage(String language) {
        this.language = language;
    }

    void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    void setLink(String link) {
        this.link = link;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the given list itself rather than a copy, and no podcast filtering is applied.
     */
    public void setRssItems(List<RSSItem> newRSS)
    {
    	rssItems= newRSS;
    }

    /**
     * A null item list counts as empty.
     */
    public boolean isEmpty()
    {
        if (rssItems!=null)
            return(rssItems.size()==0);
        return(true);
    }

    public boolean isPodcast()
    {
        for (RSSItem rssItem: rssItems)
        {
            if (rssItem.isPodcastItem())
                return(true);
        }
        return(false);
    }

	public boolean isOnlyPodcast() {
		return onlyPodcast;
	}

	public void setOnlyPodcast(boolean onlyPodcast) {
		this.onlyPodcast = onlyPodcast;
	}
	
	/**
	 * Returns true as soon as any item reports the given enclosure type code; with no items the
	 * result is false.
	 */
	private boolean hasTypeContent(int type)
	{
		for (RSSItem item: rssItems)
		{
			if (item.getEnclosureType()==type)
				return true;
		}
		return (false);
	}
	
	public boolean hasVideoContent() 
	{
		return(hasTypeContent(3));
    }
	
    public boolean hasImageContent() 
    {
    	return(hasTypeContent(1));
    }
    
    public boolean hasAudioContent()
    {
    	return(hasTypeContent(2));
    }
    
    public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	/**
	 * Mutates and returns newChannelItems. With a null current channel, the new channel comes back
	 * unchanged. For example, if current holds A and B and new holds B and C, the result is B and
	 * C, followed by A as an old-only item, and then the whole list is re-sorted newest first.
	 */
	public static RSSChannel mergeChannels(RSSChannel currentChannelItems, RSSChannel newChannelItems)
	{
		RSSChannel result= newChannelItems;
		
		if (currentChannelItems!=null)
		{
			List<RSSItem> newRI = currentChannelItems.getNewItemsOnly(newChannelItems);
			sortItems(newRI);
			List<RSSItem> newRIAll= newChannelItems.getSortedRssItems();
            if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
            {
				for (RSSItem rItem: newRIAll)
				{
					// With custom tags enabled, each fresh item takes over the custom title of its
					// matching stored item, so titles edited earlier survive a reload.
					RSSItem item= currentChannelItems.getSimilarItem(rItem);
					if (item!=null)
					    rItem.setCustomTitle(item.getCustomTitle());
				}
            }
			for (int i=0; i<newRI.size(); i++)
				newRIAll.add(newRI.get(i));
			
			result.setRssItems(newRIAll);
			result.sortItems();
            if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
			    result.setCustomTags(currentChannelItems.getCustomTags());
		}
		
		return(result);
	}

	/**
	 * mediaRef must not be null. The channel title becomes the album and the link becomes the
	 * artist, each only when non-null. In podcast-only mode the data source is set, and the genre
	 * is filled only when it is empty.
	 */
	public void updateMediaRefTags(MediaReference mediaRef)
	{
		if (title!=null)
			mediaRef.setAlbum(title);
		
		if (link!=null)
			mediaRef.setArtist(link);
		
		if (image!=null)
			mediaRef.setImage(image);
		
		if (onlyPodcast)
		{
            if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
				mediaRef.setPodcastName(getCustomTags().getPodcastName());
			mediaRef.setDataSourceName("Podcast");
			if (mediaRef.getGenre()==null || mediaRef.getGenre().length()==0)
				mediaRef.setGenre("Podcast");
		}
		
		// Runs in every case, including when no channel field was copied.
		mediaRef.setPreserveFileName(false);
	}

	/**
	 * Applies the channel-wide tags first, then item data. Album, artist, image, description and
	 * year are filled only when still empty or zero. The title is always overwritten, and so is
	 * the genre when the custom-tags feature is on.
	 */
	public void updateMediaRefTags(MediaReference mediaRef, RSSItem rssItem)
	{
		if (mediaRef!=null)
		{
			updateMediaRefTags(mediaRef);
			String title= null;
			String artist= null;
			String mediaref= null;
            Calendar cal = null;
    		int year= 0;
    		
			// With custom tags on, the custom album and artist overwrite what the first call set,
			// even when they are null; a null custom value then also disables the fallback below.
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
			{
				String customTag= getCustomTags().getAlbum();
				title= customTag;
				mediaRef.setAlbum(customTag);
				customTag= getCustomTags().getArtist();
				artist= customTag;
				mediaRef.setArtist(customTag);
			}
			else
			{
				title = getTitle();
				artist= getLink();
			}
			mediaref= getImage();

			// The year comes from the item date in the default time zone. It stays 0 when the item
			// has no date, which skips the year update at the end.
			if (rssItem.getDate() != null)
            {
	            cal = new GregorianCalendar();
	            cal.setTime(rssItem.getDate());
	            year = cal.get(Calendar.YEAR);
            }
			
			if (title!=null && (mediaRef.getAlbum()==null || mediaRef.getAlbum().length()==0))
				mediaRef.setAlbum(title);
			if (artist!=null && (mediaRef.getArtist()==null || mediaRef.getArtist().length()==0))
				mediaRef.setArtist(artist);
			
            if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
				mediaRef.setTitle(rssItem.getCustomTitle());        	
            else
				mediaRef.setTitle(rssItem.getTitle());
			
			if (mediaRef.getDescription()==null || mediaRef.getDescription().length()==0)
				mediaRef.setDescription(rssItem.getSummary());
			
            if (SystemProperties.getInstance().hasFeaturePodcastCustomTags())
				mediaRef.setGenre(getCustomTags().getGenre());

			if (mediaref!=null && (mediaRef.getImage()==null || mediaRef.getImage().length()==0))
				mediaRef.setImage(mediaref);
			
			if (year>0 && mediaRef.getYear()==0)
				mediaRef.setYear(year);
		}
	}

	public CustomTags getCustomTags() {
		return customTags;
	}

	/**
	 * Stores a copy of the argument, so later changes to the caller's object do not reach this
	 * channel.
	 */
	public void setCustomTags(CustomTags customTags) {
		this.customTags = new CustomTags(customTags);
	}
	
	private static final int RSSPARSER_DOM= 0;
	private static final int RSSPARSER_SAX= 1;
	private static final int RSSPARSER= RSSPARSER_SAX;
}
