package com.galretia.userinterface.uimain;

import org.eclipse.swt.widgets.Menu;

public interface IMainMenuPart {
    /**
     * Pre-aggregate the Menu part to the Main Menu
     * @param tabTargetMenu Menu reference in which the part of menu coming from subclass will be added
     */
	public void populateMenuPart(Menu tabTargetMenu);
	/**
	 * Receives the active action each time the selection changes.
	 */
	public void selectionChange(AbstractActiveAction activeAction);
}
