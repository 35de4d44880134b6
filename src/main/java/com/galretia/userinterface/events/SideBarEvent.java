package com.galretia.userinterface.events;

import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.SideTabItem;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event used to manage side bar changes
 * 
 * 
 */
public final class SideBarEvent extends EventObject {
  private static final long serialVersionUID = 5716105843875113645L;
  public static final int ITEMRECEIVEFOCUS = 1;
  public static final int SIDETABHIDE = 2;
  public static final int SIDETABSHOW = 3;
  public static final int ITEMLOOSEFOCUS = 4;
  public static final int ITEMEXPAND = 5;
  public static final int ITEMCOLLAPSE = 6;

  /**
   * No constant uses 0. fire() ignores every type outside 1 to 6.
   */
  private int type = 0;
  private SideTabItem item = null;
  /**
   * This stays -1 when the event is built without an item.
   */
  private int index = -1;

  /**
   * Constructor
   * 
   * @param source
   *        the main pane
   * @param type
   *        type as defined in this class
   */
  public SideBarEvent(MainPane source, int type) {
    // With this constructor, getItem() returns null and getIndex() returns -1.
    super(source);
    this.type = type;
  }

  /**
   * Constructor
   * 
   * @param source
   *        the main pane
   * @param item
   *        the item the event applies to
   * @param type
   *        type as defined in this class
   */
  public SideBarEvent(MainPane source, SideTabItem item, int type) {
    super(source);
    this.item = item;
    this.type = type;
    // item must be non-null. The index is the control's position in its side tab when the event is
    // built, and it does not follow later moves.
    index = item.getSideTab().indexOf(item.getControl());
  }

  /**
   * Fire the given event type to the corresponding listener method
   * 
   * @param listeners
   *        vector holding the listeners that can receive the events
   */
  public void fire(Vector<SideBarListener> listeners) {
    // Listeners are called in vector order on the calling thread. The size is read again each
    // pass, and null entries are skipped.
    int i = 0;
    while (i < listeners.size()) {
      if (listeners.elementAt(i) instanceof SideBarListener) {
        SideBarListener sbListener = listeners.elementAt(i);
        switch (getType()) {
        case SIDETABHIDE:
          sbListener.sideTabHidden(this);
          break;
        case SIDETABSHOW:
          sbListener.sideTabShown(this);
          break;
        case ITEMRECEIVEFOCUS:
          sbListener.itemReceiveFocus(this);
          break;
        case ITEMLOOSEFOCUS:
          sbListener.itemLooseFocus(this);
          break;
        case ITEMEXPAND:
          sbListener.itemExpanded(this);
          break;
        case ITEMCOLLAPSE:
          sbListener.itemCollapsed(this);
          break;
        // Unknown types are ignored without error.
        default:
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
  public final int getType() {
    return type;
  }

  /**
   * Get the SideTabItem which the event applies
   * @return the side tab item
   */
  public final SideTabItem getItem() {
    return item;
  }

  /**
   * @return the index
   */
  public final int getIndex() {
    return index;
  }
}
