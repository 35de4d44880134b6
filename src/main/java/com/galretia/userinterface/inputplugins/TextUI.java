/*
 * Provides a bordered, single-line text box for a string parameter, starting from the parameter's
 * default value. When the parameter declares a positive length or a non-empty set of allowed
 * characters, setParameter attaches a verify listener that rejects edits breaking either limit.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.util.UIConstant;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Class to create an editable text box, String member variable.
 *
 */
public final class TextUI extends Text implements IParameterUI {

    /** Parameter related to this element. */
    private IInputParameter param;

    /**
     * Constructor.
     *
     * @param composite
     *            parent composite
     * @param repositories
     *            not used.
     */
    public TextUI(final Composite composite, final AllRepositories repositories) {
        super(composite, SWT.BORDER | SWT.SINGLE);
    }

    /** Do nothing (disabled the checking on subclass done by super class). */
    @Override
    protected void checkSubclass() {
        // to cancel the checking made in Widget.checkSubclass()
    }

    /**
     * Loads the parameter's default value through the String overload of setText.
     */
    public void setText(final IInputParameter ip) {
        setText(ip.getDefaultValue());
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
        // do nothing
    }

    @Override
    public String getDefaultTitle() {
        return getText();
    }

    @Override
    public void setParameter(final IInputParameter ip) {
        this.param = ip;
        setText(ip.getDefaultValue());
        if (ip.getLength() > 0 || (ip.getAllowedChars() != null && ip.getAllowedChars().length() > 0)) {
            addVerifyListener(new VerifyListener() {
                @Override
                public void verifyText(final VerifyEvent event) {
                    event.doit = true;
                    // Delete and backspace are always let through, so the user can shorten the
                    // text whatever the limits.
                    if (UIUtil.isAccelerator(event, UIConstant.ACCEL_DEL) || UIUtil.isAccelerator(event, SWT.BS)) {
                        return;
                    }
                    // The length after the edit is the current length minus the replaced range
                    // plus the inserted text. With a limit of 5 and "abcd", replacing one selected
                    // character with "xy" gives 4 - 1 + 2 = 5 and is accepted, while "xyz" gives 6
                    // and is rejected.
                    if (ip.getLength() > 0
                            && getText().length() - (event.end - event.start) + event.text.length() > ip.getLength()) {
                        event.doit = false;
                    } else if (ip.getAllowedChars() != null && ip.getAllowedChars().length() > 0
                            && !ip.getAllowedChars().contains(String.valueOf(event.character))) {
                        // Only the typed character is checked against the allowed string; with
                        // allowed characters "0123456789", typing "a" is rejected.
                        event.doit = false;
                    }
                }
            });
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
