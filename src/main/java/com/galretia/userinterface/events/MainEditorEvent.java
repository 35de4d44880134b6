package com.galretia.userinterface.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event used to manage changes to the main editor
 * 
 */
public final class MainEditorEvent extends EventObject {
  private static final long serialVersionUID = -8937643554021536668L;

  public static final int TABCHANGED = 0;
  public static final int DEVICECHANGED = 1;

  private int type = TABCHANGED;

  // detail elements

  public int detail = -1;

  /**
   * Constructor
   * 
   * @param source
   *        the edit item object
   * @param type
   *        type as defined in this class
   */
  public MainEditorEvent(Object source, int type) {
    // detail starts at -1. Callers set it after construction if they need to.
    super(source);
    this.type = type;
  }

  /**
   * Fire the given event type to the corresponding listener method
   * 
   * @param editorlisteners
   *        vector holding the listeners that can receive the events
   */
  public void fire(Vector<MainEditorListener> editorlisteners) {
    // Listeners are called in vector order on the calling thread. The size is read again each
    // pass, and null entries are skipped.
    int i = 0;
    while (i < editorlisteners.size()) {
      if (editorlisteners.elementAt(i) instanceof MainEditorListener) {
        MainEditorListener editorListener = (MainEditorListener) editorlisteners.elementAt(i);
        // Types other than TABCHANGED and DEVICECHANGED reach no listener.
        switch (type) {
        case TABCHANGED:
          editorListener.tabChanged(this);
          break;
        case DEVICECHANGED:
          editorListener.deviceChanged(this);
          break;
        default:
          ;
        }
      }
      i++;
    }
  }
}
