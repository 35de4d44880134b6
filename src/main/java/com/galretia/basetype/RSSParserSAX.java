package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.utils.DateHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX parser for retrieving Channels and Items for RSS format.
 */
public final class RSSParserSAX extends DefaultHandler implements RSSParser{
	/**
	 * Time contains Seconds
	 */
	private static final int T_S = 1;

	/**
	 * Time contains Minutes:Seconds
	 */
	private static final int T_MS = 2;

	/**
	 * Time contains Hours:Minutes:Seconds
	 */
	private static final int T_HMS = 3;

	/**
	 * Current channel
	 */
	private RSSChannel channel;

	/**
	 * Current item (parsing)
	 */
	private RSSItem currentItem;

	/**
	 * Are we currently parsing channel metadata?
	 */
	private boolean parsingChannel = false;

	/**
	 * Are we currently parsing an item?
	 */
	private boolean parsingItem = false;

	/**
	 * Currently parsed text. Used to be able to get it when a new element start
	 * or ends
	 */
	private StringBuffer currentText = new StringBuffer();

	/**
	 * Used as a temporary storage for Channel Image element
	 */
	private String lastURL = null;

	/**
	 * Used as a temporary storage for Channel Itunes:Image element's URL
	 */
	private String lastImageHREFAttr = null;
	
	/**
	 * Used as a temporary storage for enclosure element's URL
	 */
	private String lastEnclosureURLAttr = null;
	
	/**
	 * Used as a temporary storage for enclosure element's length
	 */
	private String lastEnclosureLengthAttr = null;
	
	/**
	 * Used as a temporary storage for enclosure element's type (which will be mime type)
	 */
	private String lastEnclosureTypeAttr = null;
	
	/**
	 * Used as a temporary storage for media:content element's duration
	 */
	private String lastEnclosureDurationAttr = null;
	
	/**
	 * Level constant when being in channel parsing. Used to know when to put the data in a channel property
	 */
	private static final int CHANNELLEVEL = 3;
	
	/**
	 * Minimum level when being in item parsing. Used to know when to put the data in an item property
	 */
	private static final int ITEMLEVEL = 4;

	/**
	 * Current parsing level 
	 */
	private int level = 0;

	/**
	 * Create a new RSSParser with this current Channel to fill
	 * @param channel
	 */
	public RSSParserSAX(RSSChannel channel) {
		super();
		this.channel = channel;
	}

	/**
	 * Put the right feature to the XMLReader (prevents from crash)<br>
	 * This method is an internal simplification of the setFeature method in the reader<br>
	 * where exceptions are handled to avoid crash at runtime
	 * 
	 * @param reader
	 *            reader to set the features on
	 * @param feature
	 *            feature to set
	 * @param state
	 *            feature's state
	 */
	private void setFeature(XMLReader reader, String feature, boolean state) {
		// An unknown or unsupported feature is only logged to stderr, and parsing goes on with the
		// reader's default for it.
		try {
			reader.setFeature(feature, state);
		} catch (SAXNotRecognizedException e) {
			System.err.println("XMLReader feature " + feature + " unknown.");
		} catch (SAXNotSupportedException e) {
			System.err.println("XMLReader feature " + feature + " unsupported.");
		}
	}

	/**
	 * Parse the file retrieved from the URL
	 * @param f
	 *            file to parse from
	 * @param srcURL
	 *            URL of the feed (used when reporting a loading problem)
	 * @throws ExceptionCantLoadFlowHistory
	 */
	public void parse(File f, String srcURL) throws ExceptionCantLoadFlowHistory {
		try {
			// Grab a parser from the factory
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(this);

			// Namespace processing is off so qName keeps its prefix as written ("itunes:image",
			// "media:content"), which all the name checks below depend on.
			setFeature(xr, "http://xml.org/sax/features/namespaces", false);
			setFeature(xr, "http://xml.org/sax/features/validation", false);
			// Do not resolve external entities of the feed
			setFeature(xr, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(xr, "http://xml.org/sax/features/external-parameter-entities", false);

			// Each parse starts the channel with a fresh, empty item list.
			channel.setRssItems(new ArrayList<RSSItem>());

			// The file URI is the system id, so relative references in the feed resolve against
			// the file's location.
			xr.parse(f.toURI().toString());
		} catch (SAXParseException spe) {
			// Junk after the end of a well-formed feed is skipped and not reported.
			if (spe.getMessage() != null && spe.getMessage().equals("Content is not allowed in trailing section."))
				return;
			// Parse and I/O errors are passed to the channel with the feed URL rather than thrown
			// from here.
			channel.cantLoadFlowHistory(srcURL, spe);
		} catch (SAXException e) {
			channel.cantLoadFlowHistory(srcURL, e);
		} catch (IOException e) {
			channel.cantLoadFlowHistory(srcURL, e);
		}
	}

	// ===========================================================
	// SAX DocumentHandler methods
	// ===========================================================
/**
 * Get all the data from RSS 1.0 and RSS 2.0 format (no Atom)
 */
	public void startElement(String namespaceURI, String lName, // local name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
		// Depth of the element being opened, with the root at 1. For rss > channel > title the
		// title is at 3 (CHANNELLEVEL), and rss > channel > item > title is at 4 (ITEMLEVEL).
		level++;
		// Text is cleared at every tag boundary, so an element's value is only the text after its
		// last child, up to its end tag.
		currentText.setLength(0);
		// The flag guards keep a nested channel or item from restarting the current one.
		if (qName.equalsIgnoreCase("channel") && !parsingChannel) {
			parsingChannel = true;
			return;
		} else if (qName.equalsIgnoreCase("item") && !parsingItem) {
			parsingItem = true;
			currentItem = new RSSItem();
			return;
		} else if (qName.equalsIgnoreCase("itunes:image")) {
			// The href is an attribute, so it is kept here and used when the element closes.
			lastImageHREFAttr = attrs.getValue("href");
			if (lastImageHREFAttr != null)
				lastImageHREFAttr = lastImageHREFAttr.trim();
		} else if (qName.equalsIgnoreCase("enclosure")) {
			// Enclosure attributes are kept until the enclosure closes, where readItemItunes
			// consumes them.
			lastEnclosureURLAttr = attrs.getValue("url");
			if (lastEnclosureURLAttr != null)
				lastEnclosureURLAttr = lastEnclosureURLAttr.trim();
			
			lastEnclosureLengthAttr = attrs.getValue("length");
			if (lastEnclosureLengthAttr != null)
				lastEnclosureLengthAttr = lastEnclosureLengthAttr.trim();
			
			lastEnclosureTypeAttr = attrs.getValue("type");
			if (lastEnclosureTypeAttr != null)
				lastEnclosureTypeAttr = lastEnclosureTypeAttr.trim();
		} else if (qName.equalsIgnoreCase("media:content")) {
			lastEnclosureURLAttr = attrs.getValue("url");
			if (lastEnclosureURLAttr != null)
				lastEnclosureURLAttr = lastEnclosureURLAttr.trim();
			
			// Media RSS carries the size in fileSize and can also give a duration, unlike
			// enclosure.
			lastEnclosureLengthAttr = attrs.getValue("fileSize");
			if (lastEnclosureLengthAttr != null)
				lastEnclosureLengthAttr = lastEnclosureLengthAttr.trim();
			
			lastEnclosureTypeAttr = attrs.getValue("type");
			if (lastEnclosureTypeAttr != null)
				lastEnclosureTypeAttr = lastEnclosureTypeAttr.trim();

			lastEnclosureDurationAttr = attrs.getValue("duration");
			if (lastEnclosureDurationAttr != null)
				lastEnclosureDurationAttr = lastEnclosureDurationAttr.trim();
			
		}
	}/* startElement */

	/**
	 * This is called when the end of an element is encountered
	 * 
	 * @param namespaceURI -
	 *            the namespace of the entity being encountered.
	 * @param lName -
	 *            the local name of the entity being encountered.
	 * @param qName -
	 *            the qualified name of the entity being encountered.
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String lName, // local name
			String qName) throws SAXException {
		if (qName.equalsIgnoreCase("channel") && parsingChannel) {
			parsingChannel = false;
		} else if (qName.equalsIgnoreCase("item") && parsingItem) {
			// Items without a non-empty title are dropped.
			if (currentItem != null && currentItem.getTitle()!= null && currentItem.getTitle().length()>0) {
				channel.addItem(currentItem);
				// Feeds can be badly formed and sort almost randomly
				// so we must compare each item to see the most recent date
				// to record
				if (channel.getLastDate()==null ||  (currentItem.getDate() != null && channel.getLastDate().compareTo(currentItem.getDate()) < 0))
					channel.setLastDate(currentItem.getDate());

			}
			currentItem = null;
			parsingItem = false;
		} else if (qName.equalsIgnoreCase("url")) {
			// The url text is kept for the enclosing channel image element, which reads it when it
			// closes.
			lastURL = currentText.toString().trim();
		}
		// end of channel metadata element
		if (parsingChannel && !parsingItem && level == CHANNELLEVEL )
			readChannelMetaData(qName);
		else if (parsingItem && (level >= ITEMLEVEL || !parsingChannel))
			readItem(qName);
		// Cleared so the parent element does not pick up this child's text.
		currentText.setLength(0);
		// Decremented last, because the level checks above use the depth of the closing element.
		level--;
	}/* endElement */

	/**
	 * Get the string of this element
	 */
	public void characters(char buf[], int offset, int len)
			throws SAXException {
		// SAX may split one text node over several calls, so the pieces are appended.
		currentText.append(buf, offset, len);
	}/* characters */

	/* ============================UTILITY METHODS===================== */

	/**
	 * Take the metadata defined as Top of the RSS File and put it in Channel
	 * properties
	 * @param elementName
	 */
	private void readChannelMetaData(String elementName) {
		// ***Title***
		if (elementName.equalsIgnoreCase("title")) {
			channel.setTitle(currentText.toString().trim());
		}
		// ***Link***
		else if (elementName.equalsIgnoreCase("link")) {
			channel.setLink(currentText.toString().trim());
		}
		// ***Description***
		else if (elementName.equalsIgnoreCase("description")) {
			channel.setDescription(currentText.toString().trim());
		}
		// ***Category***
		else if (elementName.equalsIgnoreCase("category") && SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			// The custom tags are read only when that feature is on and are stored untrimmed.
			channel.getCustomTags().setGenre(currentText.toString());
		}
		// ***PodcastName***
		else if (elementName.equalsIgnoreCase("podcastName") && SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			channel.getCustomTags().setPodcastName(currentText.toString());
		}
		// ***TagArtist***
		else if (elementName.equalsIgnoreCase("tagArtist") && SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			channel.getCustomTags().setArtist(currentText.toString());
		}
		// ***TagAlbum***
		else if (elementName.equalsIgnoreCase("tagAlbum") && SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			channel.getCustomTags().setAlbum(currentText.toString());
		}
		// ***Language***
		else if (elementName.equalsIgnoreCase("language")) {
			// The language text is turned into a lang code before being stored.
			String s = LocaleMessageManager.getLangCodeFromLocale(currentText.toString().trim());
			channel.setLanguage(s);
		}
		// ***Copyright***
		else if (elementName.equalsIgnoreCase("copyright")) {
			channel.setCopyright(currentText.toString().trim());
		}
		// ***Image***
		else if (elementName.equalsIgnoreCase("image")) {
			// Uses the url captured from the image's child element.
			channel.setImage(lastURL);
		}
		// ***ItunesImage***
		else if (elementName.equalsIgnoreCase("itunes:image")) {
			channel.setImage(lastImageHREFAttr);
			// Cleared so a later itunes:image without href does not reuse this value.
			lastImageHREFAttr = null;
		}
		// ***Keywords***
		else if (elementName.equalsIgnoreCase("itunes:keywords")) {
			channel.setKeywords(currentText.toString().trim());
		}
		// ***Explicit***
		else if (elementName.equalsIgnoreCase("itunes:explicit")) {
			channel.setExplicit(currentText.toString().trim());
		}
		// ***PubDate***
		else if (elementName.equalsIgnoreCase("pubDate")) {
			String dateString = currentText.toString().trim();
			// An empty pubDate is ignored. A bad one queues a warning and leaves the old date in
			// place.
			if (dateString != null && dateString.length() > 0) {
				try {
					Date d = DateHelper.parseDateFromRSS(dateString);
					channel.setPubDate(d);
				} catch (ParseException e) {
					MessageInfo msgInfo = new MessageInfo(0, "WNG-DD-WNG001",
							"$err.BadDateFormat", dateString);
					msgInfo.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(msgInfo);
				}
			}
		}

	}

	/**
	 * After an 'item' element have been found, get all the item details from
	 * this function
	 * @param elementName
	 */
	private void readItem(String elementName) {
		// ***Title***
		if (elementName.equalsIgnoreCase("title")) {
			currentItem.setTitle(currentText.toString().trim());
		}
		// ***CustomTitle***
		if (elementName.equalsIgnoreCase("customTitle") && SystemProperties.getInstance().hasFeaturePodcastCustomTags()) {
			currentItem.setCustomTitle(currentText.toString());
		}

		// ***GUID***
		else if (elementName.equalsIgnoreCase("guid")) {
			currentItem.setGuid(currentText.toString().trim());
		}
		// ***Description***
		else if (elementName.equalsIgnoreCase("description")) {
			currentItem.setSummary(currentText.toString().trim());
		}
		// ***Description***
		else if (elementName.equalsIgnoreCase("description")) {
			currentItem.setSummary(currentText.toString().trim());
		}
		// ***PubDate***
		else if (elementName.equalsIgnoreCase("pubDate")) {
			String dateString = currentText.toString().trim();
			if (dateString != null && dateString.length() > 0) {
				try {
					Date d = DateHelper.parseDateFromRSS(dateString);
					currentItem.setDate(d);
				} catch (ParseException e) {
					MessageInfo msgInfo = new MessageInfo(0, "WNG-DD-WNG001",
							"$err.BadDateFormat", dateString);
					msgInfo.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(msgInfo);
				}
			}
		}
		// ***Link***
		else if (elementName.equalsIgnoreCase("link")) {
			currentItem.setLinkURL(currentText.toString().trim());
		} else {
			// Both readers are tried, and each matches only its own element names.
			readItemItunes(elementName);
			readItemYahoo(elementName);
		}
	}

	/**
	 * Read Itunes tags inside items
	 * @param elementName
	 */
	private void readItemItunes(String elementName) {
		// ***Subtitle***
		if (elementName.equalsIgnoreCase("itunes:subtitle")) {
			currentItem.setSubtitle(currentText.toString().trim());
		}
		// ***Summary***
		else if (elementName.equalsIgnoreCase("itunes:summary")) {
			currentItem.setSummary(currentText.toString().trim());
		}
		// ***Duration***
		else if (elementName.equalsIgnoreCase("itunes:duration")) {
			String timeString = currentText.toString().trim();
			currentItem.setDuration(parseDuration(timeString));
		}
		// ***Enclosure***
		else if (elementName.equalsIgnoreCase("enclosure")) {
			// An enclosure with no url is ignored, but its attributes are still cleared below.
			if (lastEnclosureURLAttr != null && lastEnclosureURLAttr.length() > 0) {
				currentItem.setEnclosureURL(lastEnclosureURLAttr);
					
				if (lastEnclosureLengthAttr != null && lastEnclosureLengthAttr.length() > 0) {
					try {
						long length = Long.parseLong(lastEnclosureLengthAttr);
						currentItem.setEnclosureLength(length);
					} catch (NumberFormatException e) {
						// A non-numeric length is tried as a duration, e.g. "1:02:03" gives
						// 3723000 ms. A warning is queued only when that yields 0.
						long duration = parseDuration(lastEnclosureLengthAttr);
						if (duration > 0)
							currentItem.setDuration(duration);
						else {
							MessageInfo msgInfo = new MessageInfo(0, "WNG-DD-WNG001",
									"$err.BadNumberFormat", lastEnclosureLengthAttr);
							msgInfo.addDetail(e.getLocalizedMessage());
							MessageStack.getInstance().addMessage(msgInfo);
						}
					}
				}
				// The type may be null when the attribute was absent.
				currentItem.setEnclosureTypeString(lastEnclosureTypeAttr);
			}
			lastEnclosureLengthAttr = null;
			lastEnclosureTypeAttr = null;
			lastEnclosureURLAttr = null;
		}
	}
	
	/**
	 * Read Media RSS (Yahoo) tags inside items
	 * @param elementName
	 */
	private void readItemYahoo(String elementName) {
		// ***Content***
		if (elementName.equalsIgnoreCase("media:content")) {
			if (lastEnclosureURLAttr != null && lastEnclosureURLAttr.length() > 0) {
				currentItem.setEnclosureURL(lastEnclosureURLAttr);
					
				if (lastEnclosureLengthAttr != null && lastEnclosureLengthAttr.length() > 0) {
					try {
						long length = Long.parseLong(lastEnclosureLengthAttr);
						currentItem.setEnclosureLength(length);
					} catch (NumberFormatException e) {
						MessageInfo msgInfo = new MessageInfo(0, "WNG-DD-WNG001",
								"$err.BadNumberFormat", lastEnclosureLengthAttr);
						msgInfo.addDetail(e.getLocalizedMessage());
						MessageStack.getInstance().addMessage(msgInfo);
					}
				}
				currentItem.setEnclosureTypeString(lastEnclosureTypeAttr);
				// A media:content duration replaces any duration read earlier for the item.
				if (lastEnclosureDurationAttr != null && lastEnclosureDurationAttr.length() > 0)
					currentItem.setDuration(parseDuration(lastEnclosureDurationAttr));
			}
			lastEnclosureLengthAttr = null;
			lastEnclosureTypeAttr = null;
			lastEnclosureURLAttr = null;
			lastEnclosureDurationAttr = null;
		}
	}

	/**
	 * Parse a duration written as S, M:S or H:M:S into milliseconds (0 when unreadable)
	 */
	private long parseDuration(String time)
	{
		// The sum is an int, so it holds at most Integer.MAX_VALUE ms, about 596 hours.
		int duration = 0;
		if (time!= null && time.length()!=0) {
			// 1, 2 or 3 parts are read. Any other count leaves 0.
			String[] hms = time.split(":");
			int hms_i = 0; // Pointer in the hms table
			try {
				switch (hms.length) {
				case T_HMS:
					// Falls through into T_MS on purpose, with hms_i moving on to minutes. E.g.
					// "1:02:03" gives 3600000 + 120000 + 3000 = 3723000, and "5:30" gives 330000.
					duration += Integer.parseInt(hms[hms_i++]) * 3600000;
				case T_MS:
					duration += Integer.parseInt(hms[hms_i++]) * 60000;
					duration += Integer.parseInt(hms[hms_i++]) * 1000;
					break;
				case T_S:
					// A single number is seconds, e.g. "90" gives 90000.
					duration += Integer.parseInt(hms[hms_i++]) * 1000;
					break;
				}
			}
			catch (NumberFormatException e) {
				// Leave the duration at 0
				duration = 0;
			}
		}
		return duration;
	}
}
