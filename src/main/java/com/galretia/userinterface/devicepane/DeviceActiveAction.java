/*
 * Action type of the device tab; the device tool bar reacts to it only when its source pane is its
 * own device pane.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Actions available in the device tab.
 */
public final class DeviceActiveAction extends AbstractActiveAction {

    public DeviceActiveAction(MainPane sourceTab) {
        super(sourceTab);
    }

}
