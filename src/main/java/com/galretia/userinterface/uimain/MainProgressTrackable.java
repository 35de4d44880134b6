package com.galretia.userinterface.uimain;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.userinterface.models.mainprogress.QueueElement;

import java.util.Vector;

/**
 * Main progress trackable interface
 * To be implemented by all controls that perform long running tasks
 *
 */
public interface MainProgressTrackable {
	
	/**
	 * Return the queue element that fits ItemIdentifier 
	 * @param id
	 */
	public QueueElement getQueueElement(ItemIdentifier id);
	
	/**
	 * Transfer the items from a List of ItemIdentifier
	 * @param items    Items to transfer
	 */
	public void transferItems(Vector<ItemIdentifier> items);
	
}
