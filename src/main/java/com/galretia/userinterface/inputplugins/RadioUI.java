package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.util.EnableEvent;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to create a radio button.
 *
 */
public final class RadioUI extends Button implements IParameterUI {

    /** Parameter related to this element. */
    private IInputParameter param;

    /** Parent composite. */
    private Composite parent;

    /**
     * @see Button
     * @param parent
     *            parent composite
     * @param repositories
     *             not used.
     */
    public RadioUI(final Composite parent, final AllRepositories repositories) {
        super(parent, SWT.RADIO);
        // Kept so selection changes can be sent to the parent's listeners.
        this.parent = parent;
        // User clicks send the enable event; SWT also fires a selection on the sibling radio that
        // loses its selection, so that one reports false.
        addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                sendEvent();
            }
        });
    }

    /** If a radio enable id is set, an {@link EnableEvent} carrying the selection state is notified to the parent. */
    @Override
    public void sendEvent() {
        if (getParameter().getRadioEnableId() != null && getParameter().getRadioEnableId().length() > 0) {
            // Parent listeners for event type 301 receive the selection state, the parameter id
            // and the radio enable id.
            parent.notifyListeners(301, new EnableEvent(getSelection(), getParameter().getId(),
                    getParameter().getRadioEnableId()));
        }
    }

    /** Do nothing (disabled the checking on subclass done by super class). */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Only null or exactly "false" clears the radio, and the match is case-sensitive. The enable
     * event is sent for programmatic changes too, so a parameter must already be set.
     */
    @Override
    public void setText(final String text) {
        if (text == null || text.equals("false")) {
            setSelection(false);
        } else {
            setSelection(true);
        }
        sendEvent();
    }

    @Override
    public String getText() {
        if (getSelection()) {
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

    /**
     * The first call keeps the given parameter; later calls keep it and copy the new default into
     * it.
     */
    @Override
    public void setParameter(final IInputParameter param) {
        if (this.param == null) {
            this.param = param;
        } else {
            this.param.setTextValue(param.getDefaultValue());
        }
        // Must follow the parameter assignment, because setText sends an event that reads the
        // parameter.
        setText(param.getDefaultValue());
        final String displayMessage = param.getInternalDisplayName(LocaleMessageManager.getInstance().getLocale());
        if (displayMessage != null) {
            // super.setText sets the label, because this class's setText sets the selection.
            super.setText(displayMessage);
        }
    }

    @Override
    public IInputParameter getParameter() {
        return param;
    }
}
