package com.galretia.engine;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Flow history information container : all information needed to build the
 * history menu.
 */

@SuppressWarnings("serial")
public class FlowHistory implements IFlowHistory {
	/** keep source history tag attribute name */
	private static final String ATTRIBUTEKEEPSOURCEHISTORY = "KeepSource";
	/** keep output history tag attribute name */
	private static final String ATTRIBUTEKEEPOUTPUTHISTORY = "KeepOutput";
	/** refresh datasource attribute name */
	private static final String ATTRIBUTEREFRESHMODE = "Refresh";
	/** no refresh datasource flag */
	public static final int NOREFRESH = 0;
	/** refresh datasource flag */
	public static final int REFRESH = 1;
	/** refresh datasource only flag */
	public static final int REFRESHONLY = 2;
	/** selected item element tag name (for podcastcatcher, only a few items can be downloaded and integrated in document) */
	private static final String SELITEM = "SelItem";
	/** selected item id attribute tag name */
	private static final String SELITEMUID = "uid";
	/** true if user want to keep source history */
	private boolean keepSourceHistory = true;
	/** true if user want to keep output history */
	private boolean keepOutputHistory = false;
	/** datasource refresh mode flag */
	private int refreshMode  = REFRESH;
	/** history cache file path */
	private String cacheFilePath;
	/** the associated rss channel */
	private RSSChannel rssChannel;
	/** user selected items uid (for providers that handle multiple items per date : pod-catcher only!) */
	private Vector<String> selectedItemUIDs;

	
	/**
	 * Loading the cache file here does not throw. A failure is put on the MessageStack and the
	 * history keeps the empty channel.
	 */
	public FlowHistory(String cacheFilePath) {
		this.cacheFilePath = cacheFilePath;
		rssChannel = new RSSChannel();
		if (SystemProperties.getInstance().isPodCatcherOnly()) {
			rssChannel.setOnlyPodcast(true);
		}
		try {
			loadRSS();
		} catch (ExceptionCantLoadFlowHistory e) {
			MessageStack.getInstance().addException(e);
		}
		selectedItemUIDs = new Vector<String>();
	}

	/**
	 * load the RSS file registered by this history.
	 * 
	 * @throws ExceptionCantLoadFlowHistory if loading failed
	 */
	private void loadRSS() throws ExceptionCantLoadFlowHistory {
		rssChannel.load(cacheFilePath);
	}

	/**
	 * save the RSS file registered by this history.
	 */
	private void saveRSS() {
		rssChannel.save(cacheFilePath);
	}

	/**
	 * @see com.galretia.interfaces.IFlowHistory#getDate()
	 */
	public final Date getDate() {
		Date d = null;
		List<RSSItem> e = rssChannel.getRssItems();
		for (int i = 0 ; i < e.size() ; ++i) {
			Date d2 = e.get(i).getDate();
			// Returns the latest item date, or null when the channel has no items.
			if (null == d || d2.after(d)) {
				d = d2;
			}
		}
		return d;
	}

	/**
	 * @see com.galretia.interfaces.IFlowHistory#getDuration()
	 */
	public final long getDuration() {
		long d = 0;
		List<RSSItem> e = rssChannel.getRssItems();
		for (int i = 0 ; i < e.size() ; ++i) {
			// Only selected items with a positive duration count: selected durations 30, 0 and 45
			// give 75.
			if (isSelectedItem(e.get(i).getUID())) {
				long d2 = e.get(i).getDuration();
				if (d2 > 0) {
					d += d2;
				} 
			}
		}
		
		return d;
	}
	
	
	/**
	 * @see com.galretia.interfaces.IFlowHistory#isEmpty()
	 */
	public final boolean isEmpty() {
		return rssChannel.isEmpty();
	}

	/**
	 * load the xml structure into this flow history.
	 * 
	 * @param xmlContent
	 *            the xml content
	 * @throws ExceptionCantLoadFlowHistory
	 *             if error occurs
	 */
	public final void load(Element xmlContent) throws ExceptionCantLoadFlowHistory {
		// Missing keep attributes read as false, even though the source field starts as true. A
		// missing Refresh attribute reads as REFRESH (1).
		keepSourceHistory = XMLHelper.getBooleanAttribute(xmlContent, ATTRIBUTEKEEPSOURCEHISTORY, false);
		keepOutputHistory = XMLHelper.getBooleanAttribute(xmlContent, ATTRIBUTEKEEPOUTPUTHISTORY, false);
		refreshMode  = XMLHelper.getIntegerAttribute(xmlContent, ATTRIBUTEREFRESHMODE, REFRESH);
		// Unlike the constructor, a failed cache reload here throws to the caller.
		loadRSS();
		NodeList nl = xmlContent.getElementsByTagName(SELITEM);
		// Selections from the XML are added to any already present. Duplicate uids are skipped by
		// selectItem.
		for (int i = 0 ; i < nl.getLength() ; ++i) {
			Element el = (Element) nl.item(i);
			selectItem(el.getAttribute(SELITEMUID), true);
		}
	}

	/**
	 * return the rss channel.
	 * 
	 * @return the rss channel.
	 */
	public final RSSChannel getRssChannel() {
		return rssChannel;
	}

	/**
	 * update the rss channel.
	 * 
	 * @param r
	 *            the new rss channel
	 * @param saveFlag
	 *            true to save the rss channel to the cache file
	 */
	public final void setRssChannel(RSSChannel r, boolean saveFlag) {
		rssChannel = r;
		if (saveFlag) {
			saveRSS();
		}
	}

	/**
	 * return the selected items uids for download.
	 * 
	 * @return the selected items uids for download
	 */
	public final Vector<String> getSelectedItemUIDs() {
		// The live vector is returned, so changes made by the caller change this history's
		// selection.
		return selectedItemUIDs;
	}

	/**
	 * update the selected items uid vector.
	 * 
	 * @param sL
	 *            the items uid vector
	 */
	public final void setSelectedItemUIDs(Vector<String> sL) {
		selectedItemUIDs = sL;
	}

	/**
	 * select an item according to its uid.
	 * 
	 * @param uid
	 *            the uid of the item to select/unselect
	 * @param selectFlag
	 *            true to select, false to unselect
	 */
	public final void selectItem(String uid, boolean selectFlag) {
		// Selecting an already selected uid, or unselecting one not selected, changes nothing.
		if (selectFlag && false == selectedItemUIDs.contains(uid)) {
			selectedItemUIDs.add(uid);
		} else if (!selectFlag && true == selectedItemUIDs.contains(uid)) {
			selectedItemUIDs.remove(uid);
		}
	}

	/**
	 * tell if an item is selected.
	 * 
	 * @param uid
	 *            the uid of the item to test for selection
	 * @return true if selected, false if not selected.
	 */
	public final boolean isSelectedItem(String uid) {
		return selectedItemUIDs.contains(uid);
	}

	/**
	 * true if user asked for keeping output history data.
	 * 
	 * @return true if user asked for keeping output history data.
	 */
	public final boolean isKeepOutputHistory() {
		return keepOutputHistory;
	}

	/**
	 * set keeping output history data mode.
	 * 
	 * @param nKeepOutputHistory
	 *            true if user asked for keeping output history data
	 */
	public final void setKeepOutputHistory(boolean nKeepOutputHistory) {
		keepOutputHistory = nKeepOutputHistory;
	}

	/**
	 * true if user asked for keeping source history data.
	 * 
	 * @return true if user asked for keeping source history data.
	 */
	public final boolean isKeepSourceHistory() {
		return keepSourceHistory;
	}

	/**
	 * set keeping source history data mode.
	 * 
	 * @param nKeepSourceHistory
	 *            true if user asked for keeping source history data
	 */
	public final void setKeepSourceHistory(boolean nKeepSourceHistory) {
		keepSourceHistory = nKeepSourceHistory;
	}

	/**
	 * return the datasource refresh mode.
	 * @return the datasource refresh mode.
	 */
	public final int getRefreshMode() {
		 return refreshMode;
	}

	/**
	 * set the refresh mode.
	 * @param b refresh mode for this flow
	 */
	public final void setRefreshMode(int b) {
		 refreshMode = b;
	}

}
