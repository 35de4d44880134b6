/*
 * Centered message panel saying that no device is plugged in, with an optional link that opens
 * device management. The link is created only when the device-manager feature is on and the device
 * repository reports more than one visible device. changeLanguage reloads both texts and lays the
 * content out again.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Message panel shown in the device tab when no device is plugged.
 */
public final class NoDevicePanel extends CenteredMessagePanel {

    private Label noDeviceLabel;
    /**
     * Null when the link was not created; changeLanguage checks for this.
     */
    private Link deviceManagerButton;
    /**
     * Used to reach the top ui, both for the device repository and for manageDevices.
     */
    private MainPane parentUI;

    public NoDevicePanel(Composite parent, int style, MainPane parentUI) {
        // Passes the ".tree" style key to the base panel.
        super(parent, style, ".tree");
        this.parentUI = parentUI;
        // create reads parentUI, so it must run after the field is assigned.
        this.create();
    }

    /**
     * This function creates and sets the non device panel.
     */
    private void create() {

        noDeviceLabel = new Label(getContentComp(), SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold", noDeviceLabel);
        noDeviceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPlugged"));

        // With one visible device the count is 1, which is not greater than 1, so no link is
        // added.
        if (SystemProperties.getInstance().hasFeatureDeviceManager() &&
                parentUI.getTopUI().getAllRepo().getDeviceRepository().getVisibleCount() > 1) {
            deviceManagerButton = new Link(getContentComp(), SWT.CENTER | SWT.WRAP);
            Skinner.getInstance().skinThis(".grayed", deviceManagerButton);
            deviceManagerButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedDescLink"));
            deviceManagerButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    parentUI.getTopUI().manageDevices();
                }
            });
        }
    }

    public void changeLanguage() {
        noDeviceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPlugged"));
        // The link may not exist, so it is updated only when present.
        if (deviceManagerButton != null)
            deviceManagerButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedDescLink"));
        // The new texts can differ in length, so the content is laid out again.
        getContentComp().layout();
    }
}
