/*
 * Presents a boolean parameter as an SWT check box and converts between the checked state and the
 * strings "true" and "false". setParameter keeps the first parameter it receives and takes the
 * box's label from that parameter's display name for the current locale.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to create a checkbox.
 *
 */
public final class CheckBoxUI extends Button implements IParameterUI {

    /** Parameter related to this element. */
    private IInputParameter param;

    /**
     * @see Button
     * @param composite
     *            parent composite
     * @param repositories
     *             not used.
     */
    public CheckBoxUI(final Composite composite, final AllRepositories repositories) {
        super(composite, SWT.CHECK);
    }

    /** Do nothing (disabled the checking on subclass done by super class). */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public void setText(final String text) {
        // Only null or exactly "false" clears the box; any other string, including "FALSE" or an
        // empty string, checks it.
        if (text == null || text.equals("false")) {
            setSelection(false);
        } else {
            setSelection(true);
        }
    }

    @Override
    public String getText() {
        if (getSelection()) {
            // Always one of exactly two strings, whatever text was passed to setText.
            return "true";
        } else {
            return "false";
        }
    }

    @Override
    public void addFlowInputListener(final UIFlowInputListener listener) {
    }

    /** This component is not executed automatically. */
    @Override
    public boolean isAutoRun() {
        return false;
    }

    @Override
    public void autoRun() {
    }

    @Override
    public String getDefaultTitle() {
        return getText();
    }

    @Override
    public void setParameter(final IInputParameter param) {
        // The first parameter is kept for the widget's lifetime; later calls only copy the new
        // parameter's default value into it as its text value.
        if (this.param == null) {
            this.param = param;
        } else {
            this.param.setTextValue(param.getDefaultValue());
        }
        setText(param.getDefaultValue());
        final String displayMessage = param.getInternalDisplayName(LocaleMessageManager.getInstance().getLocale());
        if (displayMessage != null) {
            // super.setText is needed here because this class's own setText changes the checked
            // state instead of the label.
            super.setText(displayMessage);
        }
    }

    @Override
    public IInputParameter getParameter() {
        return param;
    }


    @Override
    public void sendEvent() {
        // nothing to do
    }
}
