package com.galretia.interfaces;

import com.galretia.userinterface.uimain.MainEditorUI;

/**
 * This interface can be used to create into the main editor
 * GUI a specific element (button for example) which can
 * be implemented by external developers.
 */
public interface IMainEditorElement {

	/**
	 * The implementation places its own element into the given main editor.
	 */
	public void addElement(MainEditorUI mainEditorUI);
}
