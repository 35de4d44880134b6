/*
 * Base for media libraries listed with two columns, title and file date. The date column shows the
 * short date of the file timestamp but sorts on the raw timestamp, while the title column keeps
 * MediaLib's case-insensitive text comparison.
 */
package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.LocaleMessageManager;

import java.util.Date;

/**
 * A media library listed with the names and the file dates of its medias (the photos, the videos).
 */
public abstract class DatedMediaLib extends MediaLib {

	// Columns
	private static final String[] COLUMNS = { "$ui.NameHeader", "$ui.DateHeader" };
	/**
	 * Index of the date in COLUMNS, used to choose numeric sorting over text sorting.
	 */
	private static final int DATECOLUMN = 1;

	protected DatedMediaLib(String listVisibleProperty, String showAllProperty, int foldersType, String foldersTitleKey) {
		super(listVisibleProperty, showAllProperty, foldersType, foldersTitleKey);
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
			// Long.signum turns the millisecond difference into -1, 0 or 1; casting it to int
			// would overflow once two files are more than about 24.8 days apart.
			return Long.signum(media1.getFileDate() - media2.getFileDate());
		}
		return super.compareColumn(media1, media2, column);
	}
}
