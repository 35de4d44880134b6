package com.galretia.userinterface.events;

/**
 * Adapter so that client code can concentrate on the events they need to handle.
 * 
 */
public class DeviceAdapter implements DeviceListener {
  /**
   * Constructor
   *
   */
  public DeviceAdapter() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#devicePlugged(com.galretia.userinterface.events.DeviceEvent)
   */
  public void devicePlugged(DeviceEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceUnplugged(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceUnplugged(DeviceEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceBusy(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceBusy(DeviceEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceReady(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceReady(DeviceEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceChangedTransport(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceChangedTransport(DeviceEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceContentChanged(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceContentChanged(DeviceEvent event) {
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.DeviceListener#deviceRootsChanged(com.galretia.userinterface.events.DeviceEvent)
   */
  public void deviceRootsChanged(DeviceEvent event) {
  }
  
  /**
   * Does nothing
   * 
   * @param event
   */
  public final void deviceExtensionPlugged(DeviceEvent event) {
  }
  
  /**
   * Does nothing
   * 
   * @param event
   */
  public final void deviceExtensionUnplugged(DeviceEvent event) {
  }  
}
