package com.galretia.basetype;

import java.util.HashMap;

/**
 * FlowState keep track of a Flow (Wallet, History, Item, Transform, Render)
 * 
 */
public final class FlowState {

	private HashMap<Integer, Integer> itemsState = new HashMap<Integer, Integer>();

	/**
	 * Flow start state
	 */
	public static final int CREATED = 0;
	/**
	 * Flow start adding elements
	 */
	public static final int ADDINGELEMENT = 1;
	/**
	 * Flow end adding elements
	 */
	public static final int ALLELEMENTADDED = 2;
	/**
	 * Item Error
	 */
	public static final int ITEMERROR = 3;

	private int state = CREATED;
	private boolean error = false;
	private int countItemToRefresh = 0;
	private int countItemToTransform = 0;
	private int countItemToRender = 0;
	private int countItemToSync = 0;

	/**
	 * Add an item to the Item List
	 * Increase the refresh, transform and render counters, and the sync counter when toSync is set
	 * 
	 * @param item
	 */
	public synchronized void addItem(ItemIdentifier item, boolean toSync) {

		// Storing the same history id again overwrites its map entry, but the counters still rise,
		// so that item must then be reported once more per stage.
		itemsState.put(item.getFlowHistoryItemId(), 16);
		countItemToRefresh++;
		countItemToTransform++;
		countItemToRender++;
		// Only items added with toSync count toward sync, so isAllSynched ignores the others.
		if (toSync)
		{
			countItemToSync++;
		}
	}

	/**
	 * Each call must pair with one addItem. An extra call makes the count negative, and
	 * isAllRefreshed stays false until a later addItem brings it back to zero.
	 */
	public synchronized void itemRefreshed(ItemIdentifier item, boolean toSync) {
		countItemToRefresh--;
	}

	public synchronized void itemTransformed(ItemIdentifier item, boolean toSync) {
		countItemToTransform--;
	}

	public synchronized void itemRendered(ItemIdentifier item, boolean toSync) {
		countItemToRender--;
	}

	public synchronized void itemSynched(ItemIdentifier item, boolean toSync) {
		countItemToSync--;
	}

	/**
	 * True before any item is added, because every counter starts at zero.
	 */
	public boolean isAllRefreshed() {
		return countItemToRefresh==0;
	}

	public boolean isAllTransformed() {
		return countItemToTransform==0;
	}

	public boolean isAllRendered() {
		return countItemToRender==0;
	}

	public boolean isAllSynched() {
		return countItemToSync==0;
	}


	/**
	 * @return the state
	 */
	protected int getState() {
		return state;
	}


	/**
	 * @param state the state to set
	 */
	protected void setState(int state) {
		this.state = state;
	}


	/**
	 * @return the error
	 */
	public boolean hasError() {
		return error;
	}


	/**
	 * @param error the error to set
	 */
	public void setError(boolean error) {
		this.error = error;
	}


	/**
	 * @return the countItemToRefresh
	 */
	public int getCountItemToRefresh() {
		return countItemToRefresh;
	}

	/**
	 * @return the countItemToRender
	 */
	public int getCountItemToRender() {
		return countItemToRender;
	}

	/**
	 * @return the countItemToSync
	 */
	public int getCountItemToSync() {
		return countItemToSync;
	}

	/**
	 * @return the countItemToTransform
	 */
	public int getCountItemToTransform() {
		return countItemToTransform;
	}
}
