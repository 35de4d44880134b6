/*
 * Holds one feed entry: identity fields, texts, enclosure data, a publication date and a duration
 * in milliseconds, filled in by the parser through package-private setters. setEnclosureTypeString
 * derives the numeric enclosure type and the icon name from the type text, so both follow that
 * text. save writes the item back as an <item> element under a given channel element. equals and
 * getUID both identify an item from its title, its type text and its guid or enclosure URL.
 */
package com.galretia.basetype;

import com.galretia.utils.DateHelper;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class RSSItem {

	/**
	 * Icon file names chosen by setEnclosureTypeString and stored in iconBaseName.
	 */
	static final String ICONTEXT    = "item-text.png";
	static final String ICONIMAGE   = "item-image.png";
	static final String ICONAUDIO   = "item-audio.png";
	static final String ICONVIDEO   = "item-video.png";
	static final String ICONUNKOWN  = "item-unknown.png";

	/**
	 * Enclosure categories kept in enclosureType; ENCLTYPE_UNKNOWN is both the default and the
	 * result for empty or unmatched type text.
	 */
	public static final int ENCLTYPE_TEXT      = 0x0;
	public static final int ENCLTYPE_IMAGE     = 0x1;
	public static final int ENCLTYPE_AUDIO     = 0x2;
	public static final int ENCLTYPE_VIDEO     = 0x3;
	public static final int ENCLTYPE_UNKNOWN   = 0x4;

	private String guid;             // <guid>
	private String title;            // <title>
	/**
	 * Stays null until setTitle or the copy constructor fills it from title; setCustomTitle can
	 * replace it afterwards.
	 */
	private String customTitle = null;    // <title> not necessarily the same as title, defined by user
	private String subtitle;         // <itunes:subtitle>  
	private String summary;          // 1.summary: <itunes:summary>  2.summary: <description>
	private String linkURL = "";     // <link>
	private String enclosureURL = ""; // <enclosure url="">
	private String enclosureTypeString = "";    // <enclosure type="">
	private int enclosureType = ENCLTYPE_UNKNOWN;
	/**
	 * -1 means no length was read; save writes the length attribute only when the value is above
	 * zero.
	 */
	private long enclosureLength = -1;  // <enclosure length="">
	/**
	 * Milliseconds, as computed by RSSParserDOM from h:m:s text; 0 means none, and save then omits
	 * <itunes:duration>.
	 */
	private long duration = 0; // <itunes:duration>
	private Date pubDate;            // <pubDate>

	/**
	 * Null until setEnclosureTypeString runs; after that it holds one of the ICON names above.
	 */
	private String iconBaseName;

	public RSSItem() {
	}

	/**
	 * Deep copy: strings are re-created and the date is cloned, so later changes to the source's
	 * Date do not reach the copy. A null customTitle on the source becomes a copy of its title
	 * here, as setTitle would do.
	 */
	public RSSItem(final RSSItem item) {
		if (item.guid != null) {
			this.guid = new String(item.guid);
		}
		if (item.title != null) {
			this.title = new String(item.title);
		}
		if (item.customTitle != null) {
			this.customTitle = new String(item.customTitle);
		}
		else {
			if (item.title != null) {
				this.customTitle = new String(item.title);
			}
		}
		if (item.subtitle != null) {
			this.subtitle = new String(item.subtitle);
		}
		if (item.summary != null) {
			this.summary = new String(item.summary);
		}
		if (item.linkURL != null) {
			this.linkURL = new String(item.linkURL);
		}
		if (item.enclosureURL != null) {
			this.enclosureURL = new String(item.enclosureURL);
		}
		if (item.enclosureTypeString != null) {
			this.enclosureTypeString = new String(item.enclosureTypeString);
		}
		this.enclosureType = item.enclosureType;
		this.enclosureLength = item.enclosureLength;
		if (item.pubDate != null) {
			this.pubDate = (Date) item.pubDate.clone();
		}
		if (item.iconBaseName != null) {
			this.iconBaseName = new String(item.iconBaseName);
		}
		this.duration = item.duration;
	}

	public String getEnclosureTypeString() {
		return this.enclosureTypeString;
	}

	public String getEnclosureURL() {
		return this.enclosureURL;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public String getSummary() {
		return this.summary;
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getCustomTitle() {
		return this.customTitle;
	}

	public String getIconBaseName() {
		return this.iconBaseName;
	}

	public Date getDate() {
		return this.pubDate;
	}

	/**
	 * Appends one <item> to channel, with a child for each non-null text field, in this fixed
	 * order. The enclosure element is always written, even when no enclosure was read, because the
	 * url attribute is set unconditionally. Names such as itunes:subtitle are passed to
	 * createElement as plain tag names, not with a namespace.
	 */
	public void save(final Document doc, final Element channel) {
		// <item>
		final Element eItem = doc.createElement("item");
		// <guid>
		if (getGuid() != null) {
			final Element eGuid = doc.createElement("guid");
			eGuid.setTextContent(getGuid());
			eGuid.setAttribute("isPermaLink", "false");
			eItem.appendChild(eGuid);
		}
		// <title>
		if (getTitle() != null) {
			final Element eTitle = doc.createElement("title");
			eTitle.setTextContent(getTitle());
			eItem.appendChild(eTitle);
		}
		// <customTitle>
		if (getCustomTitle() != null) {
			final Element eTitle = doc.createElement("customTitle");
			eTitle.setTextContent(getCustomTitle());
			eItem.appendChild(eTitle);
		}
		// <itunes:subtitle>
		if (getSubtitle() != null) {
			final Element eSubTitle = doc.createElement("itunes:subtitle");
			eSubTitle.setTextContent(getSubtitle());
			eItem.appendChild(eSubTitle);
		}
		// <itunes:summary>
		if (getSummary() != null) {
			final Element eSummary = doc.createElement("itunes:summary");
			eSummary.setTextContent(getSummary());
			eItem.appendChild(eSummary);
		}
		// <enclosure>
		{
			final Element eEnclosure = doc.createElement("enclosure");
			eEnclosure.setAttribute("url", getEnclosureURL());
			// Skips the default -1 and zero.
			if (getEnclosureLength() > 0) {
				eEnclosure.setAttribute("length", Long.toString(getEnclosureLength()));
			}
			if (getEnclosureTypeString() != null) {
				eEnclosure.setAttribute("type", getEnclosureTypeString());
			}
			eItem.appendChild(eEnclosure);
		}
		// <pubDate>
		if (getDate() != null) {
			final Element ePubDate = doc.createElement("pubDate");
			ePubDate.setTextContent(DateHelper.formatRFC822(getDate()));
			eItem.appendChild(ePubDate);
		}
		// <itunes:duration>
		if (getDuration() > 0) {
			final Element eDuration = doc.createElement("itunes:duration");
			String sDuration = "";
			// Splits milliseconds into h:m:s. mins starts as the whole millisecond value, and the
			// first value put in secs is the minutes. Example: 3725000 ms gives hours 1; the
			// remainder 125000 gives 2 minutes; the remainder 5000 gives 5 seconds. So parts 1, 2
			// and 5 are each passed with width 2.
			long mins = this.duration;
			long hours = mins / (60 * 60 * 1000);
			sDuration += LocaleMessageManager.integerToString((int) hours, 2) + ":";
			mins -= (hours * 60 * 60 * 1000);
			long secs = mins / (60 * 1000);
			sDuration += LocaleMessageManager.integerToString((int) secs, 2) + ":";
			mins -= (secs * 60 * 1000);
			secs = mins / (1000);
			sDuration += LocaleMessageManager.integerToString((int) secs, 2);
			eDuration.setTextContent(sDuration);
			eItem.appendChild(eDuration);
		}
		channel.appendChild(eItem);
	}

	public long getEnclosureLength() {
		return this.enclosureLength;
	}

	/**
	 * Takes an RSSItem, so it runs only when the argument's static type is RSSItem, and it must
	 * not be null. Titles must match, with two nulls counting as equal. Guids decide when both
	 * exist. Otherwise enclosure URLs decide when both are non-null, and only if one URL is null
	 * do the type strings decide, where two nulls match. Example: same title, one guid missing,
	 * both URLs "a.mp3" gives true.
	 */
	public boolean equals(final RSSItem it) {
		boolean found = true;
		if ((this.title != null) && (it.title != null)) {
			found &= this.title.equals(it.title);
			if (!found) {
				return (false);
			}
		}
		else {
			if ((this.title != null) || (it.title != null)) {
				return (false);
			}
		}
		if ((this.guid != null) && (it.guid != null)) {
			found &= this.guid.equals(it.guid);
			if (!found) {
				return (false);
			}
		}
		else {
			if ((this.enclosureURL != null) && (it.enclosureURL != null)) {
				found &= this.enclosureURL.equals(it.enclosureURL);
				if (!found) {
					return (false);
				}
			}
			else {
				if ((this.enclosureTypeString != null)
						&& (it.enclosureTypeString != null)) {
					found &= this.enclosureTypeString
							.equals(it.enclosureTypeString);
					if (!found) {
						return (false);
					}
				}
				else {
					if ((this.enclosureTypeString != null)
							|| (it.enclosureTypeString != null)) {
						return (false);
					}
				}
			}
		}
		return (found);
	}

	public int hashCode() {
		return (super.hashCode());
	}

	/**
	 * Joins title, type text and guid-or-URL with "|" and returns FileHelper.md5FromString of the
	 * result. The guid wins over the enclosure URL, and a null type or key becomes empty. A null
	 * title concatenates as the text "null". Example: title Ep1, type audio/mpeg, guid g1 hashes
	 * "Ep1|audio/mpeg|g1".
	 */
	public String getUID() {
		String sountype = this.enclosureTypeString;
		if (sountype == null) {
			sountype = "";
		}
		String urlorguid = null;
		if (this.guid != null) {
			urlorguid = this.guid;
		}
		else
			if (this.enclosureURL != null) {
				urlorguid = this.enclosureURL;
			}
		if (urlorguid == null) {
			urlorguid = "";
		}
		String str = this.title + "|" + sountype + "|" + urlorguid;
		return FileHelper.md5FromString(str);
	}

	public void setDate(final Date pubDate) {
		this.pubDate = pubDate;
	}

	void setSummary(final String summary) {
		this.summary = summary;
	}

	/**
	 * Sets customTitle only while it is still null, so a custom title survives later setTitle
	 * calls. title must be non-null in that case, because new String(null) throws.
	 */
	public void setTitle(final String title) {
		this.title = title;
		if (this.customTitle == null) {
			this.customTitle = new String(title);
		}
	}

	public void setCustomTitle(final String customTitle) {
		this.customTitle = customTitle;
	}

	public long getDuration() {
		return this.duration;
	}

	/**
	 * True only when both the enclosure type text and the URL are non-empty; the "" defaults make
	 * a fresh item false.
	 */
	public boolean isPodcastItem() {
		return (this.enclosureTypeString != null)
				&& (this.enclosureTypeString.length() > 0)
				&& (this.enclosureURL != null) && (this.enclosureURL.length() > 0);
	}

	public int getEnclosureType() {
		return this.enclosureType;
	}

	public String getGuid() {
		return this.guid;
	}

	void setGuid(final String guid) {
		this.guid = guid;
	}

	public String getLinkURL() {
		return this.linkURL;
	}

	void setLinkURL(final String linkURL) {
		this.linkURL = linkURL;
	}

	void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;
	}

	void setDuration(final long duration) {
		this.duration = duration;
	}

	void setEnclosureLength(final long enclosureLength) {
		this.enclosureLength = enclosureLength;
	}

	void setEnclosureURL(final String enclosureURL) {
		this.enclosureURL = enclosureURL;
	}

	void setEnclosureType(final int enclosureType) {
		this.enclosureType = enclosureType;
	}

	/**
	 * Derives enclosureType and iconBaseName by case-insensitive substring tests in the order
	 * text, image, audio, video, and the first hit wins. For example, "video/mp4" gives VIDEO and
	 * "application/pdf" gives UNKNOWN. A type holding both "text" and "video" counts as TEXT. Null
	 * or empty gives UNKNOWN.
	 */
	void setEnclosureTypeString(final String enclosureTypeString) {
		this.enclosureTypeString = enclosureTypeString;
		if ((this.enclosureTypeString == null)
				|| (this.enclosureTypeString.length() == 0)) {
			this.enclosureType = ENCLTYPE_UNKNOWN;
			this.iconBaseName = ICONUNKOWN;
			return;
		}
		if (this.enclosureTypeString.toLowerCase().indexOf("text") >= 0) {
			this.enclosureType = ENCLTYPE_TEXT;
			this.iconBaseName = ICONTEXT;
			return;
		}
		if (this.enclosureTypeString.toLowerCase().indexOf("image") >= 0) {
			this.enclosureType = ENCLTYPE_IMAGE;
			this.iconBaseName = ICONIMAGE;
			return;
		}
		if (this.enclosureTypeString.toLowerCase().indexOf("audio") >= 0) {
			this.enclosureType = ENCLTYPE_AUDIO;
			this.iconBaseName = ICONAUDIO;
			return;
		}
		if (this.enclosureTypeString.toLowerCase().indexOf("video") >= 0) {
			this.enclosureType = ENCLTYPE_VIDEO;
			this.iconBaseName = ICONVIDEO;
			return;
		}
		this.enclosureType = ENCLTYPE_UNKNOWN;
		this.iconBaseName = ICONUNKOWN;
	}

}
