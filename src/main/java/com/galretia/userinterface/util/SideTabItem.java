package com.galretia.userinterface.util;

import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.uimain.MainPane;

import java.util.Hashtable;

import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Control;

/**
 * SideTabItems are holded by side tabs
 *
 */
public abstract class SideTabItem {

	private Control control;
	
	private MainPane mainPaneUI;
	
	private SideTab sideTab;
	
	//parameters (for module manager parameters)
	private Hashtable<String, String> parameters;
	
	private boolean topItem = false;
	

	public SideTabItem() {
	}
	
	/**
	 * The no-argument constructor leaves sideTab and mainPaneUI null. Both must be set before
	 * firing events, reading getExpanded or attaching focus listeners.
	 */
	public SideTabItem(MainPane ui, SideTab sttb) {
		this.mainPaneUI = ui;
		this.sideTab = sttb;
	}
	
	public final void fireSideBarEvent(SideBarEvent evt) {
		sideTab.fireSideBarEvent(evt);
	}
	
	public final void setControl(Control control) {
		this.control = control;
	}
	
	public final Control getControl() {
		return control;
	}
	
	public final MainPane getMainPaneUI() {
		return mainPaneUI;
	}
	
	/**
	 * To be implemented to change labels in case of a language change
	 */
	public abstract void changeLanguage();
	
	/**
	 * To be implemented to create and initialise controls
	 */
	public abstract void createUI();
	
	public abstract DropTarget getDropTarget();

	/**
	 * @return the sideTab
	 */
	public final SideTab getSideTab() {
		return sideTab;
	}

	/**
	 * @param ui the mainPaneUI to set
	 */
	public final void setMainPaneUI(MainPane ui) {
		this.mainPaneUI = ui;
	}

	/**
	 * @param sideTab the sideTab to set
	 */
	public final void setSideTab(SideTab sideTab) {
		this.sideTab = sideTab;
	}

	/**
	 * @return the parameters
	 */
	protected final Hashtable<String, String> getParameters() {
		// Null until setParameters runs; the stored table itself is returned.
		return parameters;
	}

	/**
	 * @param theParameters the parameters used by subclasses
	 */
	public final void setParameters(final Hashtable<String, String> theParameters) {
		this.parameters = theParameters;
	}
	
	public final boolean getExpanded() {
		// Once the side tab is disposed, the item reads as collapsed.
		if (sideTab.isDisposed()) {
			return false;
		}
		// indexOf gives -1 when the control is not in the bar, and isExpanded reports that as
		// false.
		return sideTab.isExpanded(sideTab.indexOf(control));
	}
	
	/**
	 * @return if the item has focus
	 * hint : a widget has focus when you type 'Del' or 'Enter' key will act on this widget
	 * e.g., if you select an href in browser, onle this item has focus otherwise the browser has focus.
	 */
	public abstract boolean hasFocus();
	public abstract void setEnabled(boolean transientItem);
	public abstract boolean isEnabled();
	/**
	 * Attach listener on focus 
	 * @param aFocusableControl : the control where to attach focus Listener
	 */
	protected final void attachFocusListeners(Control aFocusableControl) {
		if (aFocusableControl != null) {
			aFocusableControl.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					// Both focus gain and focus loss go to the side tab's listeners. The main
					// pane's helper is then added as a second focus listener.
					SideBarEvent sbe = new SideBarEvent(getMainPaneUI(), SideTabItem.this, 1);
					fireSideBarEvent(sbe);
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					SideBarEvent sbe = new SideBarEvent(getMainPaneUI(), SideTabItem.this, 4);
					fireSideBarEvent(sbe);
				}
				
			});
			aFocusableControl.addFocusListener(mainPaneUI.getFocusListenerHelper());
		}
	}

	public abstract String getTitle();

	//each time the item is selected, call update to show it correctly
	public abstract void update();

	/**
	 * @return the topItem
	 */
	public final boolean isTopItem() {
		return topItem;
	}

	/**
	 * @param theTopItem the topItem to set
	 */
	public final void setTopItem(boolean theTopItem) {
		// Must be set before SideTab.addItem, which reads it to place the item in the top area
		// instead of the expand bar.
		this.topItem = theTopItem;
	}

}
