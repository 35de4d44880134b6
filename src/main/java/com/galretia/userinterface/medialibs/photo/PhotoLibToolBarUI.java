/*
 * Builds the photo library toolbar on the shared media library toolbar. The constructor turns
 * player controls off and records whether the thumbnails feature is enabled.
 * populateSpecificToolBar reads that flag and, when it is set, adds one check item. Pressing that
 * item calls PhotoLibUI.toggleList.
 */
package com.galretia.userinterface.medialibs.photo;

import com.galretia.userinterface.medialibs.MediaLibToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toolbar for photolibrary.
 */
public final class PhotoLibToolBarUI extends MediaLibToolBarUI {

	// buttons controls
	private ToolItem itemList;
	
	/**
	 * False by default, so no thumbnails item is added unless setThumbnailsControl(true) runs
	 * first.
	 */
	private boolean thumbnails = false;
	
	public PhotoLibToolBarUI(MainEditorUI topUI, PhotoLibUI lib) {
		super(topUI, lib);
		setPlayerControls(false);
		setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
	}
	
	@Override
	protected void populateSpecificToolBar(ToolBar _toolBar ) {
		if (hasThumbnails()){
			createThumbnailsControls(_toolBar);
		}		
	}
	

	
	

	@Override
	protected String getShowAllProperties() {
		// Kept apart from VIDEOLIBSHOWALL so each library keeps its own show-all value.
		return "PHOTOLIBSHOWALL";
	}

	/**
	 * Create buttons controls
	 */
	protected void createThumbnailsControls(ToolBar toolBar) {
		itemList = new ToolItem (toolBar, SWT.CHECK);
		itemList.setSelection(true);
		itemList.setImage(UIUtil.getIcon(toolBar.getDisplay(),"24-thumbnails.png"));
		UIUtil.setHotImage(toolBar,itemList,"24-thumbnails-hot.png");
		itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
		// Checked means the list is hidden. If PHOTOLIBLISTVISIBLE is missing, the default true
		// leaves the item unchecked; a stored false makes it checked.
		itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true,"PHOTOLIBLISTVISIBLE"));
		itemList.addSelectionListener(new SelectionAdapter() {


			// The cast relies on the constructor, which only accepts a PhotoLibUI.
			@Override
			public void widgetSelected(SelectionEvent _e) {
				((PhotoLibUI)getMediaLibUI()).toggleList();
			}
			
		});
	}	
	
	/**
	 * The flag is read only when populateSpecificToolBar runs, so a change made later does not
	 * affect a toolbar that is already built.
	 */
	public void setThumbnailsControl(boolean thumbnails) {
		this.thumbnails = thumbnails;
	}

	public boolean hasThumbnails() {
		return thumbnails;
	}
}
