package com.galretia.interfaces;

import com.galretia.userinterface.dialogs.OptionsDialog;

import org.eclipse.swt.widgets.TabFolder;

/**
 * This interface can be used to create into the options
 * dialog a specific tab which can be implemented by
 * external developers.
 */
public interface IOptionsTabElement {
	
	/**
	 * To retrieve the position of the tab inside the selected panel
	 * @return int the insert position of the tab
	 */
	public int getInsertPosition();
	
	/**
	 * Builds this tab inside the dialog's folder. getInsertPosition gives where the tab is placed.
	 */
	public abstract void createTab(TabFolder tabFolder, 
			OptionsDialog opt_dialog);

    public abstract void applyOptions();
    
    /**
     * Returns whether the values entered in the tab are acceptable.
     */
    public abstract boolean checkOptions();

}
