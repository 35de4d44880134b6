package com.galretia.userinterface.events;

import java.util.EventObject;

/**
 * Event received by a {@link GenericListener}
 * 
 */
public class GenericEvent extends EventObject {
  private static final long serialVersionUID = 2360818423571094127L;

  /**
   * Constructor
   * 
   * @param source
   *        the object the event comes from
   */
  public GenericEvent(Object source) {
    super(source);
  }
}
