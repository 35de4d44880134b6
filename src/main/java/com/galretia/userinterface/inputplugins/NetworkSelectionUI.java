/*
 * Offers the machine's usable network interfaces, listed by display name, in a read-only drop-down
 * bound to a parameter. The constructor lists the interfaces straight away. setParameter reads
 * them again, appends one choice per interface to the parameter's field choices and rebuilds the
 * items. After that, getText asks the parameter for the choice value at the combo's selection
 * index.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.basetype.ChoiceItem;
import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.utils.SystemProperties;

import java.net.NetworkInterface;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to select a network interface.
 *
 */
public final class NetworkSelectionUI extends Combo implements IParameterUI {

    /** Parameter related to this element. */
    private IInputParameter param;

    /**
     * @see Combo
     * @param composite
     *            parent composite
     * @param repositories
     *            not used.
     */
    public NetworkSelectionUI(final Composite composite, final AllRepositories repositories) {
        super(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Lists the interfaces before any parameter is set; the returned names are not needed
        // here.
        addHostInterface();
    }

    /** Do nothing (disabled the checking on subclass done by super class). */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Add the network interface as a selectable item.
     *
     * @return vector with network interface name
     */
    private Vector<String> addHostInterface() {
        final SystemProperties sp = SystemProperties.getInstance();
        final Vector<NetworkInterface> interfaces = sp.getUsableNetworkInterfaces();
        // When the system properties supply no interface list, nothing is added and null is
        // returned.
        if (interfaces != null) {
            final Vector<String> networkInterfaces = new Vector<String>();
            for (NetworkInterface nic : interfaces) {
                final String name = nic.getDisplayName();
                networkInterfaces.add(name);
                // Each name goes into the combo and into the returned vector in the same order.
                add(name);
            }
            return networkInterfaces;
        }
        return null;
    }

    @Override
    public String getText() {
        if (param != null) {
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
        final Vector<ChoiceItem> links = param.getFieldChoices();
        final Vector<String> networkInterfaces = addHostInterface();
        final String[] items = new String[networkInterfaces.size()];
        for (int i = 0; i < networkInterfaces.size(); i++) {
            // Each appended choice uses the loop index as its value and the interface name as its
            // display text; with two interfaces, for example, the values are "0" and "1".
            links.add(new ChoiceItem(String.valueOf(i), networkInterfaces.elementAt(i), null));
            items[i] = networkInterfaces.elementAt(i);
        }
        // setItems replaces the names the constructor added, so they are not shown twice.
        setItems(items);
        // Starts on the first interface before the default value is applied.
        select(0);
        // This String argument resolves to Combo.setText, not to the overload taking an
        // IInputParameter.
        setText(param.getDefaultValue());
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
