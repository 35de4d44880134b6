/*
 * Audio version of the media library menu part: it relabels the folder and add-file items with
 * audio texts, switches the main window to the "AUDIO" tab and gives the audio tab title.
 */
package com.galretia.userinterface.medialibs.audio;

import com.galretia.userinterface.medialibs.MediaLibMenuPart;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.widgets.Menu;

public final class AudioLibMenuPart extends MediaLibMenuPart {

	/**
	 * Package-private, so only classes in this package can create it. AudioLibUI.getMainMenuPart
	 * does so.
	 */
	AudioLibMenuPart(MediaLibUI mediaBarUI) {
		super(mediaBarUI);
	}

	protected void populateSpecificMenuPart(Menu menu) { 
		getItemMediaFolders().setText(LocaleMessageManager.getInstance().getMessage("$ui.ManageFoldersAudio"));
		getItemAddMediaFile().setText(LocaleMessageManager.getInstance().getMessage("$ui.AddAudioFile"));
	}

	protected void switchToMediaLibTab() {
		getMediaLibUI().getTopUI().switchTab("AUDIO", null);
	}

	protected String getTabTitle() {
		return LocaleMessageManager.getInstance().getMessage("$ui.AudioLibTabTitle");
	}
}
