package com.galretia.userinterface.events;

import java.util.EventListener;

/**
 * Interface a class must implement to receive side bar events
 * 
 */
public interface SideBarListener extends EventListener {
	/**
   * Fired when a sideTab is hidden 
   * 
   * @param event
   */
  public void sideTabHidden(SideBarEvent event);
  
  /**
   * Fired when a sideTab is shown
   * 
   * @param event
   */
  public void sideTabShown(SideBarEvent event);
  
  /**
   * Fired when an item in a sideTab receives focus
   * 
   * @param event
   */
  public void itemReceiveFocus(SideBarEvent event);
  
  /**
   * Fired when an item in a sideTab loses focus
   * 
   * @param event
   */
  public void itemLooseFocus(SideBarEvent event);
  
  /**
   * Fired when an item in a sideTab is expanded
   * 
   * @param event
   */
  public void itemExpanded(SideBarEvent event);
  
  /**
   * Fired when an item in a sideTab is collapsed
   * 
   * @param event
   */
  public void itemCollapsed(SideBarEvent event);
  
}
