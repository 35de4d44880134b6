package com.galretia.datasources;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.DataSourceInterface;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class query a PodCast
 */
public final class PodCastQuery extends DataSourceBase implements DataSourceInterface
{
	/**
	 * Id of the feed URL input; also used as the output key for the published stream.
	 */
	public static final String RSSURLID = "1";

	/**
     * Temporary vector to keep the prepared items, during a refreshAll
     */
	private Vector<RSSItem>	preparedItems	= new Vector<RSSItem>();


	public String getPluginName()
	{
		return "Podcast Plugin";
	}

	public String getPluginAuthor()
	{
		return "Example Software, Inc.";
	}

	/**
	 * Constructor.
	 */
	public PodCastQuery()
	{
		super();
	}

	public boolean specificInitPlugin(Element pluginNode)
	{
		return true;
	}

	public DataSourceInterface createSourceInstance(Element el)
	{
		return new PodCastQuery();
	}

	/**
     * Loads the podcast feed and merges it into the flow history, selecting the new items.
     * @param outputName The output name
     * @param context The Context of Execution
     */
    @Override
    public void updateHistory(String outputName, IExecutionContext context)
    {
    	String rssURL = context.getInputStringValue(this, outputName, RSSURLID);

        // create an unamed RSSChannel download and load the specified RSS document.
        RSSChannel rssChannel = new RSSChannel();
        // Set before load; this is the only difference from the loading done in RSSQuery.
        rssChannel.setOnlyPodcast(true);
        try
        {
            rssChannel.load(rssURL);
        }
        catch (ExceptionCantLoadFlowHistory e)
        {
            context.addException(e);
            // On a load failure the history keeps its previous channel and selection.
            return;
        }


        IFlowHistory ds = context.getFlowInstance().getHistory();
        RSSChannel    oldRssChannels = ds.getRssChannel();
        // The merged channel replaces the history channel even on the first run, when
        // oldRssChannels is null.
        RSSChannel    unionRssChannels = RSSChannel.mergeChannels(oldRssChannels, rssChannel);

        // Set this new rssChannel in flow history
        ds.setRssChannel(unionRssChannels, true);

        // if there was an old rss
        if (oldRssChannels != null)
        {
        	// Get back news items sorted by date
	        List<RSSItem> sortedItems   = unionRssChannels.getNewItemsOnly(oldRssChannels);
	        // Sorting puts the most recent item at index 0, which the loop below relies on.
	        RSSChannel.sortItems(sortedItems);

	        // Example: a first populated update with 10 items selects only the newest one; a later
	        // update adding 3 items to a non-empty history selects all 3. With no old channel at
	        // all, nothing is selected here.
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

		IFlowHistory history = context.getFlowInstance().getHistory();


		// Requires updateHistory to have stored a channel in the history beforehand.
		List<RSSItem> items = history.getRssChannel().getSortedRssItems();

		for (int idx = 0;idx < items.size(); idx ++)
		{
			RSSItem rssItem = items.get(idx);
			// Selection is kept by UID; the returned values are positions in the sorted list, so
			// they only stay meaningful while that order is unchanged between calls.
			if (history.isSelectedItem(rssItem.getUID()))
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
     * refresh one particular item (index itemIndex): downloads the item's enclosure and publishes it as a stream.
     * @param context The Execution Context
     * @param itemIndex The item index
     */
    @Override
	public boolean refresh(String outputName, IExecutionContext context, int itemIndex)
    {
        //Get and check the destination directory
        String
        historyItemDir = context.getHistoryDatasourcePath();
        FileHelper.checkAndCreate(historyItemDir);
        RSSItem rssItem = null;
        // itemIndex is used as a position in preparedItems, which is filled in the same order as
        // the indices returned by prepareRefresh.
        rssItem = preparedItems.elementAt(itemIndex);

        // Both candidates keep the leading dot: an enclosure "show.mp3" of type "audio/mpeg" gives
        // ".mp3" and ".mpeg". The URL extension is kept when supported, else the MIME one when
        // supported, else the URL one unchanged.
        String extension = rssItem.getEnclosureURL().substring(rssItem.getEnclosureURL().lastIndexOf("."));
        String mimeExtension =
            "." + rssItem.getEnclosureTypeString().substring(rssItem.getEnclosureTypeString().lastIndexOf("/") + 1);
        if ((extension.length() > 0) && (mimeExtension.length() > 0))
        {
            if (AllowedExtensions.isSupported(extension))
                extension = extension;
            else if (AllowedExtensions.isSupported(mimeExtension))
                extension = mimeExtension;
        }

        // The title and URL come from the remote feed, so the resulting name may contain path
        // segments; the check below guards against that.
        String mediaName = rssItem.getTitle() + extension;
        String mediaFile = FileHelper.genFileNameFromURL(rssItem.getEnclosureURL(), mediaName);
        String div = historyItemDir + mediaFile;

        // the media file must stay inside the history directory
        if (!isInsideDirectory(historyItemDir, div))
        {
            // A path resolving outside the history directory is refused without recording an
            // exception.
            return false;
        }

        // download the enclosure into the history directory
        try
        {
            CacheManager.getInstance().download(rssItem.getEnclosureURL(), div, context, true);
        }
        catch (GalreTiaException e)
        {
            context.addException(e);
            return false;
        }

        //get back a media that we publish at the other end
        Stream stream = new Stream(div);

        // update the flow media references
        if (context != null && context.getFlowInstance() != null)
        {
            // Both the flow history and the tags from the RSS item are applied to the downloaded
            // media.
            updateMediaRefTags(stream.getMediaReference(), context.getFlowInstance());
        }

        // we update all media tags from the RSSItem.
        updateMediaTags(stream.getMediaReference(), rssItem, context);

        //set the media as output result
        context.setOutputResult(outputName, RSSURLID, new DataResultUnit(stream));

        return true;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator is appended so that a
     * base "/h/items" does not accept "/h/items2/x". A null base resolves against the current
     * directory; any IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path)
    {
        try
        {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Update Media tags based on the RSSChannel !
     * @param mediaRef The reference media
     * @param rssItem The RSS item the media comes from
     * @param context The Context On Execution
     */
    protected void updateMediaTags(MediaReference mediaRef, RSSItem rssItem, IExecutionContext context)
    {
        // Nothing is tagged unless the media, the flow and its history all exist.
        if (mediaRef == null || context == null || context.getFlowInstance() == null
            || context.getFlowInstance().getHistory() == null)
            return;

        // get the history.
        RSSChannel rssChannel = context.getFlowInstance().getHistory().getRssChannel();

        if (rssChannel != null)
        {
            // Tags are marked loaded whenever a channel exists, even if the item carried none; the
            // channel language only overrides the source language when it is set.
            rssChannel.updateMediaRefTags(mediaRef, rssItem);
            // Get the language associated to this channel.
            if (rssChannel.getLanguage() != null)
                    context.setSourceLanguage(rssChannel.getLanguage());
            // set tags Loaded to true, because even if there were none, we perform the
            // operations
            mediaRef.setTagsLoaded(true);
        }
    }
}
