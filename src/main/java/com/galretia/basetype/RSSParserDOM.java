/*
 * Loads a feed file with a DOM parser into the RSSChannel given at construction. parse gets a
 * builder under a lock on the shared factory and reads the channel metadata. It then turns each
 * <item> into an RSSItem through readItem, which hands off to the iTunes and media:content
 * readers. Only titled items are added, and the latest date is tracked along the way. Parse,
 * configuration and I/O errors go to the channel's cantLoadFlowHistory rather than being thrown.
 * Most fields are read only when exactly one matching element exists, so absent or repeated tags
 * leave values unset.
 */
package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.utils.DateHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class RSSParserDOM implements RSSParser {
	/**
	 * Number of colon-separated parts in a duration: s, m:s or h:m:s.
	 */
	private static final int T_S = 1;
	private static final int T_MS = 2;
	private static final int T_HMS = 3;

	private RSSChannel channel;
	/**
	 * Shared by all instances and threads, hence the lock around builder creation in parse.
	 */
	private static DocumentBuilderFactory dbFactory = XMLHelper.newDBFactoryNonValidating();

	public RSSParserDOM(final RSSChannel channel) {
		this.channel = channel;
	}

	public void parse(final File f, final String cacheFileNameNoTag)throws ExceptionCantLoadFlowHistory {
		try {
			DocumentBuilder db = null;
			// the factory is shared, so builder creation is synchronized
			synchronized (RSSParserDOM.dbFactory) {
				db = RSSParserDOM.dbFactory.newDocumentBuilder();
			}

			final Document doc = db.parse(f);
			db.reset();

			// getElementsByTagName searches all descendants, so a <channel> anywhere below the
			// root is found, and only the first is used. A file without one is reported as a load
			// failure with no exception.
			final NodeList chan = doc.getDocumentElement().getElementsByTagName("channel");
			if (chan == null || chan.getLength() <= 0) {
				channel.cantLoadFlowHistory(cacheFileNameNoTag, null);
				return;
			}
			final Element cha = (Element) chan.item(0);
			readChannelMetaData(cha);

			final NodeList items = cha.getElementsByTagName("item");
			if (items == null || items.getLength() <= 0) {
				// an empty channel is not reported as a load failure
				return;
			}
			// The item list is replaced only here, after at least one <item> was found, so a file
			// without items keeps whatever list the channel had.
			channel.setRssItems(new ArrayList<RSSItem>());
			for (int i = 0; i < items.getLength(); i++) {
				final Element item = (Element) items.item(i);
				final RSSItem it = new RSSItem();
				readItem(it, item);
				// readItem stops before setting anything when the title is missing or blank, so
				// such items are dropped here.
				if (it.getTitle() == null || it.getTitle().length() <= 0) {
					continue;
				}
				channel.addItem(it);
				// Keeps the newest item date. While lastDate is null it takes this item's date,
				// even if that date is null. Items without a date never replace a lastDate that is
				// already set. Example: an earlier date followed by a later one leaves the later
				// one.
				if (channel.getLastDate() == null || (it.getDate() != null
						&& channel.getLastDate().compareTo(it.getDate()) < 0)) {
					channel.setLastDate(it.getDate());
				}
			}
		} catch (final ParserConfigurationException e) {
			// Reported to the channel together with the cause instead of propagating.
			channel.cantLoadFlowHistory(cacheFileNameNoTag, e);
		} catch (final SAXException e) {
			channel.cantLoadFlowHistory(cacheFileNameNoTag, e);
		} catch (final IOException e) {
			channel.cantLoadFlowHistory(cacheFileNameNoTag, e);
		}

	}

	/**
	 * Copies channel-level fields from the children found by XMLHelper.getChildElementsByName.
	 * Each one is applied only when exactly one such element exists. Texts are trimmed, except the
	 * four custom tag values. Category, podcastName, tagArtist and tagAlbum are applied only when
	 * SystemProperties enables podcast custom tags.
	 */
	private void readChannelMetaData(final Element channel) {
		Vector<Element> lst = null;
		// <channel><title>...
		lst = XMLHelper.getChildElementsByName(channel, "title");
		if (lst != null && lst.size() == 1) {
			this.channel.setTitle(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><category>...
		lst = XMLHelper.getChildElementsByName(channel, "category");
		if (lst != null && lst.size() == 1) {
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
				this.channel.getCustomTags().setGenre(lst.elementAt(0).getTextContent());
			}
		}
		// <channel><podcastName>...
		lst = XMLHelper.getChildElementsByName(channel, "podcastName");
		if (lst != null && lst.size() == 1) {
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
				this.channel.getCustomTags().setPodcastName(lst.elementAt(0).getTextContent());
			}
		}
		// <channel><tagArtist>...
		lst = XMLHelper.getChildElementsByName(channel, "tagArtist");
		if (lst != null && lst.size() == 1) {
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
				this.channel.getCustomTags().setArtist(lst.elementAt(0).getTextContent());
			}
		}
		// <channel><tagAlbum>...
		lst = XMLHelper.getChildElementsByName(channel, "tagAlbum");
		if (lst != null && lst.size() == 1) {
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
				this.channel.getCustomTags().setAlbum(lst.elementAt(0).getTextContent());
			}
		}
		// <channel><link>...
		lst = XMLHelper.getChildElementsByName(channel, "link");

		if (lst != null && lst.size() == 1) {
			this.channel.setLink(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><description>...
		lst = XMLHelper.getChildElementsByName(channel, "description");
		if (lst != null && lst.size() == 1) {
			this.channel.setDescription(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><language>...
		lst = XMLHelper.getChildElementsByName(channel, "language");
		if (lst != null && lst.size() == 1) {
			final String lang = lst.elementAt(0).getTextContent().trim();
			this.channel.setLanguage(LocaleMessageManager.getLangCodeFromLocale(lang));
		}
		// <channel><copyright>...
		lst = XMLHelper.getChildElementsByName(channel, "copyright");
		if (lst != null && lst.size() == 1) {
			this.channel.setCopyright(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><image><url>...
		lst = XMLHelper.getChildElementsByName(channel, "image");
		// Image sources are tried in order until getImage is non-null: <image><url>, the channel's
		// itunes:image href, then the descendant searches below.
		if (lst != null && lst.size() == 1) {
			final Element image = (Element) lst.elementAt(0);
			lst = XMLHelper.getChildElementsByName(image, "url");
			if (lst != null && lst.size() == 1) {
				this.channel.setImage(lst.elementAt(0).getTextContent().trim());
			}
		}
		// <channel><itunes:image href="">...
		if (this.channel.getImage() == null) {
			lst = XMLHelper.getChildElementsByName(channel, "itunes:image");
			if (lst != null && lst.size() == 1) {
				// getAttribute returns an empty string when href is absent, which still sets a
				// non-null image and so skips every later fallback.
				this.channel.setImage(lst.elementAt(0).getAttribute("href").trim());
			}
		}
		// <image><url>...
		if (this.channel.getImage() == null) {
			// From here getElementsByTagName searches the whole channel subtree, so the first
			// image, itunes:image or media:thumbnail inside any item can become the channel image.
			final NodeList images = channel.getElementsByTagName("image");
			if (images != null && images.getLength() > 0) {
				lst = XMLHelper.getChildElementsByName((Element) images.item(0), "url");
				if (lst != null && lst.size() == 1) {
					this.channel.setImage(lst.elementAt(0).getTextContent().trim());
				}
			}
			// <itunes:image>...
			if (this.channel.getImage() == null) {
				final NodeList img = channel.getElementsByTagName("itunes:image");
				if (img != null && img.getLength() > 0) {
					this.channel.setImage(((Element) img.item(0)).getAttribute("href").trim());
				}
			}

			// <media:thumbnail>...
			if (this.channel.getImage() == null) {
				final NodeList img = channel.getElementsByTagName("media:thumbnail");
				if (img != null && img.getLength() > 0) {
					this.channel.setImage(((Element) img.item(0)).getAttribute("url").trim());
				}
			}
		}
		// <channel><itunes:keywords>...
		lst = XMLHelper.getChildElementsByName(channel, "itunes:keywords");
		if (lst != null && lst.size() == 1) {
			this.channel.setKeywords(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><itunes:explicit>...
		lst = XMLHelper.getChildElementsByName(channel, "itunes:explicit");
		if (lst != null && lst.size() == 1) {
			this.channel.setExplicit(lst.elementAt(0).getTextContent().trim());
		}
		// <channel><pubdate>...
		lst = XMLHelper.getChildElementsByName(channel, "pubDate");
		if (lst != null && lst.size() == 1) {
			// A bad channel date is swallowed and leaves pubDate null, whereas bad item dates push
			// a warning.
			final String datestr = lst.elementAt(0).getTextContent();
			if (datestr != null && datestr.length() > 0) {
				try {
					this.channel.setPubDate(DateHelper.parseDateFromRSS(datestr));
				} catch (final ParseException e) {
					this.channel.setPubDate(null); // ne pas planter pour de mauvaises dates...
				}
			}
		}
	}

	/**
	 * Fills it from element, and returns right after a missing or blank title, leaving every other
	 * field unset. Lookups use getElementsByTagName, which also matches nested descendants, and
	 * every field but the title needs exactly one match. Order matters: readItemItunes runs after
	 * <description>, so <itunes:summary> replaces it. readItemYahoo runs last, so a media:content
	 * URL replaces the enclosure URL.
	 */
	public void readItem(final RSSItem it, final Element element) {
		// <item><title>...
		NodeList lst = element.getElementsByTagName("title");
		if (lst == null || lst.getLength() <= 0) {
			return;
		}
		// The first title found is used even when several exist.
		String txt = lst.item(0).getTextContent().trim();
		if (txt.length() == 0) {
			return;
		}
		it.setTitle(txt);
		// <item><guid>...
		lst = element.getElementsByTagName("guid");
		if (lst != null && lst.getLength() == 1) {
			it.setGuid(lst.item(0).getTextContent().trim());
		}
		// <item><description>...
		lst = element.getElementsByTagName("description");
		if (lst != null && lst.getLength() == 1) {
			it.setSummary(lst.item(0).getTextContent().trim());
		}
		// <item><pubdate>...
		lst = element.getElementsByTagName("pubDate");
		if (lst != null && lst.getLength() == 1) {
			txt = lst.item(0).getTextContent().trim();
			if (txt.length() > 0) {
				try {
					it.setDate(DateHelper.parseDateFromRSS(txt));
				} catch (final ParseException e) {
					// An unparsable date leaves the item's date null and queues a warning on the
					// shared MessageStack; parsing continues.
					final MessageInfo err = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadDateFormat", txt);
					err.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(err);

				}
			}
		}
		// <item><link>...
		lst = element.getElementsByTagName("link");
		if (lst != null && lst.getLength() == 1) {
			it.setLinkURL(lst.item(0).getTextContent().trim());
		}
		// Tags itunes
		readItemItunes(it, element);
		// Tags yahoo
		readItemYahoo(it, element);
	}

	private void readItemItunes(final RSSItem it, final Element element) {
		NodeList lst = null;
		// <item><itunes:subtitle>...
		lst = element.getElementsByTagName("itunes:subtitle");
		if (lst != null && lst.getLength() == 1) {
			it.setSubtitle(lst.item(0).getTextContent().trim());
		}
		// <item><itunes:summary>...
		lst = element.getElementsByTagName("itunes:summary");
		if (lst != null && lst.getLength() == 1) {
			it.setSummary(lst.item(0).getTextContent().trim());
		}
		// <item><itunes:duration>...
		lst = element.getElementsByTagName("itunes:duration");
		if (lst != null && lst.getLength() == 1) {
			final String dur = lst.item(0).getTextContent();
			if ((dur != null) && (dur.trim().length() != 0)) {
				// The number of colon parts picks the switch entry, and the cases fall through.
				// Example: "1:02:03" has 3 parts, giving 1*3600000 + 2*60000 + 3*1000 = 3723000
				// ms. With four or more parts no case matches and 0 is stored. Any non-numeric
				// part also gives 0.
				final String[] vals = dur.trim().split(":");
				int pos = 0;
				int duration = 0;
				try {
					switch (vals.length) {
					case T_HMS:
						duration += Integer.parseInt(vals[pos++]) * 3600 * 1000;
					case T_MS:
						duration += Integer.parseInt(vals[pos++]) * 60 * 1000;
					case T_S:
						duration += Integer.parseInt(vals[pos++]) * 1000;
					}
				} catch (final NumberFormatException e) {
					// Invalid duration indication
					duration = 0;
				}
				it.setDuration(duration);
			}
		}
		// <item><enclosure>...
		lst = element.getElementsByTagName("enclosure");
		if (lst != null && lst.getLength() == 1) {
			final Element e = (Element) lst.item(0);
			// getAttribute yields an empty string for a missing url, so the URL becomes "" rather
			// than null.
			it.setEnclosureURL(e.getAttribute("url").trim());
			final String str = e.getAttribute("length").trim();
			if (str.length() > 0) {
				try {
					it.setEnclosureLength(Long.parseLong(str.trim()));
				} catch (final NumberFormatException ex) {
					// A non-numeric length keeps the previous value, -1 on a fresh item, and
					// queues a warning.
					final MessageInfo err = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadNumberFormat", str);
					err.addDetail(ex.getLocalizedMessage());
					MessageStack.getInstance().addMessage(err);
				}
			}
			// Setting the type string also derives enclosureType and iconBaseName.
			it.setEnclosureTypeString(e.getAttribute("type").trim());
		}
	}

	private void readItemYahoo(final RSSItem it, final Element element) {
		NodeList lst = null;
		// <item><media:content>...
		lst = element.getElementsByTagName("media:content");
		// Only the first media:content is used, even when several exist.
		if (lst != null && lst.getLength() >= 1) {
			final Element e = (Element) lst.item(0);
			final String dur = e.getAttribute("duration");
			if ((dur != null) && (dur.trim().length() != 0)) {
				// the duration is parsed but not stored on the item
				final String[] vals = dur.trim().split(":");
				int pos = 0;
				int duration = 0;
				try {
					switch (vals.length) {
					case T_HMS:
						duration += Integer.parseInt(vals[pos++]) * 3600 * 1000;
					case T_MS:
						duration += Integer.parseInt(vals[pos++]) * 60 * 1000;
					case T_S:
						duration += Integer.parseInt(vals[pos++]) * 1000;
					}
				} catch (final NumberFormatException e2) {
					// Invalid duration indication
					duration = 0;
				}

			}
			final String url = e.getAttribute("url").trim();
			// Only a non-empty url overrides the fields set from <enclosure>. fileSize and type
			// then come from this element, and a missing type attribute sets empty type text,
			// which yields UNKNOWN.
			if ((url != null) && (url.trim().length() != 0)) {
				it.setEnclosureURL(url);

				final String str = e.getAttribute("fileSize").trim();
				if (str.length() > 0) {
					try {
						it.setEnclosureLength(Long.parseLong(str));
					} catch (final NumberFormatException ex) {
						final MessageInfo err = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadNumberFormat", str);
						err.addDetail(ex.getLocalizedMessage());
						MessageStack.getInstance().addMessage(err);
					}
				}
				it.setEnclosureTypeString(e.getAttribute("type").trim());
			}
		}
	}
}
