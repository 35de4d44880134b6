/*
 * Implements IMediaPlayer by forwarding each request to the TabBrowserPlayerUI editor registered
 * under the id "PLAYER" in the main editor UI. setMainUI must be called before play, getStatus,
 * pause or stop, because each of them looks the editor up through topUI. play hands the media to
 * that editor on the SWT UI thread and then switches to the player tab. stop also notifies the
 * registered listeners.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * Audio player interface for playing media in a tab of the workspace
 * 
 */
public final class TabBrowserPlayer implements IMediaPlayer 
{
	private static final String DEVICEID_WIN = "dd_external_wmp", DEVICEID_MAC = "dd_external_qt", DEVICEID_LINUX = "dd_external_mplayer" ;
	private MainEditorUI topUI;
    /**
     * Listeners that are told when the player stops; null listeners are dropped when added.
     */
    private Vector<MediaPlayerListener> eventListeners = new Vector<MediaPlayerListener>();
	
    public void addEventListener(MediaPlayerListener med)
    {
        if (med!=null)
        {
            eventListeners.add(med);
        }
    }
    
    private void fireEvent(MediaPlayerEvent evt)
    {    
        // Each listener gets playerStopped, in the order the listeners were added.
        for (int i = 0; i < eventListeners.size(); i++)
        {
            eventListeners.elementAt(i).playerStopped(evt);
        }        
    }
	
	
	/**
	 * @see com.galretia.userinterface.players.IMediaPlayer#play(com.galretia.persistentmodel.medias.MediaReference)
	 */
	public void play(final MediaReference oMediaRef) {
	    String path = oMediaRef.getPath();
        // A null or empty path is ignored and nothing is queued.
        if (path!=null && path.length()>0)
        {
            // asyncExec runs the handoff later on the display's UI thread, so play returns before
            // the media is queued.
            topUI.getShell().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    TabBrowserPlayerUI player = getTabPlayer();
                    if (player != null)
                    {
                        player.addToPlay(oMediaRef);
                        // The switch to the player tab happens only when a player editor was
                        // found.
                        topUI.switchTab("PLAYER", null);
                    }
                }
            });
        }
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.galretia.userinterface.players.IMediaPlayer#setMainUI(com.galretia.
	 * userinterface.uimain.MainEditorUI)
	 */
	public void setMainUI(MainEditorUI mainUI) {
		this.topUI = mainUI;
	}
	
    /* (non-Javadoc)
     * @see com.galretia.userinterface.players.IMediaPlayer#getStatus()
     */
    public int getStatus()
    {
        // Without a player editor the status is reported as 1, the value used for stopped.
        TabBrowserPlayerUI player = getTabPlayer();
        if (player != null)
        {
            return player.getStatus();
        }
        // stopped
        return 1;
    }

    private TabBrowserPlayerUI getTabPlayer()
    {
        TabBrowserPlayerUI player = null;
        // The editor is looked up by id on every call. An editor under that id that is not a
        // TabBrowserPlayerUI is treated as absent.
        if ((topUI.getEditorFromId("PLAYER")!=null) 
                && (topUI.getEditorFromId("PLAYER") instanceof TabBrowserPlayerUI))
        {
            player = (TabBrowserPlayerUI) topUI.getEditorFromId("PLAYER");
        }
        return player;
    }

    /**
     * @see com.galretia.userinterface.players.IMediaPlayer#pause()
     */
	public void pause()
	{
        TabBrowserPlayerUI player = getTabPlayer();
        if (player != null)
        {
            player.playerPause();
        }	    
        
	}
	
	/**
	 * @see com.galretia.userinterface.players.IMediaPlayer#stop()
	 */
	public void stop()
	{
        // Listeners are notified even when no player editor is open.
        TabBrowserPlayerUI player = getTabPlayer();
        if (player != null)
        {
            player.playerStop();
        }
        
	    // notify listeners that player stopped
        fireEvent(new MediaPlayerEvent(this));     

	}

	public String getDeviceId()
	{
		// The device id follows the operating system; anything that is neither Mac nor Windows
		// gets the Linux id.
		if (SystemProperties.isMac()) return DEVICEID_MAC;
		else if (SystemProperties.isWindows()) return DEVICEID_WIN;
		else return DEVICEID_LINUX;
	}

}
