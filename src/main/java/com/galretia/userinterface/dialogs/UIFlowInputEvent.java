package com.galretia.userinterface.dialogs;

import java.util.EventObject;

/**
 * Event handled by the UIFlow input listener
 * 
 */
public final class UIFlowInputEvent extends EventObject {
  private static final long serialVersionUID = 1030543847704123111L;
  public static final int INPUTCHANGED = 0;
  public static final int INPUTCANCELLED = 1;
  /**
   * This holds INPUTCHANGED or INPUTCANCELLED. The constructor accepts any int without checking
   * it.
   */
  private int type;

  /**
   * Constructor
   * 
   * @param source
   *        the parameterUI
   * @param type
   *        event type
   */
  public UIFlowInputEvent(IParameterUI source, int type) {
    super(source);
    this.type = type;
  }

  /**
   * Get the type of this event
   * 
   * @return the type
   */
  public final int getType() {
    return type;
  }

  /**
   * Get the parameter UI
   * 
   * @return parameter UI
   */
  public final IParameterUI getParameterUI() {
    // The cast cannot fail, because the constructor only accepts an IParameterUI as the source.
    return (IParameterUI) getSource();
  }
}
