package com.galretia.interfaces;

import com.galretia.basetype.RSSChannel;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * If a flow is serialized on creation, the instance maybe linked to an history.
 * Else, your source must be able to keep in memory a IFlow object, containing an implementation
 * of the IFlowHistory interface.
 * <br>
 * This interface contains few method, that must be implemented :
 * <ul>
 * 	<li>the getDate -> give the date of the last flow execution</li>
 * 	<li>the isEmpty -> say if this is a newly created flow</li>
 * 	<li>then it must be able to save/load a rss channel and a list of previously selected rss element (if any)
 * 	<li>it must be able to hold informations about the generation of a rss feed</li>
 * 	<li>it must be able to hold informations about a downloaded file</li>
 * </ul>
 *
 */
public interface IFlowHistory {

	/**
	 * Whether the source side of the history is kept. As getDate notes, without a source history
	 * the date may be the epoch, so check this before showing that date to the user.
	 */
	public boolean isKeepSourceHistory();
	/**
	 * Whether the output side of the history is kept. setRssChannel can also purge it through its
	 * purgeOutputHistory flag.
	 */
	public boolean isKeepOutputHistory();
	/**
	 * Returns the date of the last execution, if relevant. If a source history
	 * is not used, the date returned can be UTC 0. This date purpose is to be
	 * compared or formated, and displayed to the user.
	 * @return the date of the last execution
	 */
	public Date getDate();

	/**
	 * Tells whether this flow history is a new one, created for the current
	 * flow.
	 * @return true if its the first time the history is accessed.
	 */
	public boolean isEmpty();

	/**
	 * Returns the last rss feed linked to this flow, or null if none are
	 * available (before a call to setRssChannel, if any).
	 * @return the {@link RSSChannel} instance preserved by the flow.
	 */
	public RSSChannel getRssChannel();

	/**
	 * Sets the rss channel, as it was results from a source parsing.
	 * @param channel
	 * @param purgeOutputHistory
	 */
	public void setRssChannel(RSSChannel channel, boolean purgeOutputHistory);

	/**
	 * Loads the content from the xml DOM tree (a flow history), set it to the
	 * current implementation object.
	 * @param xmlTree
	 * @throws ExceptionCantLoadFlowHistory
	 */
	public void load(Element xmlTree) throws ExceptionCantLoadFlowHistory;

	/**
	 * Gets the list of selected rss items (referenced by their GUID field). If
	 * no selections have been made (empty list), it should return null (not an
	 * empty vector).
	 * @return list of selected item GUID (null for no selection)
	 */
	public Vector<String> getSelectedItemUIDs();

	/**
	 * Sets the list of selected item GUID. A null list should have the same
	 * effect as an empty list.
	 * @param UIDs items unique identifier
	 */
	public void setSelectedItemUIDs(Vector<String> UIDs);

	/**
	 * Mark a list item included in the current channel as selected or deselected.
	 * @param itemUid
	 * @param selected
	 */
	public void selectItem(String itemUid, boolean selected);

	/**
	 * Tests if a given item is selected.
	 * @param uid String unique id
	 * @return boolean
	 */
	public boolean isSelectedItem(String uid);

	/**
	 * To retrieve the refresh mode of the source
	 * @return int
	 */
	public int getRefreshMode();

	/**
	 * Store refresh mode of the source
	 * @param refreshMode
	 */
	public void setRefreshMode(int refreshMode);

}
