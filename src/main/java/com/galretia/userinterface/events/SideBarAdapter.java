package com.galretia.userinterface.events;

/**
 * Adapter so that client code can concentrate on the events they need to handle.
 * 
 */
public class SideBarAdapter implements SideBarListener {
  /**
   * Constructor
   *
   */
  public SideBarAdapter() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#sideTabHidden(com.galretia.userinterface.events.SideBarEvent)
   */
  public void sideTabHidden(SideBarEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#sideTabShown(com.galretia.userinterface.events.SideBarEvent)
   */
  public void sideTabShown(SideBarEvent event) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#itemReceiveFocus(com.galretia.userinterface.events.SideBarEvent)
   */
  public void itemReceiveFocus(SideBarEvent event) {
  }
  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#itemCollapsed(com.galretia.userinterface.events.SideBarEvent)
   */
  public void itemCollapsed(SideBarEvent event) {
  }
  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#itemExpanded(com.galretia.userinterface.events.SideBarEvent)
   */
  public void itemExpanded(SideBarEvent event) {
  }
  /*
   * (non-Javadoc)
   * 
   * @see com.galretia.userinterface.events.SideBarListener#itemLooseFocus(com.galretia.userinterface.events.SideBarEvent)
   */
  public void itemLooseFocus(SideBarEvent event) {
  }
}
