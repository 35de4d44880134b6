package com.galretia.interfaces;

/**
 * A the hardware id contains informations permitting to remote identify
 * a specific device. This information is usually read in the device directly.
 * See {@link IDeviceInstance} for details.
 */
public interface IDeviceHardwareId extends Cloneable {
	
	public IDeviceHardwareId clone();
	
	/**
	 * @return The formated text displayed to the end-user in the Device area.
	 */
	public String toString();
}
