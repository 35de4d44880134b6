package com.galretia.userinterface.dialogs;

import java.util.EventListener;

/**
 * Interface a class must implement to receive UIFlow input events
 * 
 */
public interface UIFlowInputListener extends EventListener {
  /**
   * Called when the user has made change to the inputs
   * 
   * @param event
   */
  public void inputChanged(UIFlowInputEvent event);

  /**
   * Called when the user cancels the input
   * 
   * @param event
   */
  public void inputCancelled(UIFlowInputEvent event);
}
