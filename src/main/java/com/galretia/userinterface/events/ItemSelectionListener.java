package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Listeners that want to receive ItemSelection events must implement this interface
 * 
 */
public interface ItemSelectionListener extends EventListener {
  /**
   * Called with the selection event each time the item selection changes.
   */
  public void selectionChanged(ItemSelectionEvent e);
}
