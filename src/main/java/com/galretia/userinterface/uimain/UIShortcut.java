package com.galretia.userinterface.uimain;

import java.util.Hashtable;

/**
 * Class to handle shortcuts config parameters
 */
public final class UIShortcut
{

    private String  id;

    private String  name;

    private String  icon;

    /**
     * Tab id passed to switchTab, together with the parameters, when the shortcut is launched.
     */
    private String  destTabId;

    private Hashtable<String, String> parameters;

    /**
     * Creates the Shortcut object
     * 
     * @param id
     *            The shortcut ID
     * @param name
     *            The shortcut name
     * @param icon
     *            The shortcut icon
     * @param destTabID
     *            The shortcut destTabID
     * @param parameters
     *            The shortcut parameters
     */
    public UIShortcut(String id, String name, String icon, String destTabID,
            Hashtable<String, String> parameters)
    {
        super();
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.destTabId = destTabID;
        // The table is stored by reference, and getParameters returns the same object. Changes
        // made by any caller are therefore seen by every later user of this shortcut.
        this.parameters = parameters;
    }

    /**
     * Returns the destTabID
     */
    public String getDestTabId()
    {
        return destTabId;
    }

    /**
     * Returns the icon
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * Returns the shortcut ID
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the shortcut name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the parameters
     */
    public Hashtable<String, String> getParameters()
    {
        return parameters;
    }
}
