package com.galretia.userinterface.inputplugins.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.VideoLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.DatedMediaLib;
import com.galretia.utils.AllowedExtensions;

import java.util.Vector;

/**
 * The video library: the medias of {@link VideoLibDirectory}, listed with their file dates.
 */
public final class VideoLib extends DatedMediaLib {

	// Video medias are preferred by the folders dialog
	private static final int FOLDERSTYPEVIDEO = 0x0004;

	public VideoLib() {
		super("VIDEOLIBLISTVISIBLE", "VIDEOLIBSHOWALL", FOLDERSTYPEVIDEO, "$ui.ManageFoldersVideo");
	}

	@Override
	public MediaLibDirectory getMediaDir() {
		return VideoLibDirectory.getInstance();
	}

	@Override
	protected MediaLibEvent newMediaLibEvent(int type) {
		return new VideoLibEvent(this, type);
	}

	@Override
	protected Vector<String> getExtensions() {
		return AllowedExtensions.getVideo();
	}
}
