package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Interface a class must implement to receive device events
 * 
 */
public interface DeviceListener extends EventListener {

  /**
   * Called when a device has been plugged
   * 
   * @param event
   */
  public void devicePlugged(DeviceEvent event);

  /**
   * Called when a device has been unplugged
   * 
   * @param event
   */
  public void deviceUnplugged(DeviceEvent event);

  /**
   * Called when a device becomes busy
   * 
   * @param event
   */
  public void deviceBusy(DeviceEvent event);

  /**
   * Called when a device becomes ready
   * 
   * @param event
   */
  public void deviceReady(DeviceEvent event);

  /**
   * Called when a device has changed its transport layer
   * 
   * @param event
   */
  public void deviceChangedTransport(DeviceEvent event);

  /**
   * Called when the content of a device has changed
   * 
   * @param event
   */
  public void deviceContentChanged(DeviceEvent event);
  
  /**
   * Called when the roots of a device have changed
   * 
   * @param event
   */
  public void deviceRootsChanged(DeviceEvent event);
}
