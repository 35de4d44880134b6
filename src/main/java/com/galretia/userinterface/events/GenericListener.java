package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Interface a class must implement to receive generic events
 * 
 */
public interface GenericListener extends EventListener {
  /**
   * Manage the incoming event
   * 
   * @param event
   */
  public void handleEvent(GenericEvent event);
}
