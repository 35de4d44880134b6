package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Player tab (tab id "PLAYER"): the medias of its play queue are played one at a time in an embedded
 * browser page (Windows Media Player or QuickTime, the media itself elsewhere); the queue is shown in
 * the side tab.
 */
public final class TabBrowserPlayerUI extends MainPane
{
    /**
     * The property key of the side tab sash location
     */
    public static final String PLAYERSASHPLAYLIST = "PLAYERSASHPLAYLIST";

    /**
     * Is the play queue side tab visible?
     */
    public static final String PLAYERPLAYLISTVISIBLE = "PLAYERPLAYLISTVISIBLE";

    /** Id of the player element of the browser page. */
    private static final String PLAYERELEMENT = "video";

    private Browser browser;
    private PlayQueue<MediaReference> playQueue = new PlayQueue<MediaReference>();
    private PlayerPlaylist playerPlaylist;

    /** Player status, with the codes of IMediaPlayer. */
    private int status = IMediaPlayer.STOPPED;

    /**
     * Default constructor
     */
    public TabBrowserPlayerUI()
    {
        super();
    }

    /**
     * Normal constructor
     */
    public TabBrowserPlayerUI(MainEditorUI topUI, Composite parent)
    {
        super(topUI, parent);
        initObjects();
    }

    public void initObjects()
    {
        setActiveAction(new TabBrowserPlayerActiveAction(this));
    }

    public void mainInterface(boolean showToolbar)
    {
        getParent().setLayout(new FormLayout());

        // Side tab, remembering the sash location
        addDefaultSideTabIfNeeded(getSashPosition(), 2);
        if (getSash() != null)
        {
            getSash().addControlListener(new ControlAdapter()
            {
                @Override
                public void controlMoved(ControlEvent event)
                {
                    ApplicationProperties.getInstance().setValue(PLAYERSASHPLAYLIST,
                        Integer.toString(getSash().getLocation().x));
                }
            });
        }

        if (showToolbar)
        {
            addToolbarUI(new TabBrowserPlayerToolBarUI(getTopUI(), this));
        }

        browser = new Browser(getParent(), SWT.NONE);
        Skinner.getInstance().skinThis(".browser", browser);
        browser.addFocusListener(getFocusListenerHelper());

        layoutPane();
    }

    private int getSashPosition()
    {
        return ApplicationProperties.getInstance().getIntValue(MINIMUMSIDEWIDTH, PLAYERSASHPLAYLIST);
    }

    /**
     * The play queue goes to the side tab.
     */
    protected void fillSideTab()
    {
        if (getSideTab() == null)
        {
            addSideTab(getSashPosition(), 2);
        }

        Composite playlistComposite = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
        Skinner.getInstance().skinThis(".sideitem", playlistComposite);

        playerPlaylist = new PlayerPlaylist(this, getSideTab());
        playerPlaylist.setControl(playlistComposite);
        playerPlaylist.createUI();
        playerPlaylist.update();

        getSideTab().addItem(playerPlaylist, playerPlaylist.getTitle(), null, -1);
    }

    // ------------------------ Play queue ------------------------

    /**
     * Add a media to the play queue; it is played at once when the player is stopped.
     * 
     * @param mediaRef media to play
     */
    public void addToPlay(MediaReference mediaRef)
    {
        if (status == IMediaPlayer.STOPPED)
        {
            playQueue.enqueueAndJumpTo(mediaRef);
            playerNext();
        }
        else
        {
            playQueue.enqueue(mediaRef);
            updatePlaylist();
            selectionChange();
        }
    }

    /**
     * @return the play queue
     */
    public PlayQueue<MediaReference> getPlayQueue()
    {
        return playQueue;
    }

    /**
     * @return the player status: 0 playing, 1 stopped, 2 paused.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Play the next media of the queue, or stop when there is none.
     */
    public void playerNext()
    {
        MediaReference mediaRef = playQueue.next();
        if (mediaRef != null)
        {
            playMedia(mediaRef);
        }
        else
        {
            playerStop();
        }
    }

    /**
     * Play the previous media of the queue.
     */
    public void playerPrevious()
    {
        MediaReference mediaRef = playQueue.previous();
        if (mediaRef != null)
        {
            playMedia(mediaRef);
        }
    }

    /**
     * Play a media of the queue.
     * 
     * @param index position of the media in the queue
     */
    public void playerJumpTo(int index)
    {
        playQueue.setIndex(index);
        MediaReference mediaRef = playQueue.getCurrent();
        if (mediaRef != null)
        {
            playMedia(mediaRef);
        }
    }

    /**
     * Load the player page of a media in the browser.
     */
    private void playMedia(MediaReference mediaRef)
    {
        String path = mediaRef.getPath();
        if (SystemProperties.isMac())
        {
            BrowserPlayer.setHTMLContentMac(browser, path);
        }
        else if (SystemProperties.isWindows())
        {
            BrowserPlayer.setHTMLContentWindows(browser, path);
        }
        else if (HTTPUtils.isValidURL(path))
        {
            browser.setUrl(path);
        }
        else
        {
            browser.setUrl("file://" + path);
        }
        status = IMediaPlayer.PLAYING;
        getTopUI().playerStarted();
        updatePlaylist();
        selectionChange();
    }

    public void playerPlay()
    {
        if (status == IMediaPlayer.PAUSED)
        {
            callJSFunction("play");
            status = IMediaPlayer.PLAYING;
            getTopUI().playerStarted();
            updatePlaylist();
            selectionChange();
        }
        else if (status == IMediaPlayer.STOPPED && playQueue.getCurrent() != null)
        {
            playMedia(playQueue.getCurrent());
        }
    }

    public void playerPause()
    {
        if (status == IMediaPlayer.PLAYING)
        {
            callJSFunction("pause");
            status = IMediaPlayer.PAUSED;
            getTopUI().playerPaused();
            updatePlaylist();
            selectionChange();
        }
    }

    /**
     * Stop: the player page is unloaded, play loads the current media again.
     */
    public void playerStop()
    {
        if (browser != null && !browser.isDisposed())
        {
            browser.setText("");
        }
        status = IMediaPlayer.STOPPED;
        getTopUI().playerStopped();
        updatePlaylist();
        selectionChange();
    }

    /**
     * Call a function of the player page on its player element.
     * 
     * @param function name of the function
     */
    private void callJSFunction(String function)
    {
        try
        {
            if (browser != null && !browser.isDisposed())
            {
                browser.execute(function + "(\"" + PLAYERELEMENT + "\")");
            }
        }
        catch (Exception e)
        {
            MessageStack.getInstance().addException(e);
        }
    }

    private void updatePlaylist()
    {
        if (playerPlaylist != null)
        {
            playerPlaylist.update();
        }
    }

    // ------------------------ Pane ------------------------

    public boolean isAllowed()
    {
        return SystemProperties.getInstance().hasFeaturePlayerTab();
    }

    public void selectionChange()
    {
        TabBrowserPlayerActiveAction action = (TabBrowserPlayerActiveAction) getActiveAction();
        action.setNextEnabled(!playQueue.isEmpty());
        action.setPreviousEnabled(playQueue.getIndex() > 0);
        action.setPlayEnabled(status != IMediaPlayer.PLAYING && playQueue.getCurrent() != null);
        action.setDeleteEnabled(playerPlaylist != null && playerPlaylist.getSelectionCount() > 0);
        getTopUI().selectionChange(action);
    }

    public void onTabSwitch()
    {
        updateSideTab();
        selectionChange();
    }

    public Composite getPaneContent()
    {
        return browser;
    }

    /**
     * Remove the selected medias from the play queue.
     */
    public void deleteCurrent()
    {
        if (playerPlaylist != null && playerPlaylist.getSelectionCount() > 0)
        {
            playerPlaylist.deleteCurrent();
            selectionChange();
        }
    }

    public void changeLanguage()
    {
        if (getSideTab() != null)
        {
            getSideTab().changeLanguage();
        }
        if (getToolbarUI() != null)
        {
            getToolbarUI().changeLanguage();
        }
    }

    public boolean canClose()
    {
        return true;
    }

    public void close()
    {
        if (browser != null && !browser.isDisposed())
        {
            browser.stop();
            browser.dispose();
        }
    }

    public boolean isSideTabVisible()
    {
        return ApplicationProperties.getInstance().getBooleanValue(true, PLAYERPLAYLISTVISIBLE);
    }

    public void setSideTabVisible(boolean visible)
    {
        ApplicationProperties.getInstance().setValue(PLAYERPLAYLISTVISIBLE, String.valueOf(visible));
    }

    public AbstractToolBarUI newToolbarUI()
    {
        return new TabBrowserPlayerToolBarUI(getTopUI(), this);
    }

    public IMainMenuPart getMainMenuPart()
    {
        return null;
    }

    public String getWalletId()
    {
        return null;
    }

    protected void initParameters(Hashtable<String, String> parameters)
    {
        // no parameter
    }

    public void selectAll() {}

    public void search() {}

    public void renameCurrent() {}

    public void refreshCurrent() {}

    public void copyCurrent() {}

    public void pasteClipboard() {}

    public void changeDevice(String device) {}

    public void changeDisk() {}
}
