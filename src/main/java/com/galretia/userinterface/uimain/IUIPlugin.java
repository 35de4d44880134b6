package com.galretia.userinterface.uimain;

import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.util.DeviceSelector;

import org.eclipse.swt.widgets.Composite;

/**
 * Define the <code>UI Plugin</code>
 */
public interface IUIPlugin {

    /**
     * Create Button for Tools Bar.
     * @param parent
     * @param toolsBarIcon
     */
    public void createDeviceSummaryButtons(Composite parent, String toolsBarIcon);

    /**
     * Create all callbacks used by the plugin
     */
    public void createCallbacks();

    /**
     * Update Tools Bar button
     * @param device
     * @param plugged
     */
    public void updateButtons(DeviceInstance device, boolean plugged);

    /**
     * Get the unplugged image displayed when no device is plugged
     */
    public String getDeviceUnPluggedImage();

    /**
     * Initialize <code>DeviceSelector</code> object
     * @param deviceSelector
     */
    public void initDeviceSelector(DeviceSelector deviceSelector);

    /**
     * Allow to override device plug state
     */
    public boolean overrideDevicePlugState();

    /**
     * Display download progression.
     * @param pSharedGizmoId
     * @param pProgress
     * @param pSize
     */
    public void showProgress(String pSharedGizmoId, long pProgress, long pSize);

    /**
     * Show download message to user after a download is finished
     * @param message
     * @param doInstall
     */
    public void popupDownloadEnded(String message, boolean doInstall);

    /**
     * Takes no argument, so an implementation must get the current language on its own.
     */
    public void changeLanguage();

    /**
     * Show/Hide Device Explorer
     */
    public boolean isShowDeviceExplorer();

}
