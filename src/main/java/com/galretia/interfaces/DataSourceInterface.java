package com.galretia.interfaces;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * All data source plugins must implement this interface.
 */
public interface DataSourceInterface extends IPluginInterface {

	/**
	 * Create a new instance of a given source. The source identifier
	 * is in the property "srcId" of the document root.
	 * 
	 * @param dataSource The XML content.
	 * @return The created source.
	 */
	public DataSourceInterface createSourceInstance(Element dataSource);
	
	/**
	 * Update history with input data.
	 * 
	 * @param flowId     Flow identifier.
	 * @param execCtxt   Execution context.
	 */
	public void updateHistory(String flowId, IExecutionContext execCtxt);

	/**
	 * Start a refresh process.
	 * It can use the flow ID storage to keep info for the "http-if-modified-since" header.
	 * 
	 * @param flowId     Flow identifier.
	 * @param execCtxt   Execution context.
	 * @return A set of ids which new items may be found with only these ids the "http-if-modified-since" is not used.
	 */
	public Vector<Integer> prepareRefresh(String flowId, IExecutionContext execCtxt);

	/**
	 * Refresh a datasource to obtain a new RSS feed.
	 * 
	 * @param flowId     Flow identifier.
	 * @param execCtxt   Execution context.
	 * @param keepItemsCount indicates how many items (already found in the history)
	 * must be kept before sending the refresh flag to each detected NEW item. 
	 * Possible values are:
	 * <ul>
	 * <li>0 (keep none => only changed items are flagged as refresh)</li>
	 * <li>"keepItemsCount": keep last existing items + changed ones are flagged as refresh</li>
	 * <li>-1: keep everything</li> 
	 * </ul>
	 * @return an indication if anything has been synchronized.
	 */
	public boolean refresh(String flowId, IExecutionContext execCtxt, int keepItemsCount);

}
