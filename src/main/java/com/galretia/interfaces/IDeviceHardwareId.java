package com.galretia.interfaces;

/**
 * A the hardware id contains informations permitting to remote identify
 * a specific device. This information is usually read in the device directly.
 * See {@link IDeviceInstance} for details.
 */
public interface IDeviceHardwareId extends Cloneable {
	
	/**
	 * Redeclared with a covariant return type so callers get an IDeviceHardwareId without a cast.
	 * Implementing classes must make clone public.
	 */
	public IDeviceHardwareId clone();
	
	/**
	 * @return The vendor id of the device, -1 when it has none
	 */
	public int getVid();
	
	/**
	 * @return The product id of the device, -1 when it has none
	 */
	public int getPid();
	
	/**
	 * @return true if this id identifies a device
	 */
	public boolean isValid();
	
	/**
	 * @return The formated text displayed to the end-user in the Device area.
	 */
	public String toString();
}
