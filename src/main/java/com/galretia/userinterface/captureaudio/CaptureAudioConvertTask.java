package com.galretia.userinterface.captureaudio;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.userinterface.cdrip.CdRipConvertTask;

/**
 * the capture audio convert task.
 * 
 */
public class CaptureAudioConvertTask extends CdRipConvertTask
{

	/**
	 * Instantiates a new capture audio convert task.
	 * 
	 * @param itemId
	 *            the item id
	 * @param stream
	 *            the Stream
	 */
	public CaptureAudioConvertTask(ItemIdentifier itemId, Stream stream)
	{
		// Only passes through to CdRipConvertTask, so a captured track is converted the same way
		// as a ripped one.
		super(itemId, stream);
	}
}
