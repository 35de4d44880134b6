/*
 * Callback through which registered code adds items to a help menu, given the main editor UI.
 */
package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.MainEditorUI;

import org.eclipse.swt.widgets.Menu;

public interface IMenuExtension {

	public abstract void extendHelpMenu(Menu menu, MainEditorUI mainEditorUI);
}
