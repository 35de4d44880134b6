/*
 * Builds the audio/video media library tab: a side tab on the left, an optional toolbar, and a
 * content pane that the AudioVideoLib model fills. The side tab can hold a filter tree, a playlist
 * tree and media details, each shown only when its system feature flag is on. Selecting in the
 * filter tree or hiding the side tab refills the media list through the shared media lib. The sash
 * position and side-tab visibility are stored in ApplicationProperties, so the layout is restored
 * in later sessions. Rename and delete act only on playlists, and only when the playlist list has
 * keyboard focus.
 */
package com.galretia.userinterface.medialibs.audiovideo;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.AudioVideoLibListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.audiovideo.AudioVideoLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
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

public final class AudioVideoLibUI extends AudioVideoLibUIAbstract {

	/**
	 * Property key holding the sash's x position, which is also the side tab width; 170 is used
	 * when nothing is stored.
	 */
	public static final String AUDIOVIDEOLIBSASHFILTERTREE = "AUDIOVIDEOLIBSASHFILTERTREE";

	private static final String AUDIOVIDEOLIBFILTERTREEVISIBLE = "AUDIOVIDEOLIBFILTERTREEVISIBLE";

	public static final String AUDIOVIDEOLIBWALLETID = "audiovideolist";

	/**
	 * This constructor sets no parents and does not call initObjects, so mainInterface cannot run
	 * on an instance built this way until those are set elsewhere.
	 */
	public AudioVideoLibUI() {
	}

	public AudioVideoLibUI(MainEditorUI parentUI, Composite parentComposite) {
		super(parentUI, parentComposite);
		// initObjects must run before mainInterface, as the method comment below requires.
		initObjects();
	}

	/**
	 *
	 * Method that create the media library interface Use after
	 * @see #initObjects()
	 *
	 * @param withToolBar
	 *            whether the toolbar is added to the interface
	 */

	@Override
	public void mainInterface(boolean withToolBar) {
		// Registers the three property keys this tab reads before any of them is queried further
		// down.
		initDefaultParameterProperty("AUDIOVIDEOLIBLISTVISIBLE");
		initDefaultParameterProperty(AUDIOVIDEOLIBSASHFILTERTREE);
		initDefaultParameterProperty(AUDIOVIDEOLIBFILTERTREEVISIBLE);

		AudioVideoLib newMediaLib = new AudioVideoLib();
		// The model is attached before the side tab and content pane are built, because their code
		// and listeners reach it through getMediaLib().
		setMediaLib(newMediaLib);

		setSupportedDevice(getTopUI().getCurrentDevice());

		getParent().setLayout(new FormLayout());

		// The side tab width comes from the stored sash position, defaulting to 170.
		addDefaultSideTabIfNeeded(
				ApplicationProperties.getInstance().getIntValue(170, AUDIOVIDEOLIBSASHFILTERTREE), 2);

		if (getSash() != null) {

			getSash().addControlListener(new ControlAdapter() {
				@Override
				public void controlMoved(ControlEvent e) {
					// Every sash move writes the new x position, so a restart reopens the side tab
					// at the width the user left it.
					ApplicationProperties.getInstance().setValue(AUDIOVIDEOLIBSASHFILTERTREE,
							Integer.toString(getSash().getLocation().x));
				}
			});
		}

		if (withToolBar) {
			addToolbarUI(new AudioVideoLibToolBarUI(getTopUI(), this));
		}

		// The content composite is registered as the pane content before the model draws into it,
		// and layoutPane runs only after it is filled.
		Composite aContent = new Composite(getParent(), SWT.NONE);
		setPaneContent(aContent);

		Skinner.getInstance().skinThis("medialib", aContent);

		newMediaLib.createUI(this, aContent);

		layoutPane();

		commonMainInterface();

		// Listeners are added last, once the model and its UI exist.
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
		if (getSideTab() != null) {
			getSideTab().addSideBarListener(new SideBarAdapter() {
				@Override
				public void sideTabHidden(SideBarEvent arg0) {
					// Hiding the side tab clears any filter or playlist selection so the list does
					// not stay filtered by a control the user can no longer see. For example, with
					// an album selected, hiding the tab deselects the tree and refills the list
					// once, even if a playlist was also cleared.
					boolean shouldRefreshList = false;
					FilterTree filterTree = getMediaLib().getFilterTree();
					if (filterTree != null && (filterTree.getCurrentAlbum() != null
							|| filterTree.getCurrentArtist() != null || filterTree.getCurrentGenre() != null || filterTree
							.getCurrentFolder() != null)) {
						filterTree.getTree().deselectAll();
						shouldRefreshList = true;
					}
					if (getMediaLib().getPlaylistTree() != null
							&& getMediaLib().getPlaylistTree().getCurrentPlayList() != null) {
						getMediaLib().getPlaylistTree().getList().deselectAll();
						shouldRefreshList = true;
					}
					if (shouldRefreshList) {
						getMediaLib().fillMediaList();
					}
				}

				@Override
				public void sideTabShown(SideBarEvent arg0) {
					// Nothing to do
				}
			});
		}

	}

	@Override
	protected void addSideTab() {
		// Each add...ToSideTab method calls this first, and the null check makes them all share a
		// single side tab instead of creating one each.
		if (getSideTab() == null) {
			addSideTab(ApplicationProperties.getInstance().getIntValue(170, AUDIOVIDEOLIBSASHFILTERTREE), 2);
		}
	}

	private void addFilterTreeToSideTab() {
		addSideTab();
		Composite aFilters = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", aFilters);

		FilterTree filterTree = new FilterTree(this, getSideTab());
		filterTree.setControl(aFilters);
		filterTree.setAllowPlay(SystemProperties.getInstance().hasFeaturePlayerTab());
		boolean isTag = SystemProperties.getInstance().hasFeatureFilterTreeTags();
		// One flag controls the album, artist and genre branches together; the folder branch has
		// its own flag.
		filterTree.setShowAlbums(isTag);
		filterTree.setShowArtists(isTag);
		filterTree.setShowGenres(isTag);
		filterTree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());

		// createUI must build the tree control before initFilterTree fills it and before the
		// selection listener below is attached to it.
		filterTree.createUI();

		filterTree.initFilterTree();

		filterTree.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				getMediaLib().fillMediaList();
			}

		});

		getSideTab().addItem(filterTree, filterTree.getTitle(), null, -1);
		getSideTab().addSideBarListener(new SideBarAdapter() {
			@Override
			public void itemReceiveFocus(SideBarEvent event) {
				// When the filter tree gains focus, the playlist selection is cleared so only one
				// of the two selections drives the list.
				if (event.getItem() == getMediaLib().getFilterTree() && getMediaLib().getPlaylistTree() != null) {
					getMediaLib().getPlaylistTree().deselectAll();
				}

			}
		});
		// The tree is stored in the model last, after it is fully built, so code that reads
		// getFilterTree() only sees a finished tree.
		getMediaLib().setFilterTree(filterTree);
	}

	@Override
	protected void initMediaLibListeners() {
		getTopUI().addMediaLibEventListener(new AudioVideoLibListener() {

			@Override
			public void mediaLibContentAdded(MediaLibEvent ev) {
				// The event decides whether the rescan blocks, and rescanAndUpdateList passes that
				// flag on.
				rescanAndUpdateList(ev.forceBlockingRescan);

			}

			@Override
			public void mediaLibScanned(MediaLibEvent arg0) {
				if (SystemProperties.getInstance().hasFeatureDLNA()) {
					// After a scan finishes, DLNA data is flushed only when the DLNA feature is
					// enabled.
					DLNAUtils.flush();
				}
			}
		});

	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		// A new menu part is created on every call, and none is cached.
		return new AudioVideoLibMenuPart(this);
	}

	@Override
	public void specificallyDelete() {
		// only playlists in the focused list can be deleted
		if (getMediaLib().getPlaylistTree() != null && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
			getMediaLib().getPlaylistTree().deleteSelectedPlaylists();
		}

	}

	@Override
	protected void renameCurrentSelection() {
		if (getMediaLib().getPlaylistTree() != null) {
			getMediaLib().getPlaylistTree().rename();
		}
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeatureMediaTab();
	}

	@Override
	protected boolean canRename() {
		// Renaming needs a playlist tree, at least one selected playlist, and the playlist list to
		// have keyboard focus; otherwise the method returns false.
		if (getMediaLib().getPlaylistTree() != null) {

			return (getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 && getMediaLib()
					.getPlaylistTree().getList().isFocusControl());
		}
		return false;
	}

	@Override
	protected boolean canSpecificallyDelete() {
		if (getMediaLib().getPlaylistTree() != null && getMediaLib().getPlaylistTree().getList().isFocusControl()) {
			// Deleting also requires the playlist tree's table editor to exist, besides focus and
			// a non-empty selection.
			TableEditor aTableEditor = getMediaLib().getPlaylistTree().getTreeEditor();
			return (getMediaLib().getPlaylistTree().getList().getSelectionCount() > 0 && aTableEditor != null);
		}
		return false;
	}

	@Override
	public String getWalletId() {
		return AUDIOVIDEOLIBWALLETID;
	}

	@Override
	public boolean isSideTabVisible() {
		// The side tab counts as visible unless the stored value says otherwise, so a fresh setup
		// shows it.
		return ApplicationProperties.getInstance().getBooleanValue(true, AUDIOVIDEOLIBFILTERTREEVISIBLE);
	}

	@Override
	public void setSideTabVisible(boolean visible) {
		// The flag is stored as the string "true" or "false", which getBooleanValue reads back.
		ApplicationProperties.getInstance().setValue(AUDIOVIDEOLIBFILTERTREEVISIBLE, String.valueOf(visible));
	}

	@Override
	public AbstractToolBarUI newToolbarUI() {
		// Returns a fresh toolbar each time, built the same way as the one mainInterface adds.
		return new AudioVideoLibToolBarUI(getTopUI(), this);

	}

}
