package com.galretia.datasources;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.engine.PluginBase;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlow;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.interfaces.PluginType;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Vector;

/**
 * This class is the base class for any data source.
 */
public abstract class DataSourceBase extends PluginBase
{

	@Override
	public final PluginType getInterfaceType()
	{
		// Final so that every subclass reports itself as a data source plugin.
		return PluginType.DataSourcePlugin;
	}

	/**
	 * During an update operation, the datasource call that method in order to update the flow history.
	 * By default the history is replaced by a channel holding a single selected "current" item.
	 * You must override if your data source has the concept of treating items.
	 * @param outputName The output name
	 * @param context The execution context
	 */
	public void updateHistory(String outputName, IExecutionContext context)
	{
		IFlowHistory history = context.getFlowInstance().getHistory();
		RSSChannel channel = new RSSChannel();
		RSSItem item = new RSSItem();
		item.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.Current"));
		item.setDate(new Date());
		// Each update replaces the history with a fresh one-item channel, so index 0 in
		// prepareRefresh always designates this item.
		channel.insertItemAt(item, 0);
		// Marks the new item as the one to treat in the following refresh.
		history.selectItem(item.getUID(), true);
		history.setRssChannel(channel, true);
	}

	/**
	 * Thie method must found what items have been selected by the user, in order to prepare the steps orders for the 
	 * refresh operation that will follow.
	 * By default this method return a vector with only index 0 inside.
	 * Please note this preparation should only concern data source based upon a list of items to iterate one by one (RSS,
	 * History...), such data sources must override this method.
	 * Note also that it are the index that are returned. And not the UUID. 
	 * It is important to note also that the order must not change during successive refresh calls.
	 * @param outputName The output name
	 * @param context The execution context
	 * @return a Vector<Integer> containing the selected indices. By default there is allways *index 0* in the collection.
	 */
	public Vector<Integer> prepareRefresh(String outputName, IExecutionContext context)
	{
		// There is no concept of 'refresh all' for the DataSource that do not extends this method !
		// So the collection return has only one value, index 0.
		Vector<Integer> selected = new Vector<Integer>();
		// Index 0 is the position of the single item placed by updateHistory.
		selected.add(0);

		return selected;
	}

	/**
	 * update flow media references, if the flow contains this reference.
	 */
	public void updateMediaRefTags(MediaReference mediaRef, IFlow flow)
	{
		// Either the history or its channel may be null; then no reference is updated.
		if (flow.getHistory() != null && flow.getHistory().getRssChannel() != null)
		{
			// update the flow history through the RSSChannel that are attached to it.
			flow.getHistory().getRssChannel().updateMediaRefTags(mediaRef);
		}
	}

}
