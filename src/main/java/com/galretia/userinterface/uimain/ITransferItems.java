package com.galretia.userinterface.uimain;

import com.galretia.persistentmodel.DeviceInstance;

/**
 * The target device is given both as a string and as an instance. removeSelectionFromTargetDevice
 * reports its result as a boolean.
 */
public interface ITransferItems {
    /**
     * get target device
     */
    public String getTargetDevice();

    /**
     * get target device instance
     */
    public DeviceInstance getTargetDeviceInstance();

    /**
     * get source device instance
     */
    public DeviceInstance getSourceDeviceInstance();

    /**
     * Transfer selection to Target device
     */
    public void transferSelectionToTargetDevice();

    /**
     * Remove selection from Target device
     */
    public boolean removeSelectionFromTargetDevice();
}
