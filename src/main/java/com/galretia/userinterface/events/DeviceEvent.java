package com.galretia.userinterface.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event issued when the state of a device changes
 * 
 */
public final class DeviceEvent extends EventObject {
  private static final long serialVersionUID = 780280313866150742L;
  
  public static final int DEVICEPLUGGED = 0;
  public static final int DEVICEUNPLUGGED = 1;
  public static final int DEVICEBUSY = 2;
  public static final int DEVICEREADY = 3;
  public static final int DEVICECHANGEDTRANSPORT = 4;
  public static final int DEVICECONTENTCHANGED = 5;
  
  /**
   * No constants use 6 or 7. Any type not listed here reaches no listener.
   */
  public static final int DEVICEROOTSCHANGED = 8;
  
  
  private int type = DEVICEPLUGGED;
  //detail elements
  
  public static final int NORESCAN = 1;
  
  
  /**
   * Detail value carried with the event, 0 by default. fire() never reads it.
   */
  public int data = 0;

  /**
   * Constructor
   * 
   * @param source
   *        the device
   * @param type
   *        event type
   */
  public DeviceEvent(Object source, int type) {
    super(source);
    this.type = type;
  }

  /**
   * Fire the given event type to the corresponding listener method
   * 
   * @param devicelisteners
   *        vector holding the listeners that can receive the events
   */
  public void fire(Vector<DeviceListener> devicelisteners) {
    // Listeners are called in vector order on the calling thread. The size is read again on every
    // pass, so adding or removing a listener during dispatch changes which ones are reached.
    int i = 0;
    while (i < devicelisteners.size()) {
      // This check also skips null entries.
      if (devicelisteners.elementAt(i) instanceof DeviceListener) {
        DeviceListener deviceListener = (DeviceListener) devicelisteners.elementAt(i);
        switch (getType()) {
        case DEVICEPLUGGED:
          deviceListener.devicePlugged(this);
          break;
        case DEVICEUNPLUGGED:
          deviceListener.deviceUnplugged(this);
          break;
        case DEVICEBUSY:
          deviceListener.deviceBusy(this);
          break;
        case DEVICEREADY:
          deviceListener.deviceReady(this);
          break;
        case DEVICECHANGEDTRANSPORT:
          deviceListener.deviceChangedTransport(this);
          break;
        case DEVICECONTENTCHANGED:
          deviceListener.deviceContentChanged(this);
          break;
        case DEVICEROOTSCHANGED:
          deviceListener.deviceRootsChanged(this);
          break;
        // Unknown types are ignored without error.
        default:
          ;
        }
      }
      i++;
    }
  }

  /**
   * Get the type of this event
   * 
   * @return the type
   */
  public int getType() {
    return type;
  }
}
