/*
 * Contract for a sub-tab container: it takes its tab list, exposes menu parts and editors, and
 * switches tabs with parameters.
 */
package com.galretia.userinterface.uimain;

import java.util.Hashtable;
import java.util.Vector;

public interface ISubTabs {
    public void setSubTabs(Vector<MainTab> subTabVector);

    public Vector<IMainMenuPart> getMenuParts();

    public MainPane getEditorFromId(String tabId);

    public MainPane getCurrentEditor();

    public boolean switchTab(String subTabId, Hashtable<String, String> tabParams);
}
