/*
 * Carries, from a player pane to the toolbars that receive selection changes, whether the next and
 * previous controls should be enabled. Both flags start false.
 */
package com.galretia.userinterface.players;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * 
 * java bean for players
 * 
 */
public class TabBrowserPlayerActiveAction  extends AbstractActiveAction
{
    private boolean nextEnabled = false;
    private boolean previousEnabled = false;

    public TabBrowserPlayerActiveAction(MainPane source)
    {
        super (source);
    }

    public final boolean isNextEnabled()
    {
        return nextEnabled;
    }

    public final void setNextEnabled(boolean nextEnabled)
    {
        this.nextEnabled = nextEnabled;
    }

    public final boolean isPreviousEnabled()
    {
        return previousEnabled;
    }

    public final void setPreviousEnabled(boolean previousEnabled)
    {
        this.previousEnabled = previousEnabled;
    }

    /**
     * The playlist control counts as enabled when either direction is available.
     */
    public final boolean isShowPlaylistEnabled()
    {
        return previousEnabled || nextEnabled;
    }


}
