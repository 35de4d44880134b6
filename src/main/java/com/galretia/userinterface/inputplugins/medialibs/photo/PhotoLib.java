package com.galretia.userinterface.inputplugins.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.photo.PhotoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.PhotoLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;
import java.util.Vector;

/**
 * The photo library: the medias of {@link PhotoLibDirectory}, listed with their file dates.
 */
public final class PhotoLib extends MediaLib {

	// Columns
	private static final String[] COLUMNS = { "$ui.NameHeader", "$ui.DateHeader" };
	private static final int DATECOLUMN = 1;

	// Images are preferred by the folders dialog
	private static final int FOLDERSTYPEPHOTO = 0x0002;

	public PhotoLib() {
		super("PHOTOLIBLISTVISIBLE", "PHOTOLIBSHOWALL", FOLDERSTYPEPHOTO, "$ui.ManageFoldersImages");
	}

	@Override
	public MediaLibDirectory getMediaDir() {
		return PhotoLibDirectory.getInstance();
	}

	@Override
	protected MediaLibEvent newMediaLibEvent(int type) {
		return new PhotoLibEvent(this, type);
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
		return AllowedExtensions.getImage();
	}
}
