package com.galretia.userinterface.models;

import com.galretia.basetype.CustomTags;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class manage properties history for a flow.
 * It is essentially made of a RSSChanel with some additional
 * information. While RSSChannel maintain the history,
 * FlowPropertiesHistory add information for UI display and user selection.
 * FlowPropertiesHistory also take care of merging; given another FlowPropertiesHistory
 * it returns a collection of new items (checking UID).
 * Only the keep/refresh settings and the selected item UIDs are written
 * to the wallet.
 */
public final class FlowPropertiesHistory
{	public static final String HISTORY         	= "History";
	/**
	 * Attribute names of the History element written to the wallet XML by saveToWalletXML.
	 */
	public static final String ATTRIBUTEKEEPSOURCEHISTORY  = "KeepSource";
	public static final String ATTRIBUTEKEEPOUTPUTHISTORY  = "KeepOutput";
	public static final String ATTRIBUTEREFRESHMODE        = "Refresh";
	

	/**
	 * Refresh modes, written as a plain integer in the Refresh attribute.
	 */
	public static final int NOREFRESH 		= 0;
	public static final int REFRESH 		= 1;
	public static final int REFRESHONLY		= 2;
	                                           			
    private static final String SELITEM    	= "SelItem";
    private static final String SELITEMUID	= "uid";
	
    /**
     * Keeping source history defaults to the system feature setting, and keeping output history
     * defaults to off.
     */
    private boolean keepSourceHistory=SystemProperties.getInstance().hasFeatureKeepSourceHistory();
    private boolean keepOutputHistory=false;
    private int refreshMode     	= REFRESH;
    private RSSChannel rssChannel;
    private List<FlowHistoryItemProperties> historyItems;
    private FlowProperties flowProperties;

    /**
     * Constructor
     * Create an empty FlowPropertiesHistory.
     * @param newFlowProperties
     */
    public FlowPropertiesHistory(FlowProperties newFlowProperties)
    {	super();

        flowProperties = newFlowProperties;
        rssChannel = new RSSChannel();
		// Only this constructor applies the pod-catcher-only setting, to the fresh channel it
		// creates. The other constructors build their channel from a source.
		if ( SystemProperties.getInstance().isPodCatcherOnly() ) rssChannel.setOnlyPodcast(true);
        // The channel is new and empty, so the item list starts empty and nothing is selected.
        initHistoryItems(new Vector<String>());
    }

    /**
     * Copy constructor
     * @param newFlowProperties
     * @param sourcePropertiesHistory  source history to copy
     */
    public FlowPropertiesHistory(FlowProperties newFlowProperties, FlowPropertiesHistory sourcePropertiesHistory)
    {   super();
    
    	flowProperties = newFlowProperties;
        // The channel is copied, so the new item list wraps the copy's items. Selection is carried
        // over by UID, not by item object.
        rssChannel = new RSSChannel(sourcePropertiesHistory.rssChannel);
        keepSourceHistory = sourcePropertiesHistory.keepSourceHistory;
        keepOutputHistory = sourcePropertiesHistory.keepOutputHistory;
        refreshMode = sourcePropertiesHistory.refreshMode;
        initHistoryItems(sourcePropertiesHistory.getSelectedItemUIDs());
    }

    /**
     * Constructor
     * Constructor used when loading from wallet.
     * @param newFlowProperties
     * @param flowHistoryParams  Container of the FlowHistory read from the wallet
     */
    public FlowPropertiesHistory(FlowProperties newFlowProperties, IFlowHistory flowHistoryParams)
    {   super();
    
    	flowProperties = newFlowProperties;
        keepSourceHistory = flowHistoryParams.isKeepSourceHistory();
        keepOutputHistory = flowHistoryParams.isKeepOutputHistory();
        rssChannel = new RSSChannel(flowHistoryParams.getRssChannel());
        // refreshMode is not taken from flowHistoryParams and keeps its field default of REFRESH.
        initHistoryItems(flowHistoryParams.getSelectedItemUIDs());
    }

    /**
     * Getter of the history items
     * @return a reference the list of item of this FlowPropertiesHistory
     */
    public List<FlowHistoryItemProperties> getHistoryItems() { return historyItems; }

    /**
     * Init the internal history item list with element of the RSSChannel and
     * set up their initial selected state
     * @param selectedUIDs the initial list of selected UIDs
     */
    private void initHistoryItems(Vector<String> selectedUIDs)
	{	historyItems = new ArrayList<FlowHistoryItemProperties>();
		if (rssChannel != null )
		{	for( RSSItem rssItem : rssChannel.getSortedRssItems() )
			{  	FlowHistoryItemProperties historyItem = new FlowHistoryItemProperties(this,rssItem);
                historyItem.setSelected(selectedUIDs.contains(rssItem.getUID()));
				historyItems.add(historyItem);
			}
		}
	}
	
	/**
	 * Insert a new item at a given position
	 * @param newItem  the new item to add
	 * @param position he position to set the new item to
	 */
	public void insertItemAt(FlowHistoryItemProperties newItem, int position)
	{	newItem.setFlowHistoryProperties(this);
		// The list and the channel get the item at the same position to keep indexes aligned. An
		// out-of-range position throws here, before the channel is changed.
		historyItems.add(position,newItem);
		rssChannel.insertItemAt(newItem.getRssItem(),position);
	}

	/**
	 * Add an item at the end of the list (no order considered)
	 * @param newItem  the new item to add
	 */
	public void addItem(FlowHistoryItemProperties newItem)
	{	newItem.setFlowHistoryProperties(this);
		historyItems.add(newItem);
		rssChannel.addItem(newItem.getRssItem());
	}
	
	/**
	 * Retrive an item form the list
	 * @param index the index of the item in the list
	 * @return the specified history item
	 * @throws IndexOutOfBoundsException if index is out of the range of the list
	 */
	public FlowHistoryItemProperties getItem(int index) throws IndexOutOfBoundsException { return historyItems.get(index); }
	
	/**
	 * Load the RSSHistoryChannel from a file
	 * and rebuild the item list, keeping the current selection.
	 * @param fileName the file name
	 * @throws ExceptionCantLoadFlowHistory if load go wrong
	 */
	public void loadRSS(String fileName) throws ExceptionCantLoadFlowHistory 
	{	rssChannel.load(fileName);
		// The selection is read from the old list before initHistoryItems rebuilds it from the
		// reloaded channel. Items whose UID is gone lose their selection.
		initHistoryItems(getSelectedItemUIDs());
	}
	/**
	 * Save the RSSHistoryChannel in a file on a local file
	 * @param fileName the file name
	 */
	public void saveRSS(String fileName) { rssChannel.save(fileName); }

	/**
	 * Merge two FlowPropertiesHistory into the target.
	 * This method merge only history not present in target,
	 * then sorts the target items.
	 * @param history1 First history to merge
	 * @param target Second history to merge and target
	 * @return the target history
	 */
	public static FlowPropertiesHistory mergeHistories( FlowPropertiesHistory history1, FlowPropertiesHistory target )
	{	
		// A null history1 returns target unchanged. Otherwise target must not be null.
		if ( history1 == null ) return target;
		// These are history1's own item objects. addItem makes target their owner, but they also
		// stay in history1's list.
		List<FlowHistoryItemProperties> listItems = history1.getNewItemsOnly(target);
		sortItems( listItems );
		
		for ( int i=0 ; i<listItems.size() ; i++ )
			target.addItem( listItems.get(i) );
		
		
		// Sorts target's channel and list, newest first, including the items just added.
		target.sortItems();
		
		// With the custom-tags feature, target's tags are replaced by history1's.
		if ( SystemProperties.getInstance().hasFeaturePodcastCustomTags() ) target.setCustomTags( history1.getCustomTags() );
		
		return target;
	}

	/**
	 * Compare with another FlowPropertiesHistory an return a collection of new unique items only
	 * @param anOtherHistoryProperties The other FlowPropertiesHistory to check
	 * @return The list of new unique items. 
	 */
	public List<FlowHistoryItemProperties> getNewItemsOnly( FlowPropertiesHistory anOtherHistoryProperties )
	{	List<FlowHistoryItemProperties> result = new ArrayList<FlowHistoryItemProperties>();
		
		// The channel decides which items are new. Each wrapper is matched by indexOf on its
		// RSSItem, and the result keeps this history's list order.
		List<RSSItem> rssChannelItemsNewOnly = rssChannel.getNewItemsOnly(anOtherHistoryProperties.rssChannel);
		
		for (FlowHistoryItemProperties historyItem: historyItems)
		{	if ( rssChannelItemsNewOnly.indexOf( historyItem.getRssItem() ) > -1 )
				 result.add(historyItem);
		}
		return result;
	}

	/**
	 * Compute the date of the newest channel item as the date of the history
	 * @return the newest date or null if no item
	 */
	public java.util.Date getDate()
	{	java.util.Date newestDate=null;
		List<RSSItem> items = rssChannel.getRssItems();
		java.util.Date nextDate;
		for (int i=0 ; i<items.size() ; i++)
		{	nextDate = items.get(i).getDate();
			// Items without a date are skipped. If no item has a date, null is returned.
			if( nextDate!=null && ( newestDate==null || nextDate.after(newestDate) ) )
				newestDate = nextDate;
		}
		return newestDate;
	}

	/**
	 * Check if the history is empty
	 * @return true if no item in the history
	 */
	public boolean isEmpty() { return historyItems.size()==0; }

	/**
	 * Collect the UIDs of the selected items
	 * @return the UIDs of all selected items
	 */
	public Vector<String> getSelectedItemUIDs()
	{	Vector<String> uids = new Vector<String>();
		for( FlowHistoryItemProperties item: historyItems )
			if( item.isSelected() ) uids.add(item.getRssItem().getUID());
		
		return uids;
	}
	 
	 /**
	 * Write the flow history to a new element of the Wallet XML file 
	 */
	public void saveToWalletXML(Document document, Element flowElement)
	{		Element historyElement = document.createElement(HISTORY);
			// Only the settings and the selected UIDs go to the wallet. The items themselves are
			// written by saveRSS.
			historyElement.setAttribute(ATTRIBUTEKEEPSOURCEHISTORY,Boolean.toString(keepSourceHistory));
			historyElement.setAttribute(ATTRIBUTEKEEPOUTPUTHISTORY,Boolean.toString(keepOutputHistory));
			historyElement.setAttribute(ATTRIBUTEREFRESHMODE,Integer.toString(refreshMode));
			flowElement.appendChild(historyElement);
			// One SelItem child per selected UID, in list order.
			for( String itemUID : getSelectedItemUIDs() )
			{	Element selectedItemElement = document.createElement(SELITEM);
				selectedItemElement.setAttribute(SELITEMUID, itemUID);
				historyElement.appendChild(selectedItemElement);
			}
	}
	
	public FlowProperties getFlowProperties()                      { return flowProperties; }
	public void setFlowProperties(FlowProperties flowProperties)   { this.flowProperties = flowProperties; }
	
	/*
	 * Set the selected state of every item from the parameter vector.
	 * Items whose UID is not in the vector are deselected. 
	 */
	public void setSelectedItemUIDs(Vector<String> selectedItemUIDs)
	{	for ( FlowHistoryItemProperties itemProperties : historyItems )
			itemProperties.setSelected( selectedItemUIDs.contains(itemProperties.getRssItem().getUID()) );
	}
		
	/**
	 * Adds to the selection without clearing other items. Every item with a matching UID is
	 * selected. Each item's UID must be non-null.
	 */
	public void addSelectedItemUID(String selectedItemUID)
	{	for ( FlowHistoryItemProperties itemProperties : historyItems )
			if ( itemProperties.getRssItem().getUID().equals(selectedItemUID) )
				itemProperties.setSelected(true);
	}
		
	public RSSChannel getRssChannel()                         { return rssChannel;              }

	/**
	 * Sorts newest first. A null date counts as the epoch, so undated items go last.
	 * Date.compareTo returns -1, 0 or 1, so negating it cannot overflow. The sort is stable, so
	 * equal dates keep their order.
	 */
	public static void sortItems( List<FlowHistoryItemProperties> anItems )
	{	Collections.sort(anItems, new Comparator<FlowHistoryItemProperties>() 
		{	public int compare( FlowHistoryItemProperties first, FlowHistoryItemProperties second )
			{	Date date1 = first.getRssItem().getDate();
				if ( date1 == null ) date1 = new Date(0);
				Date date2 = second.getRssItem().getDate();
				if ( date2 == null ) date2 = new Date(0);
				return -date1.compareTo(date2);
			}
		});
	}
	
	/**
	 * The channel is sorted by its own rule and the list by the comparator above, so their order
	 * matches only if those rules agree.
	 */
	public void sortItems()
	{	rssChannel.sortItems();
		sortItems( historyItems );
	}
	
	public int getRefreshMode()                        { return refreshMode; }
	public void setRefreshMode(int refreshMode)        { this.refreshMode = refreshMode; }
	
	public int countSelectedItems()
	{	int i=0;
		for ( FlowHistoryItemProperties item : historyItems )
			if ( item.isSelected() ) i++;
		return i;
	}
	public int countItems()                            
	{	return historyItems.size(); 
	}
	
	public boolean isKeepOutputHistory()               { return keepOutputHistory; }
	public void setKeepOutputHistory(boolean keepOutputHistory)
	{	this.keepOutputHistory = keepOutputHistory;
	}
	public boolean isKeepSourceHistory()               { return keepSourceHistory; }
	public void setKeepSourceHistory(boolean keepSourceHistory)
	{	this.keepSourceHistory = keepSourceHistory;
	}
	public CustomTags getCustomTags()
	{	return rssChannel.getCustomTags();
	}
	
	public void setCustomTags(CustomTags customTags)
	{	rssChannel.setCustomTags(customTags);
	}
}
