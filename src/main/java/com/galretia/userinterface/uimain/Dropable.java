package com.galretia.userinterface.uimain;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Drop targets and drag sources are attached per control. The operation arguments are SWT DND
 * operation flags.
 */
public interface Dropable {
    /**
     * Drop files
     * @param event
     * @param mediaOnly
     * @param folderCreation
     */
	void dropFiles(DropTargetEvent event, boolean mediaOnly, boolean folderCreation);

    /**
     * Create Drag & Drop Target
     * @param control  Control on which a target is added
     * @param operation Operation allowed to be perform
     */
	DropTarget createDropTarget(Control control, int operation);

    /**
     * Create Drag & Drop Source
     * @param control Control on which the source is added
     * @param operation Operation allowed to be perform
     */
	DragSource createDragSource(Control control, int operation);
}
