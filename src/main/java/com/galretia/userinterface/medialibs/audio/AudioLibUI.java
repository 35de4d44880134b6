/*
 * Builds the audio library tab. mainInterface creates the AudioLib model, a side tab with a
 * remembered sash position, an optional toolbar and the content pane, and then registers
 * listeners. fillSideTab adds the filter tree, playlist, media details and sync target parts, each
 * only when its feature is on. The filter tree and playlist selections decide which media
 * fillMediaList shows, and the side-tab listeners clear these selections and refill the list. Sash
 * position and side-tab visibility are kept in ApplicationProperties.
 */
package com.galretia.userinterface.medialibs.audio;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.AudioLibListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.audio.AudioLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public final class AudioLibUI extends AudioVideoLibUIAbstract {

    /**
     * Default constructor
     */
    public AudioLibUI() {
        // Unlike the normal constructor, this one does not call initObjects.
        super();
    }

    /**
     * Normal constructor
     */
    public AudioLibUI(MainEditorUI topUI, Composite parentComposite) {
        super(topUI, parentComposite);
        // initObjects runs after the superclass has stored the top UI and parent.
        initObjects();
    }

    /**
     * The property key of the tree sash location
     */
    public final static String AUDIOLIBSASHFILTERTREE = "AUDIOLIBSASHFILTERTREE";

    /**
     * Is the filter tree visible?
     */
    public final static String AUDIOLIBFILTERTREEVISIBLE = "AUDIOLIBFILTERTREEVISIBLE";

    /**
     * Wallet id of the audio list
     */
    public final static String AUDIOLIBWALLETID = "audiolist";

    public void mainInterface(boolean newEditor) {

        //////////
        // Default parameters
        //////////

        initDefaultParameterProperty("AUDIOLIBLISTVISIBLE");

        initDefaultParameterProperty(AUDIOLIBSASHFILTERTREE);

        initDefaultParameterProperty(AUDIOLIBFILTERTREEVISIBLE);

        //////////
        // Build this view
        //////////

        AudioLib audioLib = new AudioLib();
        // The model is set before the side tab and content are built, because the filter tree
        // setup, createUI and the listeners all reach it through getMediaLib().
        setMediaLib(audioLib);

        setSupportedDevice(getTopUI().getCurrentDevice());

        Composite parentComposite = getParent();
        parentComposite.setLayout(new FormLayout());

        //////////
        // Side tab, remembering the sash location
        //////////

        addDefaultSideTabIfNeeded(ApplicationProperties.getInstance().getIntValue(170, AUDIOLIBSASHFILTERTREE), 2);
        if (getSash() != null) {
            getSash().addControlListener(new ControlAdapter() {
                public void controlMoved(ControlEvent event) {
                    // Stores the sash x position as a string on every move. For example, dragging
                    // the sash to x=240 stores "240", and the next build starts the side tab there
                    // instead of at 170.
                    ApplicationProperties.getInstance().setValue(AUDIOLIBSASHFILTERTREE, Integer.toString(getSash().getLocation().x));
                }
            });
        }

        //////////
        // Build the bar
        //////////

        if (newEditor) {
            // The toolbar is added only for a new editor. newToolbarUI builds the same kind of
            // toolbar on request.
            addToolbarUI(new AudioLibToolBarUI(getTopUI(), this));
        }

        //////////
        // Build the content
        //////////

        Composite mediaLibComposite = new Composite(getParent(), SWT.NONE);

        setPaneContent(mediaLibComposite);

        // The skin is applied before createUI fills the composite, and layoutPane runs only after
        // the content exists.
        Skinner.getInstance().skinThis("audiolib", mediaLibComposite);
        audioLib.createUI(this, mediaLibComposite);
        layoutPane();

        commonMainInterface();

        initMediaLibListeners();
    }

    @Override
    protected void fillSideTab() {

        if (SystemProperties.getInstance().hasFeatureFilterTree()) {
            addFilterTreeToSideTab();
        }
        if (SystemProperties.getInstance().hasFeaturePlayList()) {
            addPlaylistTreeToSideTab();
        }
        if (SystemProperties.getInstance().hasFeatureMediaDetails()) {
            addMediaDetailsToSideTab();
        }
        if (SystemProperties.getInstance().hasFeatureSyncTarget()) {
            addSyncTargetToSideTab();
        }

        // When the side tab is hidden, any album, artist, genre or folder choice and any playlist
        // selection is cleared. The list is then refilled once, and only if something was cleared.
        // For example, a selected album causes one fillMediaList call, while an empty selection
        // causes none.
        if (getSideTab() != null) {
            getSideTab().addSideBarListener(new SideBarAdapter() {
                public void sideTabHidden(SideBarEvent event) {
                    boolean scan = false;
                    FilterTree filterTree = getMediaLib().getFilterTree();
                    if (filterTree != null && (filterTree.getCurrentAlbum() != null || filterTree.getCurrentArtist() != null || filterTree.getCurrentGenre() != null || filterTree.getCurrentFolder() != null)) {
                        filterTree.getTree().deselectAll();
                        scan = true;
                    }
                    PlaylistTree playlistTree = getMediaLib().getPlaylistTree();
                    if (playlistTree != null && playlistTree.getCurrentPlayList() != null) {
                        playlistTree.getList().deselectAll();
                        scan = true;
                    }
                    if (scan) {
                        getMediaLib().fillMediaList();
                    }
                }

                public void sideTabShown(SideBarEvent event) {
                }
            });
        }
    }

    @Override
    protected void addSideTab() {
        // Guard against building the side tab twice, since every side-tab part may call this
        // before adding itself.
        if (getSideTab() == null) {
            addSideTab(ApplicationProperties.getInstance().getIntValue(170, AUDIOLIBSASHFILTERTREE), 2);
        }
    }

    private void addFilterTreeToSideTab() {
        addSideTab();

        Composite treeComposite = new Composite(getSideTab().getParentForControls(false), SWT.NONE);

        Skinner.getInstance().skinThis(".sideitem", treeComposite);

        //////////
        // Filtertree
        //////////

        FilterTree filterTree = new FilterTree(this, getSideTab());
        filterTree.setControl(treeComposite);
        filterTree.setAllowPlay(SystemProperties.getInstance().hasFeaturePlayerTab());

        boolean tagFilterAvailable = SystemProperties.getInstance().hasFeatureFilterTreeTags();

        filterTree.setUnknownAtEnd(true);
        // The tag branches (albums, artists, genres) all follow one feature switch, and folders
        // follow another. All of these must be set before createUI builds the tree.
        filterTree.setShowAlbums(tagFilterAvailable);
        filterTree.setShowArtists(tagFilterAvailable);
        filterTree.setShowGenres(tagFilterAvailable);
        filterTree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());
        filterTree.createUI();
        filterTree.initFilterTree();
        filterTree.getTree().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Each selection in the filter tree refilters the media list straight away.
                getMediaLib().fillMediaList();
            }
        });

        getSideTab().addItem(filterTree, filterTree.getTitle(), null, -1);

        getSideTab().addSideBarListener(new SideBarAdapter() {
            public void itemReceiveFocus(SideBarEvent event) {
                // When the filter tree gains focus, the playlist selection is cleared, so the two
                // side parts do not both hold a choice.
                if (event.getItem() == getMediaLib().getFilterTree() && getMediaLib().getPlaylistTree() != null) {
                    getMediaLib().getPlaylistTree().deselectAll();
                }
            }
        });

        // Registered last, so the side-tab listeners and fillMediaList can find the finished
        // filter tree through the media library.
        getMediaLib().setFilterTree(filterTree);
    }

    protected void initMediaLibListeners() {

        getTopUI().addMediaLibEventListener(new AudioLibListener() {

            public void mediaLibContentAdded(MediaLibEvent event) {
                // Passes on the event's forceBlockingRescan flag to say whether the rescan should
                // block.
                rescanAndUpdateList(event.forceBlockingRescan);
            }

            public void mediaLibScanned(MediaLibEvent event) {

                //////////
                // Flush DLNA
                //////////

                if (SystemProperties.getInstance().hasFeatureDLNA()) {
                    // After a scan the DLNA data is flushed, but only when the DLNA feature is on.
                    DLNAUtils.flush();
                }
            }

        });
    }

    public IMainMenuPart getMainMenuPart() {
        return new AudioLibMenuPart(this);
    }

    public void specificallyDelete() {

        // Deletes only when the playlist list has focus. Otherwise the delete is not meant for
        // playlists and nothing happens.
        if (getMediaLib().getPlaylistTree() != null && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
            getMediaLib().getPlaylistTree().deleteSelectedPlaylists();
        }
    }

    protected void renameCurrentSelection() {
        if (getMediaLib().getPlaylistTree() != null) {
            getMediaLib().getPlaylistTree().rename();
        }
    }

    public boolean isAllowed() {
        return SystemProperties.getInstance().hasFeatureMediaTab();
    }

    protected boolean canRename() {
        if (getMediaLib().getPlaylistTree() != null) {
            // Renaming needs at least one selected playlist and focus on the playlist list. It is
            // false when there is no playlist tree.
            return getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 && getMediaLib().getPlaylistTree().getList().isFocusControl();
        }
        return false;
    }

    protected boolean canSpecificallyDelete() {
        if (getMediaLib().getPlaylistTree() != null && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
            TableEditor treeEditor = getMediaLib().getPlaylistTree().getTreeEditor();
            // Besides focus and a selection, a tree editor must exist before a delete is reported
            // as possible.
            if (getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 && treeEditor != null) {
                return true;
            }
        }
        return false;
    }

    public String getWalletId() {
        return "audiolist";
    }

    public boolean isSideTabVisible() {
        // The side tab counts as visible when the property has never been stored. The setter
        // writes the flag as "true" or "false".
        return ApplicationProperties.getInstance().getBooleanValue(true, AudioLibUI.AUDIOLIBFILTERTREEVISIBLE);
    }

    public void setSideTabVisible(boolean visible) {
        ApplicationProperties.getInstance().setValue(AudioLibUI.AUDIOLIBFILTERTREEVISIBLE, String.valueOf(visible));
    }

    @Override
    public AbstractToolBarUI newToolbarUI() {
        return new AudioLibToolBarUI(getTopUI(), this);
    }
}
