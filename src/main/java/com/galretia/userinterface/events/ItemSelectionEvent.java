package com.galretia.userinterface.events;

import java.util.EventObject;

/**
 * Event received by an {@link ItemSelectionListener} when the selection changes
 * 
 */
public class ItemSelectionEvent extends EventObject {
  private static final long serialVersionUID = -4518204467293415802L;

  /**
   * Constructor
   * 
   * @param source
   *        the object whose selection changed
   */
  public ItemSelectionEvent(Object source) {
    super(source);
  }
}
