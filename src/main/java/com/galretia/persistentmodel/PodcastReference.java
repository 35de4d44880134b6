/*
 * Holds one podcast's metadata, identified by its RSS URL, and fills it lazily from the feed and
 * from cached icon files. loadRSS fetches the feed through RSSChannel into a per-id cache file,
 * then copies the title, link, description, language, explicit flag, date, image and a computed
 * media type into the fields. getIconName and getBigIconName return 32- and 64-pixel icon paths.
 * They reuse files already in the podcast cache directory, and otherwise fetch the full image
 * through CacheManager and scale it with GCUtils. equals, hashCode and compareTo all use rssURL
 * alone, so it must be set before a reference is sorted or put into a set or map.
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

public final class PodcastReference implements Comparable<PodcastReference>, Serializable
{
	private static final long serialVersionUID = 5331043044659716030L;

	/**
	 * Initial value, and the value set again when loading fails; hasPropertiesFilled treats it as
	 * incomplete.
	 */
	public static final int TYPE_UNKNOWN	= -1;

	public static final int TYPE_NONE	= 0;
	public static final int TYPE_AUDIO	= 1;
	public static final int TYPE_IMAGE	= 2;
	public static final int TYPE_VIDEO	= 3;
	public static final int TYPE_MIXED	= 4;

	private String title;
	private String description;
	private String category;

	private String language;
	private String explicit;

	private int type = TYPE_UNKNOWN;

	private String rssURL;
	private String htmlURL;
	private String image;

	private String id;

	/**
	 * Cache file paths built from id: icon is the full downloaded image, and icon32 and icon64 are
	 * its scaled copies. Null in a scaled path means no usable copy is known yet or scaling
	 * failed.
	 */
	private String icon = null;
	private String icon32 = null;
	private String icon64 = null;

	private Date date = null;
	private double score = 0.0d;

	private static final int SIZE32 = 32;
	private static final int SIZE64 = 64;
	/**
	 * One hour in milliseconds; a cached image accessed more recently than this is not downloaded
	 * again.
	 */
	private static final long ICONVALIDITYDELAY = 3600000L;

	/**
	 * loaded is set only after a successful load; error mirrors the channel's own error flag on
	 * success and is true after an exception.
	 */
	private boolean loaded = false;
	private boolean error = false;
	private int repoStatus = 0;
	private boolean hidden = false;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Charge le flux via l'url rssURL caractérise l'objet
	 */
	public RSSChannel loadRSS(ProgressIndicator indicator) throws ExceptionCantLoadFlowHistory
	{
		// The cache file name comes from id, so id must be set before loading; references sharing
		// an id share one cache file.
		String cacheFilename = SystemProperties.getInstance().getPodcachePath() + "rss_" + id + ".xml";
		RSSChannel rssChannel = null;
		try
		{
			rssChannel = new RSSChannel();
			rssChannel.setOnlyPodcast(true);
			rssChannel.load(rssURL, cacheFilename, indicator);

			setTitle(rssChannel.getTitle());
			setHtmlURL(rssChannel.getLink());
			setDescription(rssChannel.getDescription());
			setLanguage(rssChannel.getLanguage());
			setExplicit(rssChannel.getExplicit());
			setDate(rssChannel.getLastDate());
			image = rssChannel.getImage();
			calcType(rssChannel);
			loaded = true;
			error = rssChannel.isError();
		}
		catch (GalreTiaException ddex)
		{
			// générer un message.
			error = true;
			if (title != null)
				setTitle(title);
			else
				setTitle(rssURL);
			// On failure the descriptive fields are blanked and the type is reset, so
			// hasPropertiesFilled reports the reference as incomplete; the title falls back to the
			// RSS URL when none was known.
			setDescription("");
			setLanguage("");
			setExplicit("");
			setType(TYPE_UNKNOWN);

			ExceptionCantLoadFlowHistory dex;
			// A load-history exception is rethrown unchanged; any other GalreTiaException is
			// pushed to the message stack and wrapped in a new ExceptionCantLoadFlowHistory
			// carrying the original message info and cause.
			if (ddex instanceof ExceptionCantLoadFlowHistory)
				throw (ExceptionCantLoadFlowHistory)ddex;
			else
			{
				String msg = LocaleMessageManager.getInstance().getMessage("$err.CantLoadURL", new String[] { rssURL });
				MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-RSS001", "$err.RSSLoadingError", msg);
				MessageStack.getInstance().addMessage(msgInfo);
				dex = new ExceptionCantLoadFlowHistory();
				dex.setMessageInfo(ddex.getMessageInfo());
				dex.initCause(ddex.getCause());
				throw dex;
			}
		}
		return rssChannel;
	}

	/**
	 * Returns true only when a download actually ran; a cache entry younger than ICONVALIDITYDELAY
	 * is reused and false is returned, which lets callers skip rescaling. Synchronized, so icon
	 * fetches on one reference are serialised.
	 */
	private synchronized boolean downloadIcon() throws ExceptionCantDownloadFile, ExceptionInterrupt
	{
		boolean downloaded = false;
		CacheResource cacheRes = CacheManager.getInstance().getCacheResource(image);
		if (cacheRes != null)
		{
			long now = new Date().getTime();
			// With now at 10,000,000 ms the cutoff is 6,400,000: an entry last accessed at
			// 5,000,000 is downloaded again, while one accessed at 8,000,000 is kept.
			if (cacheRes.getLastAccessDate() < now - ICONVALIDITYDELAY)
				downloaded = CacheManager.getInstance().download(image, icon, false);
		}
		else
			downloaded = CacheManager.getInstance().download(image, icon, false);
		return downloaded;
	}

	/**
	 * Always sets icon to the full-image path, but sets icon32 only when the feed gave an image
	 * URL longer than one character. A download failure logs a note and returns early, and
	 * getIconName then drops icon32 if that file does not exist.
	 */
	private void loadIcon(Display display)
	{
		icon = SystemProperties.getInstance().getPodcachePath() + "i_" + id + ".png";
		boolean downloaded = false;
		if (image != null && image.length() > 1)
		{
			icon32 = SystemProperties.getInstance().getPodcachePath() + "i32_" + id + ".png";
			try
			{
				downloaded = downloadIcon();
			}
			catch (GalreTiaException dex)
			{
				MessageStack.getInstance().addText("PodcastReference.java:153 Podcast icon not found at " + image + " (defaulting)");
				return;
			}
		}
		if (FileHelper.fileExist(icon))
		{
			// Rescales when the image was just downloaded or the small copy is missing, and a
			// failed scale clears icon32; with no full image on disk no small icon is offered.
			if (icon32 != null && (downloaded || !FileHelper.fileExist(icon32)))
				if (!GCUtils.scaleImage(display, icon, icon32, SIZE32, 1))
					icon32 = null;
		}
		else
			icon32 = null;
	}

	/**
	 * Same flow as loadIcon, producing the 64-pixel copy in icon64.
	 */
	private void loadBigIcon(Display display)
	{
		icon = SystemProperties.getInstance().getPodcachePath() + "i_" + id + ".png";
		boolean downloaded = false;
		if (image != null && image.length() > 1)
		{
			icon64 = SystemProperties.getInstance().getPodcachePath() + "i64_" + id + ".png";
			try
			{
				downloaded = downloadIcon();
			}
			catch (GalreTiaException dex)
			{
				MessageStack.getInstance().addText("PodcastReference.java:192 Podcast icon not found at " + image + " (defaulting)");
				return;
			}
		}

		if (FileHelper.fileExist(icon))
		{
			if (icon64 != null && (downloaded || !FileHelper.fileExist(icon64)))
				if (!GCUtils.scaleImage(display, icon, icon64, SIZE64, 0))
					icon64 = null;
		}
		else
			icon64 = null;
	}

	public boolean hasPropertiesFilled()
	{
		// icon is only assigned by loadIcon or loadBigIcon, so this stays false until an icon has
		// been requested at least once.
		return ((title != null) && (title.length() > 0) && (icon != null) && (rssURL != null) && (type != TYPE_UNKNOWN));
	}

	public String getIconName(Display display)
	{
		// The stored path is returned first. Otherwise an existing i32 file in the cache is
		// adopted without any download, and loadIcon runs only when that file is absent. The final
		// existence check returns null rather than a path to a missing file.
		if (icon32 != null)
			return icon32;

		String ico = SystemProperties.getInstance().getPodcachePath() + "i32_" + id + ".png";
		if (FileHelper.fileExist(ico))
			icon32 = ico;
		else
			loadIcon(display);

		if (icon32 != null && !FileHelper.fileExist(icon32))
			icon32 = null;
		return icon32;
	}

	public String getBigIconName(Display display)
	{
		// Same lookup order as getIconName, using the i64 file and loadBigIcon.
		if (icon64 != null)
			return icon64;

		String ico = SystemProperties.getInstance().getPodcachePath() + "i64_" + id + ".png";
		if (FileHelper.fileExist(ico))
			icon64 = ico;
		else
			loadBigIcon(display);

		if (icon64 != null && !FileHelper.fileExist(icon64))
			icon64 = null;
		return icon64;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getHtmlURL()
	{
		return htmlURL;
	}

	public void setHtmlURL(String htmlURL)
	{
		this.htmlURL = htmlURL;
	}

	public String getRssURL()
	{
		return rssURL;
	}

	public void setRssURL(String rssURL)
	{
		this.rssURL = rssURL;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getExplicit()
	{
		return explicit;
	}

	public void setExplicit(String explicit)
	{
		this.explicit = explicit;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public boolean isError()
	{
		return error;
	}

	private void calcType(RSSChannel rssChannel)
	{
		if (rssChannel != null)
		{
			// Counts the media kinds present: exactly one keeps its own type, two or three give
			// TYPE_MIXED, and none gives TYPE_NONE. For example, audio plus video gives detect 2
			// and so TYPE_MIXED. A null channel leaves the type unchanged.
			int detect = 0;
			if (rssChannel.hasAudioContent())
			{
				type = TYPE_AUDIO;
				detect++;
			}
			if (rssChannel.hasImageContent())
			{
				type = TYPE_IMAGE;
				detect++;
			}
			if (rssChannel.hasVideoContent())
			{
				type = TYPE_VIDEO;
				detect++;
			}

			if (detect > 1)
				type = TYPE_MIXED;
			else if (detect == 0)
				type = TYPE_NONE;
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepoStatus()
	{
		return repoStatus;
	}

	public void setRepoStatus(int repoStatus)
	{
		this.repoStatus = repoStatus;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only rssURL is compared, so references with different ids or titles but the same feed
		// URL are equal, consistent with hashCode and compareTo.
		if (this == obj)
			return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		PodcastReference podcast = (PodcastReference)obj;
		if (podcast != null)
			return (rssURL.equals(podcast.rssURL));
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		return rssURL.hashCode();
	}

	@Override
	public int compareTo(PodcastReference o)
	{
		return rssURL.compareTo(o.rssURL);
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public double getScore()
	{
		return score;
	}

	public void setScore(double score)
	{
		this.score = score;
	}
}
