/*
 * Identifies a wallet, a flow inside a wallet, or a history item inside a flow, depending on which
 * fields are set. A flowHistoryItemId of -1 means no item. The isWallet, isFlow and isHistoryItem
 * checks read that level from null flowId and the -1 marker. Equality and hashCode both use all
 * three fields, so identifiers can serve as map keys.
 */
package com.galretia.basetype;

/**
 * 
 * Object to store ids for wallets, flow and elements items
 * 
 */
public class ItemIdentifier implements Comparable<ItemIdentifier> {

	private String walletId;
	private String flowId;

	/**
	 * local sequential id
	 */
	private int flowHistoryItemId = -1;

	/**
	 * Hashcode seed
	 */
	private static final int HASHSEED = 7;
	/**
	 * Hasbcode multiplier
	 */
	private static final int HASHMULT = 31;

	public ItemIdentifier() {
	}

	public ItemIdentifier(String walletId) {
		this.walletId = walletId;
	}

	public ItemIdentifier(String walletId, String flowId) {
		this.walletId = walletId;
		this.flowId = flowId;
	}

	public ItemIdentifier(String walletId, String flowId, int flowHistoryItemId) {
		this.walletId = walletId;
		this.flowId = flowId;
		this.flowHistoryItemId = flowHistoryItemId;
	}

	public ItemIdentifier(ItemIdentifier flowHistoryItemIdentifier) {
		this.walletId = flowHistoryItemIdentifier.walletId;
		this.flowId = flowHistoryItemIdentifier.flowId;
		this.flowHistoryItemId = flowHistoryItemIdentifier.flowHistoryItemId;
	}

	/**
	 * Keeps only the wallet of the source and takes a new flow id, while the item id stays at -1,
	 * so the result is a flow identifier whenever flowId is non-null.
	 */
	public ItemIdentifier(ItemIdentifier flowHistoryItemIdentifier, String flowId) {
		this.walletId = flowHistoryItemIdentifier.walletId;
		this.flowId = flowId;
	}

	public ItemIdentifier(ItemIdentifier flowHistoryItemIdentifier, int flowHistoryItemId) {
		this.walletId = flowHistoryItemIdentifier.walletId;
		this.flowId = flowHistoryItemIdentifier.flowId;
		this.flowHistoryItemId = flowHistoryItemId;
	}

	public final int getFlowHistoryItemId() {
		return flowHistoryItemId;
	}

	public final String getFlowId() {
		return flowId;
	}

	public final String getWalletId() {
		return walletId;
	}

	/**
	 * Looks only at flowId, so an identifier built with a null flow but an item id is both a
	 * wallet and a history item.
	 */
	public final boolean isWallet() {
		return flowId == null;
	}

	public final boolean isFlow() {
		return (flowId != null && flowHistoryItemId == -1);
	}

	public final boolean isHistoryItem() {
		return flowHistoryItemId != -1;
	}

	@Override
	public final boolean equals(final Object handback) {
		boolean ret = true;
		if (this == handback) {
			return true;
		}

		if (handback == null || handback.getClass() != getClass()) {
			return false;
		}

		ItemIdentifier hb = (ItemIdentifier) handback;

		// A null-safe comparison in which two null strings count as equal, and this is matched by
		// the 0 used for null in hashCode.
		ret = walletId == hb.walletId || (walletId != null && walletId.equals(hb.walletId));
		ret = ret && (flowId == hb.flowId || (flowId != null && flowId.equals(hb.flowId)));
		ret = ret && flowHistoryItemId == hb.flowHistoryItemId;

		return ret;

	}

	@Override
	public final int hashCode() {
		int ret = HASHSEED;

		// With both strings null and id -1, this gives 31*7-1=216, then 6696, then 207576.
		ret = HASHMULT * ret + flowHistoryItemId;
		ret = HASHMULT * ret + (walletId != null ? walletId.hashCode() : 0);
		ret = HASHMULT * ret + (flowId != null ? flowId.hashCode() : 0);

		return ret;
	}

	/**
	 * Orders by hash code rather than by the text of the wallet, flow or item id.
	 */
	public final int compareTo(ItemIdentifier itemIdentifier) {
		return Integer.compare(hashCode(), itemIdentifier.hashCode());
	}
	
	public final String toString() {
		return "ItemIdentifier(" +walletId+"|"+flowId+"|"+flowHistoryItemId+")";
	}

}
