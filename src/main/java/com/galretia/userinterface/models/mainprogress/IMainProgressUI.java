/*
 * Contract for a progress view built inside an SWT parent, with listener registration and removal.
 */
package com.galretia.userinterface.models.mainprogress;

import com.galretia.userinterface.uimain.MainEditorUI;

import org.eclipse.swt.widgets.Composite;

public interface IMainProgressUI {

	void registerListeners();

	void unregisterListeners();

	void init(MainEditorUI mainEditorUI, Composite parent);
}
