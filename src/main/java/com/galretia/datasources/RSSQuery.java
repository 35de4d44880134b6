package com.galretia.datasources;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.DataSourceInterface;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class queries an RSS feed and outputs the text of its items.
 */
public final class RSSQuery extends DataSourceBase implements DataSourceInterface, Cloneable
{

    /**
     * First parameter : the RSS URL.
     */
    private static final String RSSURLID = "1";

    /**
     * Temporary vector to keep the prepared items, during a refreshAll
     */
	private Vector<RSSItem>	preparedItems	= new Vector<RSSItem>();

	/**
	 * Object.clone copies fields shallowly, so a clone shares the preparedItems vector with the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			return (RSSQuery) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The checked exception is turned into an unchecked error.
			throw new InternalError(e.toString());
		}
	}


	/**
	 * returns the plugin name.
	 */
	public String getPluginName()
	{
		return "WebQuery Plugin";
	}
	/**
	 * returns the plugin author.
 	 * @return String The author mention.
	 */
	public String getPluginAuthor()
	{
		return "Example Software, Inc.";
	}
	/**
	 * Constructor.
	 */
	public RSSQuery()
	{
		super();
	}
	public boolean specificInitPlugin(Element pluginNode)
	{
		return true;
	}
	public DataSourceInterface createSourceInstance(Element el)
	{
		return new RSSQuery();
	}

	 /**
     * Loads the RSS feed and merges it into the flow history, selecting the new items.
     * @param outputName The output name
     * @param context The Context of Execution
     */
    @Override
	public void updateHistory(String outputName, IExecutionContext context)
    {
        // Same merge and selection rules as in PodCastQuery, without the podcast-only filter: the
        // first update with items selects only the newest, later ones select every new item, and a
        // load failure leaves the history unchanged.
        String rssURL = context.getInputStringValue(this, outputName, RSSURLID);

        // create an unamed RSSChannel download and load the specified RSS document.
        RSSChannel rssChannel = new RSSChannel();
        try
        {
            rssChannel.load(rssURL);
        }
        catch (ExceptionCantLoadFlowHistory e)
        {
            context.addException(e);
            return;
        }


        IFlowHistory ds = context.getFlowInstance().getHistory();
        RSSChannel    oldRssChannels = ds.getRssChannel();
        RSSChannel    unionRssChannels = RSSChannel.mergeChannels(oldRssChannels, rssChannel);

        // Set this new rssChannel in flow history
        ds.setRssChannel(unionRssChannels, true);

        // if there was an old rss
        if (oldRssChannels != null)
        {
        	// Get back news items sorted by date
	        List<RSSItem> sortedItems   = unionRssChannels.getNewItemsOnly(oldRssChannels);
	        RSSChannel.sortItems(sortedItems);

	        boolean wasEmpty = oldRssChannels.isEmpty();
	        // it means that if there was no items before the update,
	        // then we select only the more recent one, else, we select
	        // all the new items in the channel.
	        for (int idx = 0; idx < sortedItems.size(); idx++)
	        {
	            // if there was items before, then we select all because if there
	            // is none, they can be selected anyway.
	            // If there was no item, then we select only the item with the
	            // most recent date, which is index == 0.
	            if (wasEmpty && idx != 0)
	                continue;

	            ds.selectItem(sortedItems.get(idx).getUID(), true);
	        }
        }
    }

    /**
     * Prepare a refresh based on UUIDs of the history RSSItems.
     * @param context The execution context. This exeuction context contains the data source !
     * @return a collection of index where index is the index of selected values in order.
     */
	@Override
    public Vector<Integer> prepareRefresh(String outputName, IExecutionContext context)
    {
		Vector<Integer> selected = new Vector<Integer>();

		IFlowHistory ds = context.getFlowInstance().getHistory();
		// Assumes a history channel was stored by updateHistory; positions refer to the sorted
		// list and are collected in the same order as preparedItems.
		List<RSSItem> items = ds.getRssChannel().getSortedRssItems();

		for (int idx = 0;idx < items.size(); idx ++)
		{
			RSSItem rssItem = items.get(idx);
			if (ds.isSelectedItem(rssItem.getUID()))
			{
				// we found an item that must be treated.
				// but don't forget that if the items in the history has changed, it
				// does not means that the items in SORTED ITEMS has change.
				selected.add(idx);
				// keep the item for the refresh.
	            preparedItems.add(rssItem);
			}
		}

        return selected;
    }

    /**
     * refresh one particular item (index itemIndex): outputs its title and summary, and the channel language.
     * @param context The Execution Context
     * @param itemIndex The item index
     */
    @Override
	public boolean refresh(String outputName, IExecutionContext context, int itemIndex)
    {
		//Get and check the destination directory
        FileHelper.checkAndCreate(context.getHistoryDatasourcePath());
        // Read from the history channel, which must exist. An empty language is not set as source
        // language, but is still published under "lang" below, as is null.
        String language = context.getFlowInstance().getHistory().getRssChannel().getLanguage();
       	if (language != null && !language.equals(""))
        {
            context.setSourceLanguage(language);
        }

    	// get the prepared item
    	RSSItem item = preparedItems.elementAt(itemIndex);

    	// itemIndex is a position in preparedItems. Example: title "News" and summary "Rain" give
    	// "News.\nRain"; without a summary the output is only the title.
    	String result = item.getTitle();
    	if (item.getSummary() != null)
    	{
    		result += ".\n" + item.getSummary();
    	}

        //set the title of the rss
    	context.setOutputResult(outputName, RSSURLID, new DataResultUnit(result));
        context.setOutputResult(outputName, "lang", new DataResultUnit(language));

        return true;
    }

    /**
     * Reads the feed straight from the URL and outputs the first item only, without touching the
     * history or preparedItems. Always returns true; on any failure, including a missing channel,
     * item, title or description element, a message is pushed and an empty string is output.
     */
    public boolean refresh2(String outputName, IExecutionContext context, int itemIndex)
    {
    	final String tagTITLE = "title", tagCHANNEL = "channel", tagITEM = "item", tagDESCRIPTION = "description";

    	String rssURL = context.getInputStringValue(this, outputName, RSSURLID);

    	String concatenated = "";

		DocumentBuilderFactory dbf = XMLHelper.newDBFactoryNonValidating();
		try
		{
			// the document comes from a remote feed: do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are kept as nodes instead of being replaced by their text.
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(rssURL));
			// first item of the channel
			Element element 	= (Element) doc.getDocumentElement().getElementsByTagName(tagCHANNEL).item(0);
			element 			= (Element) element.getElementsByTagName(tagITEM).item(0);
			// get the item title
			Element elmnt      	= (Element) element.getElementsByTagName(tagTITLE).item(0);
			// get the item description
			Element descriptionElement = (Element) element.getElementsByTagName(tagDESCRIPTION).item(0);

			// Example: title "A" and description "B" give "A. B. ".
			concatenated = elmnt.getTextContent() + ". " + descriptionElement.getTextContent()+ ". " ;
		}
		catch (Exception e)
		{
			MessageInfo mie = new MessageInfo(2,"ERR-DD-DSR005","$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(mie);
		}

		context.setOutputResult(outputName, RSSURLID, new DataResultUnit(concatenated));

		return true;
    }
}
