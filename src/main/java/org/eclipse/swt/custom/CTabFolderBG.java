package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Composite;

/**
 * The tab folder of the alternative tab styles (see DDTabFolder). The skin sets the gradients
 * of its tabs through Gradient.drawTo, with the background setters of {@link CTabFolder}:
 * the "main" gradient for the unselected tabs, the "main.selectedtab" one for the selected tab.
 */
public class CTabFolderBG extends CTabFolder {

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent composite
	 * @param style
	 *            CTabFolder style bits
	 */
	public CTabFolderBG(Composite parent, int style) {
		super(parent, style);
	}
}
