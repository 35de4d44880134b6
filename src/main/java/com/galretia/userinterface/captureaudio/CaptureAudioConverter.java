package com.galretia.userinterface.captureaudio;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.cdrip.CdRipConverter;

/**
 * the capture audio converter.
 * 
 */
public final class CaptureAudioConverter extends CdRipConverter
{
	/**
	 * Instantiates a new capture audio converter.
	 * 
	 * @param device
	 *            the device
	 */
	public CaptureAudioConverter(DeviceInstance device)
	{
		// Behaves exactly as CdRipConverter for the given device; only the type differs.
		super(device);
	}
}
