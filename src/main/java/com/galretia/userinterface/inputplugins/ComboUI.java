/*
 * Shows a parameter's field choices as a read-only drop-down and reports the selected entry
 * through the parameter. setParameter fills the items and sets the starting selection. getText
 * then maps the combo's selection index back to a choice value, and before setParameter it returns
 * an empty string.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.basetype.ChoiceItem;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to create an combo box.
 *
 */
public final class ComboUI extends Combo implements IParameterUI {

    /** Parameter related to this element. */
    private IInputParameter param;

    /**
     * @see Combo
     * @param composite
     *            parent composite
     * @param repositories
     *             not used.
     */
    public ComboUI(final Composite composite, final AllRepositories repositories) {
        super(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
    }

    /** Do nothing (disabled the checking on subclass done by super class). */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public String getText() {
        if (param != null) {
            // The index is -1 when nothing is selected, and what that yields is left to the
            // parameter.
            return param.getChoiceValueSelected(getSelectionIndex());
        }
        return "";
    }

    public void setText(final IInputParameter param) {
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
    public void setParameter(final IInputParameter inputParameter) {
        this.param = inputParameter;
        this.param = inputParameter;

        // Items are built in the same order as the field choices, so combo index i matches choice
        // i, which getText relies on.
        final String[] items = new String[param.getFieldChoices().size()];
        for (int i = 0; i < items.length; i++) {
            // Each item is the choice's display name passed through the message manager for the
            // current locale.
            items[i] = LocaleMessageManager.getInstance()
                    .getMessage(((ChoiceItem) param.getFieldChoices().get(i)).getDisplayName());
        }
        setItems(items);

        // SWT ignores an out-of-range index here and leaves nothing selected.
        select(inputParameter.getChoiceIndexSelected());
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
