package com.galretia.userinterface.inputplugins.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.video.VideoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.VideoLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Vector;

/**
 * The video library: the medias of {@link VideoLibDirectory}, listed with their file dates.
 */
public final class VideoLib extends MediaLib {

	// Columns
	private static final String[] COLUMNS = { "$ui.NameHeader", "$ui.DateHeader" };
	private static final int DATECOLUMN = 1;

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
	protected String[] getColumnTitleKeys() {
		return COLUMNS;
	}

	@Override
	protected String[] getColumnValues(MediaReference media) {
		return new String[] { media.getTitle(),
				LocaleMessageManager.getInstance().getShortDateString(new Date(media.getFileDate()), false) };
	}

	@Override
	protected int compareColumn(MediaReference media1, MediaReference media2, int column) {
		if (column == DATECOLUMN) {
			return Long.signum(media1.getFileDate() - media2.getFileDate());
		}
		return super.compareColumn(media1, media2, column);
	}

	@Override
	protected Vector<String> getExtensions() {
		return AllowedExtensions.getVideo();
	}
}
