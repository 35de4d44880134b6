package com.galretia.userinterface.models.mainprogress;

import com.galretia.utils.SystemProperties;

/**
 * Implement a factory to create the correct model/instance of progress panel depending of the system properties
 * 
 */
public final class MainProgressUIFactory {

    private static MainProgressUIFactory factoryInstance;

    private MainProgressUIFactory() {
    }

    public static MainProgressUIFactory getInstance() {
        if (factoryInstance == null) {
            factoryInstance = new MainProgressUIFactory();
        }
        return factoryInstance;
    }

    /**
     * Create new instance of queue ui.
     * @param forceFullWindow: force get UI even if config Force Transfer PopUp is enabled
     * @return a new instance of queue panel UI
     */
    public IMainProgressUI newMainProgressUI(boolean forceFullWindow) {
        // The simple popup panel is used only when the force-transfer-popup feature is on and the
        // caller does not force the full window. Every call returns a new instance.
        if (SystemProperties.getInstance().hasFeatureForceTransferPopup() && forceFullWindow == false) {
            return new MainProgressUISimple();
        }
        // Returns the standard model of UI
        return new MainProgressUI();
    }
}
