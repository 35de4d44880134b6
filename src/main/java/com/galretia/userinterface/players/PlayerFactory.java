/*
 * Chooses which media player implementation the application uses by combining the three player
 * features reported by the system properties with two boolean settings from the application
 * properties. newPlayer builds a fresh player on every call. getInstance only holds a lazily
 * created instance that carries no state.
 */
package com.galretia.userinterface.players;

import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

/**
 * Factory for returning player UI
 * 
 */
public final class PlayerFactory
{
    private static PlayerFactory playerFactoryInstance = null;

    // private constructor unable to initialize
    private PlayerFactory() {}

    public static PlayerFactory getInstance()
    {
        if (playerFactoryInstance == null)
        {
            playerFactoryInstance = new PlayerFactory();
        }
        return playerFactoryInstance;
    }


    /**
     * create the player. There is priority order based on system features and info from properties.
     */
    public static IMediaPlayer newPlayer()
    {
        boolean doFeaturePlayerPopup = SystemProperties.getInstance().hasFeaturePlayerPopup();
        boolean doFeaturePlayerTab = SystemProperties.getInstance().hasFeaturePlayerTab();
        boolean doFeatureOtherMediaPlayer = SystemProperties.getInstance().hasFeatureOtherMediaPlayer();
        //
        boolean bUseExternalMediaPlayer  = ApplicationProperties.getInstance().getBooleanValue(!SystemProperties.getInstance().hasFeaturePlayerTab(), 
                "USEEXTERNALMEDIAPLAYER");
        boolean bUseOtherMediaPlayer  = ApplicationProperties.getInstance().getBooleanValue(!SystemProperties.getInstance().hasFeatureOtherMediaPlayer(), 
                "USEOTHERMEDIAPLAYER");

        boolean doTabPlayer = doFeaturePlayerTab && !bUseExternalMediaPlayer && !bUseOtherMediaPlayer;
        // Each *Pref flag is true only when its feature is the sole one of the three available, so
        // a lone feature is chosen without any setting.
        boolean doTabPlayerPref = doFeaturePlayerTab && ! doFeaturePlayerPopup && ! doFeatureOtherMediaPlayer;

        boolean doPopupPlayer = doFeaturePlayerPopup && bUseExternalMediaPlayer;
        boolean doPopupPlayerPref = doFeaturePlayerPopup && ! doFeaturePlayerTab && ! doFeatureOtherMediaPlayer;

        boolean doOtherPlayer = doFeatureOtherMediaPlayer && bUseOtherMediaPlayer;
        boolean doOtherPlayerPref = doFeatureOtherMediaPlayer && ! doFeaturePlayerTab && ! doFeaturePlayerPopup;

        // The checks run in a fixed order: the other media player first, then the popup browser,
        // then the tab browser. For example, if only the tab feature is present, doTabPlayerPref
        // is true and a TabBrowserPlayer is returned. MP3Player is used when no flag matches.
        if (doOtherPlayer || doOtherPlayerPref)
        {
            return new ExternalMediaPlayer();
        }
        else if (doPopupPlayer || doPopupPlayerPref)
        {
            return new BrowserPlayer();
        }
        else if (doTabPlayer || doTabPlayerPref)
        {
            return new TabBrowserPlayer();
        }
        else
        {
            return new MP3Player();
        }
    }


}
