package com.galretia.userinterface.webbrowser.filters;

import com.galretia.userinterface.webbrowser.WebBrowserUI;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Receives URL and title events from the web browser UI. Each callback returns true when the
 * filter handled the event.
 */
public interface IWebFilter {
    void setBrowserUI(WebBrowserUI browserUI);

    /**
     * 
     * @param shell
     * @param url
     * @return true if filter treat the url
     */
    boolean executeBefore(Shell shell, String url);

    /**
     * 
     * @param shell
     * @param url
     * @return true if filter treat the url
     */
    boolean executeAfter(Shell shell, String url);

    /**
     * 
     * @param shell
     * @param title
     * @return true if filter treat the title
     */
    boolean titleChanged(Shell shell, String title);

    void setParam(String params);

    void setFirstUse(boolean firstUse);

    boolean createToolbarItems(ToolBar toolBar);
}
