/*
 * Pane with no content: both pane hooks are empty, so it draws nothing.
 */
package com.galretia.userinterface.uimain;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * blank pane
 */
public final class EmptyFlowPane extends AbstractShortPane {

    public EmptyFlowPane() {
    }

    public EmptyFlowPane(MainEditorUI _topUI) {
        super(_topUI);
    }

    /**
     * Adds no widgets to the composite.
     */
    @Override
    protected void populatePane(Composite composite) {
    }

    @Override
    protected void launchLabel(Label label) {

    }
}
