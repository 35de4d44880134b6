/*
 * Supplies the audio/video library's menu part: it gives the tab a localized title, relabels the
 * folder-management and add-file menu items with localized text, and switches the main window to
 * the "AUDIOVIDEO" tab.
 */
package com.galretia.userinterface.medialibs.audiovideo;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.widgets.Menu;

public final class AudioVideoLibMenuPart extends MediaLibMenuPart {

	AudioVideoLibMenuPart(MediaLibUI aMediaLibUI) {
		super(aMediaLibUI);
	}

	protected void switchToMediaLibTab() {
		getMediaLibUI().getTopUI().switchTab("AUDIOVIDEO", null);
	}

	protected void populateSpecificMenuPart(Menu aMenu) {
		// Only the labels are set here; both items come from the base class getters and must
		// already exist when this runs.
		getItemMediaFolders().setText(LocaleMessageManager.getInstance().getMessage("$ui.ManageFolders"));
		getItemAddMediaFile().setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFile"));

	}

	@Override
	protected String getTabTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.AudioVideoLibTabTitle");
	}

}
