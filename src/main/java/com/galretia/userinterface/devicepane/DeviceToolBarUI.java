/*
 * Builds the device tab's tool bar. It holds one refresh push button that asks the device pane to
 * refresh its current item, along with the shared bar's device selector; player controls are
 * turned off. populateToolBar must run before selection changes can reach the button, because
 * until then itemRefresh is null and the enabling step is skipped. The common bar is updated for
 * every action.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar of the device tab: refresh of the device, and the common bar with the device selector.
 */
public final class DeviceToolBarUI extends AbstractToolBarUI {
    private DeviceUILite deviceUI;
    private ToolItem itemRefresh = null;

    public DeviceToolBarUI(MainEditorUI topUI, DeviceUILite mainUI) {
        super(topUI, mainUI);
        deviceUI = mainUI;
        setPlayerControls(false);
        setDeviceSelelectorControls(true);
    }

    private void createRefreshElement(ToolBar clientArea) {
        itemRefresh = new ToolItem(clientArea, SWT.PUSH);
        itemRefresh.setImage(UIUtil.getIcon(clientArea.getDisplay(), "24-refresh.png"));
        itemRefresh.setDisabledImage(UIUtil.getIcon(clientArea.getDisplay(), "24-refresh-disabled.png"));
        UIUtil.setHotImage(clientArea, itemRefresh, "24-refresh-hot.png");
        itemRefresh.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Refresh"));
        itemRefresh.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                deviceUI.refreshCurrent();
            }
        });
    }

    public void selectionChange(AbstractActiveAction anAction) {

        // Actions from any other pane, even device actions, leave the refresh button as it is.
        if (anAction instanceof DeviceActiveAction && (anAction.getSourceTab() == deviceUI)) {
            selectionChange((DeviceActiveAction) anAction);
        }
        selectionChangeCommonBar(anAction);
    }

    private void selectionChange(DeviceActiveAction anAction) {
        // Skips a bar not yet populated, or a button already disposed with its tool bar.
        if (itemRefresh != null && !itemRefresh.isDisposed()) {
            itemRefresh.setEnabled(anAction.isRefreshEnabled());
        }
    }

    public void populateToolBar(ToolBar clientArea) {
        createRefreshElement(clientArea);
    }

}
