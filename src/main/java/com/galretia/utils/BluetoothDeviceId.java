package com.galretia.utils;

import com.galretia.interfaces.IDeviceHardwareId;

/**
 * A class to provide a Bluetooth Device Id. It is used when structuring
 * hardware events. Two BluetoothDeviceId are equal if the hash codes of their
 * address and friendly name are identical.
 */
public class BluetoothDeviceId implements IDeviceHardwareId, Comparable<BluetoothDeviceId>{

    /** The Id for the Bluetooth interface */
    private String bluetoothAddress = null;

    /** The friendlyName */
    private String friendlyName = null;

    /**
     * Constructor
     * @param bluetoothAddress
     * @param friendlyName
     */
    public BluetoothDeviceId(String bluetoothAddress, String friendlyName) {
        this.bluetoothAddress = bluetoothAddress;
        this.friendlyName = friendlyName;
    }

    /**
     * Returns a copy of this BluetoothDeviceId
     * @return the clone
     */
    @Override
    public BluetoothDeviceId clone() {
    	// A new instance holding the same address and name, so it is equal to this one.
    	BluetoothDeviceId clone = new BluetoothDeviceId(bluetoothAddress, friendlyName);
    	return clone;
    }

    /**
     * Return the bluetooth device address
     * @return the bluetooth device address
     */
    public String getBluetoothAddress(){
    	return bluetoothAddress;
    }

    /**
     * Return the friendly name of the current bluetooth device.
     * This is the name you will see in the system
     * @return the bluetooth device friendly name
     */
    public String getFriendlyName(){
    	return friendlyName;
    }
    /**
     * A Bluetooth device has no USB vendor id
     * @return -1
     */
    @Override
    public int getVid() {
        // -1 stands for an id that does not exist for this kind of device.
        return -1;
    }

    /**
     * A Bluetooth device has no USB product id
     * @return -1
     */
    @Override
    public int getPid() {
        return -1;
    }

    /**
     * @return true if the bluetooth device address is known
     */
    @Override
    public boolean isValid() {
        // Only the address decides validity; the friendly name may be null or empty.
        return bluetoothAddress != null && bluetoothAddress.length() > 0;
    }

    /**
     * @return A readable string gathering the relevant informations
     */
    @Override
    public String toString() {
        String info = bluetoothAddress + "(" + friendlyName + ")";

        return info;
    }

    /**
     * Define an hashcode of this BluetoothDeviceId, mainly
     * used for tree ordering
     */
    @Override
    public int hashCode() {
        // Both fields go into one joined string, so the address and the friendly name both affect
        // hashing, ordering and equality.
        String val = bluetoothAddress + "_" + friendlyName;
        return val.hashCode();
    }

    /**
     * @return the ordering between this and compVal
     */
    @Override
    public int compareTo(BluetoothDeviceId compVal) {
        // Integer.compare is used instead of subtraction, so hashes of opposite sign cannot
        // overflow. Ids whose joined strings hash alike compare as 0.
        return Integer.compare(this.hashCode(), compVal.hashCode());
    }

    /**
     * @return true if BluetoothDeviceId are equals
     */
    @Override
    public boolean equals(Object compVal){
        boolean bIsEquals = true;
    	if (this == compVal)
            return true;
        if ((compVal == null) || (compVal.getClass() != this.getClass()))
            return false;
        // Equality follows compareTo, so two equal ids always have the same hashCode.
        bIsEquals = (this.compareTo((BluetoothDeviceId)compVal)==0);
        return bIsEquals;
    }
}
