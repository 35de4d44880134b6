/*
 * Supplies the video-specific parts of the shared media library menu: video wording for the folder
 * and add-file items, a jump to the "VIDEO" tab, and a localized tab title.
 * VideoLibUI.getMainMenuPart builds a new instance on each call.
 */
package com.galretia.userinterface.medialibs.video;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.widgets.Menu;

/**
 * Part of the main menu specific to video library.
 */
public final class VideoLibMenuPart extends MediaLibMenuPart {
	
	VideoLibMenuPart(MediaLibUI lib){
		super(lib);
	}
   
	
	@Override
	protected void populateSpecificMenuPart(Menu menuImport) {
		// Both items come from the base class; only their labels are set here.
		getItemMediaFolders().setText(LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersVideo"));
		getItemAddMediaFile().setText(LocaleMessageManager.getInstance().getMessage("$ui.AddVideoFile"));
	}
	
	
	@Override
	protected void switchToMediaLibTab() {
		getMediaLibUI().getTopUI().switchTab("VIDEO",null);
	}

	@Override
	protected String getTabTitle(){
		return LocaleMessageManager.getInstance().getMessage("$ui.VideoLibTabTitle");
	}
}
