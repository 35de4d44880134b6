/*
 * Adapts the dated media library to images: the constructor passes photo-specific settings keys
 * and folder type, and the overrides give the photo directory, photo events and image extensions
 * that the shared base code uses.
 */
package com.galretia.userinterface.inputplugins.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.PhotoLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.DatedMediaLib;
import com.galretia.utils.AllowedExtensions;

import java.util.Vector;

/**
 * The photo library: the medias of {@link PhotoLibDirectory}, listed with their file dates.
 */
public final class PhotoLib extends DatedMediaLib {

	// Images are preferred by the folders dialog
	private static final int FOLDERSTYPEPHOTO = 0x0002;

	public PhotoLib() {
		// These property keys differ from the video library's, so each library stores its own list
		// and show-all settings.
		super("PHOTOLIBLISTVISIBLE", "PHOTOLIBSHOWALL", FOLDERSTYPEPHOTO, "$ui.ManageFoldersImages");
	}

	@Override
	public MediaLibDirectory getMediaDir() {
		return PhotoLibDirectory.getInstance();
	}

	@Override
	protected MediaLibEvent newMediaLibEvent(int type) {
		// The event carries this library as its source.
		return new PhotoLibEvent(this, type);
	}

	@Override
	protected Vector<String> getExtensions() {
		return AllowedExtensions.getImage();
	}
}
