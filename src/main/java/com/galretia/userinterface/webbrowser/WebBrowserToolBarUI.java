/*
 * Builds the toolbar for a browser pane: back, forward and refresh buttons wired to the pane's
 * browser, followed by any items the pane's filters add. The constructors choose which shared
 * controls of the base toolbar appear, depending on whether the bar is standalone or embedded in
 * the pane. selectionChange is how the toolbar learns of browser events. It resyncs back and
 * forward with the browser's history when the action comes from its own pane, and it always passes
 * the action on to the common bar.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class WebBrowserToolBarUI extends AbstractToolBarUI {
    private WebBrowserUI browserUI;
    private ToolItem itemRefresh = null;
    private ToolItem itemBack;
    private ToolItem itemForward;

    /**
     * Standalone toolbar. It never shows player controls but shows the device selector.
     */
    public WebBrowserToolBarUI(MainEditorUI topUI, WebBrowserUI mainUI) {
        super(topUI, mainUI);
        browserUI = mainUI;
        setPlayerControls(false);        
        setDeviceSelelectorControls(true);
    }
    
    /**
     * When contained is true the toolbar is embedded in the pane, and the device selector, tree
     * and help controls are hidden. When false they are shown.
     */
    public WebBrowserToolBarUI(MainEditorUI topUI, WebBrowserUI mainUI, boolean contained) {
        super(topUI, mainUI, contained);
        browserUI = mainUI;
        setPlayerControls(false);        
        setDeviceSelelectorControls(!contained);
        setTreeControls(!contained);
        setHelpControls(!contained);
    }    
    
    
    /**
     * Each button gets normal, disabled and hot icons plus a localized tooltip, and calls the
     * browser directly. The button fields are kept so selectionChange can enable or disable them
     * later.
     */
    private void createProcessElement(ToolBar clientArea) {
        itemBack = new ToolItem(clientArea, SWT.PUSH);     
        itemBack.setImage(UIUtil.getIcon(clientArea.getDisplay(), "24-back.png"));
        itemBack.setDisabledImage(UIUtil.getIcon(clientArea.getDisplay(), "24-back-disabled.png"));
        UIUtil.setHotImage(clientArea, itemBack, "24-back-hot.png");

        itemBack.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Back")); 
        itemBack.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                browserUI.getBrowser().back();
            }
        });
        itemForward = new ToolItem(clientArea, SWT.PUSH);     
        itemForward.setImage(UIUtil.getIcon(clientArea.getDisplay(), "24-forward.png"));
        itemForward.setDisabledImage(UIUtil.getIcon(clientArea.getDisplay(), "24-forward-disabled.png"));
        UIUtil.setHotImage(clientArea, itemForward, "24-forward-hot.png");
        itemForward.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Forward")); 
        itemForward.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                browserUI.getBrowser().forward();
            }
        });        
        
        itemRefresh = new ToolItem(clientArea, SWT.PUSH);     
        itemRefresh.setImage(UIUtil.getIcon(clientArea.getDisplay(), "24-refresh.png"));
        itemRefresh.setDisabledImage(UIUtil.getIcon(clientArea.getDisplay(), "24-refresh-disabled.png"));
        UIUtil.setHotImage(clientArea, itemRefresh, "24-refresh-hot.png");        
        itemRefresh.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Refresh")); 
        itemRefresh.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                browserUI.getBrowser().refresh();
            }
        });
    }
    
    public void selectionChange(AbstractActiveAction anAction) {
        
        // Only an action from this toolbar's own pane updates the navigation buttons, so another
        // browser pane's history cannot change them.
        if (anAction instanceof WebBrowserActiveAction && (anAction.getSourceTab() == browserUI)) {
            selectionChange((WebBrowserActiveAction) anAction);
        } 
        // Runs for every action, including ones that are not browser actions.
        selectionChangeCommonBar(anAction);
    }    
    
    private void selectionChange(WebBrowserActiveAction anAction) {
        // Back and forward follow the browser's history. Each button is checked before use because
        // the toolbar may not be populated yet or may already be disposed. Refresh is never
        // disabled here.
        if (itemBack != null && !itemBack.isDisposed()) {
            itemBack.setEnabled(browserUI.getBrowser().isBackEnabled());
        }
        if (itemForward != null && !itemForward.isDisposed()) {
            itemForward.setEnabled(browserUI.getBrowser().isForwardEnabled());
        }
        
    }

    public void populateToolBar(ToolBar clientArea) {
        createProcessElement(clientArea);
        
        // This is the pane's live filter list. It can hold null slots where filter numbers were
        // skipped, hence the null check below.
        Vector filters = browserUI.getFilters();
        if (filters != null) {
            // The separator is created first so it sits between the navigation buttons and the
            // filter items.
            ToolItem title = new ToolItem(clientArea, SWT.SEPARATOR);
            boolean okForTitle = false;
            
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                IWebFilter filter = (IWebFilter) it.next();
                if (filter != null) {
                    // The non-short-circuit |= makes every filter get its chance to add items,
                    // even after one has already returned true.
                    okForTitle |= filter.createToolbarItems(clientArea);     
                }                
            }
            
            // the separator is only kept when a filter added its own items
            if (!okForTitle)
                title.dispose();            
        }

    }            
  

}
