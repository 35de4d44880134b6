/*
 * Supplies the photo-specific parts of the shared media library menu: image wording for the folder
 * and add-file items, a jump to the "PHOTO" tab, and a localized tab title.
 * PhotoLibUI.getMainMenuPart builds a new instance on each call.
 */
package com.galretia.userinterface.medialibs.photo;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.widgets.Menu;

/**
 * Part of the main menu specific to image library.
 */
public final class PhotoLibMenuPart extends MediaLibMenuPart {
	
	PhotoLibMenuPart(MediaLibUI lib){
		super(lib);
	}
   
	
	@Override
	protected void populateSpecificMenuPart(Menu menuImport) {
		// Both items come from the base class; only their labels are set here, through localized
		// message keys.
		getItemMediaFolders().setText(LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersImages"));
		getItemAddMediaFile().setText(LocaleMessageManager.getInstance().getMessage("$ui.AddImageFile"));
	}


	
	@Override
	protected void switchToMediaLibTab() {
		getMediaLibUI().getTopUI().switchTab("PHOTO",null);
		
	}
	
	@Override
	protected String getTabTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.PhotoLibTabTitle");
	}

}
