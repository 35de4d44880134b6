/*
 * Marks an active action as belonging to a browser pane, so the toolbar can recognise it and
 * refresh its navigation buttons.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

public class WebBrowserActiveAction extends AbstractActiveAction {

    public WebBrowserActiveAction(MainPane sourceTab) {
        super(sourceTab);
    }

}
