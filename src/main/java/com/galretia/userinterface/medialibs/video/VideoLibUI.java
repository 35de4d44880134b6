package com.galretia.userinterface.medialibs.video;

import com.galretia.dlna.DLNAUtils;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.VideoLibListener;
import com.galretia.userinterface.inputplugins.medialibs.video.VideoLib;
import com.galretia.userinterface.medialibs.AudioVideoLibUIAbstract;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * User interface for video library.
 */
public final class VideoLibUI extends AudioVideoLibUIAbstract{

	/**
	 * Preference key for the sash x position; read with a default of 170 and rewritten each time
	 * the sash moves.
	 */
	public final static String VIDEOLIBSASHFILTERTREE="VIDEOLIBSASHFILTERTREE";
	private final static String VIDEOLIBFILTERTREEVISIBLE="VIDEOLIBFILTERTREEVISIBLE";

	public static final String VIDEOLIBWALLETID = "videolist";
	
	/**
	 * Constructor
	 */
	public VideoLibUI() {
	}
	
	/**
	 * Constructor see parent.
	 * @param _topUI
	 * @param _parent
	 */
	public VideoLibUI(MainEditorUI _topUI, Composite _parent) {
		super(_topUI, _parent);

		// init of some local objects
		initObjects();

	}

	/**
	 * See parent.
	 * @param _withToolBar
	 */
	@Override
	public void mainInterface(boolean _withToolBar) {
		
		// Defaults are registered before any of these keys is read below.
		initDefaultParameterProperty("VIDEOLIBLISTVISIBLE");
		initDefaultParameterProperty(VIDEOLIBSASHFILTERTREE);
		// filter tree initialisation
		initDefaultParameterProperty(VIDEOLIBFILTERTREEVISIBLE);
		
		
		// init of the library instance
		VideoLib tmpLib = new VideoLib();
		// Set before the side tab is built, because the side tab code reaches the library through
		// getMediaLib().
		setMediaLib(tmpLib);

		// current supported device parameter initialisation
		setSupportedDevice(getTopUI().getCurrentDevice());


		// main page form layout construction 
		Composite lParent = getParent();
		FormLayout lMainFormLayout = new FormLayout();
		lParent.setLayout(lMainFormLayout);

		// initialise the side tab in order to have the correct places for other Controls
		addDefaultSideTabIfNeeded(ApplicationProperties.getInstance().getIntValue(170,VIDEOLIBSASHFILTERTREE), 2);


		// add a listener on the side tab to update the given weight in the preference file
		if (getSash()!=null) {
			// The sash exists only when a side tab was made. Every move stores its x, so dragging
			// to x=240 writes "240", which becomes the width read back at the next start.
			getSash().addControlListener(new ControlAdapter() {
				public void controlMoved(ControlEvent e) {
					ApplicationProperties.getInstance().setValue(VIDEOLIBSASHFILTERTREE,Integer.toString(getSash().getLocation().x));
				}
			});
		}

		// add the toolbar on the tab if requested
		if (_withToolBar) {
			addToolbarUI(new VideoLibToolBarUI(getTopUI(),this));
		}
		
		// content composite of slid tab 
		Composite lComposite = new Composite(lParent, SWT.NONE);
		// Registered as pane content before createUI fills it and layoutPane places it next to the
		// side tab.
		setPaneContent(lComposite);
		
		// skinning
		Skinner.getInstance().skinThis("videolib",lComposite);

		// page content construction
		tmpLib.createUI(this,lComposite);

		// adjust the layout of the content with the side tab.
		layoutPane();
		
		// common initialisations
		commonMainInterface();
		
		// Listeners go last, so scan events only reach a fully built library UI.
		initMediaLibListeners();
	}

	/**
	 * See parent.
	 */
	@Override
	protected void fillSideTab() {
		// Either feature alone is enough to get the filter tree; the folder feature also turns on
		// its folders view.
		if (SystemProperties.getInstance().hasFeatureFilterTree() || SystemProperties.getInstance().hasFeatureFilterTreeFolder()) {
			addFilterTreeToSideTab();		
		}	
		if (SystemProperties.getInstance().hasFeatureMediaDetails()){
			addMediaDetailsToSideTab();
		}
		// The side tab can still be null here when nothing above created one.
		if (getSideTab()!=null){
			getSideTab().addSideBarListener(
					new SideBarAdapter(){
						
						@Override
						public void sideTabShown(SideBarEvent event) {

						}

						@Override
						public void sideTabHidden(SideBarEvent event) {
							// Acts only when a folder is selected: hiding the tab clears that
							// selection and refills the list, so the list is not left filtered by
							// a tree nobody can see.
							if (getMediaLib().getFilterTree()!=null && getMediaLib().getFilterTree().getCurrentFolder()!=null){
								getMediaLib().getFilterTree().getTree().deselectAll();
								getMediaLib().fillMediaList();
							}
						}
						
					}
			);
		}
	}
	

	
	@Override
	protected void addSideTab() {
		// Guards against building a second side tab if this is called again.
		if (getSideTab()==null){
			addSideTab(ApplicationProperties.getInstance().getIntValue(170,VIDEOLIBSASHFILTERTREE), 2);
		}
	}
	
	private void addFilterTreeToSideTab(){
		addSideTab();
		Composite lCompositeWithMargin = new Composite(getSideTab().getParentForControls(false),SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem",lCompositeWithMargin);
		// creation of the filter tree
		FilterTree filtertree = new FilterTree(this, getSideTab());
		filtertree.setControl(lCompositeWithMargin);
		// Play from the tree is offered only when the player tab feature is on.
		filtertree.setAllowPlay(SystemProperties.getInstance().hasFeaturePlayerTab());

		filtertree.setShowAlbums(false);
		filtertree.setShowArtists(false);
		filtertree.setShowGenres(false);
		filtertree.setShowFolders(SystemProperties.getInstance().hasFeatureFilterTreeFolder());

		filtertree.createUI();

		filtertree.initFilterTree();

		filtertree.getTree().addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				getMediaLib().fillMediaList();
			}

		});

		getSideTab().addItem(filtertree,filtertree.getTitle(),null,-1);	
		// Handed to the library only once fully set up, since sideTabHidden reads it back through
		// getMediaLib().
		getMediaLib().setFilterTree(filtertree);					
	}

	/**
	 * Listener access to the notion of media in the rest of the UI.
	 */
	@Override
	protected void initMediaLibListeners() {
		getTopUI().addMediaLibEventListener(new VideoLibListener() {

			@Override
			public void mediaLibContentAdded(MediaLibEvent e) {
				// The event's forceBlockingRescan flag decides whether the rescan blocks.
				rescanAndUpdateList(e.forceBlockingRescan);
			}

			@Override
			public void mediaLibScanned(MediaLibEvent _e) {
				if (SystemProperties.getInstance().hasFeatureDLNA()){
					// DLNA content is flushed after each scan, only when the DLNA feature is on.
					DLNAUtils.flush();
				}
			}
		});
	}
	
	/*********************************************
	 * Controls manipulation methods.
	 * Method to provides access on the UI to particular
	 * feature of the library or to it's global content.
	 *********************************************/


	@Override
	public IMainMenuPart getMainMenuPart() {
		return new VideoLibMenuPart(this);
	}

	@Override
	public void specificallyDelete() {		
	}

	@Override
	protected void renameCurrentSelection() {
		
	}

	@Override
	public boolean isAllowed() {
		// Availability follows the media tab feature flag.
		return SystemProperties.getInstance().hasFeatureMediaTab();
	}

	@Override
	protected boolean canRename() {
		// Rename and specific delete are refused, matching their empty implementations.
		return false;
	}
	
	@Override
	protected boolean canSpecificallyDelete() {
		return false;
	}
	

	@Override
	public String getWalletId() {
		return VIDEOLIBWALLETID;
	}
	
	@Override
	public boolean isSideTabVisible(){
		// A missing preference counts as visible.
		return ApplicationProperties.getInstance().getBooleanValue(true,VIDEOLIBFILTERTREEVISIBLE);
	}

	@Override
	public void setSideTabVisible(boolean _visible){
		ApplicationProperties.getInstance().setValue(VIDEOLIBFILTERTREEVISIBLE, String.valueOf(_visible));
	}

	@Override
	public AbstractToolBarUI newToolbarUI() {
		return new VideoLibToolBarUI(getTopUI(),this);
	}

}
