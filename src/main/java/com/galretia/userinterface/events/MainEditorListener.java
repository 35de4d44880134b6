package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Interface a class must implement to receive main editor events
 * 
 */
public interface MainEditorListener extends EventListener {
  /**
   * Called when the active tab item has changed
   * 
   * @param event
   */
  public void tabChanged(MainEditorEvent event);

  /**
   * Called when the device target changed
   * 
   * @param event
   */
  public void deviceChanged(MainEditorEvent event);
}
