/*
 * Supplies the audio-only specifics that the MediaLib base class is built with: the settings keys
 * and folder preference given to its constructor, the AudioLibDirectory singleton, AudioLibEvent
 * objects, the five column title keys with matching per-media values, and the audio extensions.
 * Track numbers get their own numeric comparison, and every other column is left to MediaLib.
 */
package com.galretia.userinterface.inputplugins.medialibs.audio;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.audio.AudioLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.AudioLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.utils.AllowedExtensions;

import java.util.Vector;

/**
 * The audio library: the medias of {@link AudioLibDirectory}, listed with their tags.
 */
public final class AudioLib extends MediaLib {

	// Columns
	private static final String[] COLUMNS = { "$ui.NameHeader", "$ui.ArtistHeader", "$ui.AlbumHeader",
			"$ui.GenreHeader", "$ui.TrackNumHeader" };
	/**
	 * Index of the track column, the fifth entry both in COLUMNS and in the array built by
	 * getColumnValues, so all three must stay in step if columns change.
	 */
	private static final int TRACKCOLUMN = 4;

	// Audio medias are preferred by the folders dialog
	private static final int FOLDERSTYPEAUDIO = 0x0001;

	public AudioLib() {
		super("AUDIOLIBLISTVISIBLE", "AUDIOLIBSHOWALL", FOLDERSTYPEAUDIO, "$ui.ManageFoldersAudio");
	}

	@Override
	public MediaLibDirectory getMediaDir() {
		return AudioLibDirectory.getInstance();
	}

	@Override
	protected MediaLibEvent newMediaLibEvent(int type) {
		return new AudioLibEvent(this, type);
	}

	@Override
	protected String[] getColumnTitleKeys() {
		return COLUMNS;
	}

	@Override
	protected String[] getColumnValues(MediaReference media) {
		// A track number of 0 or below shows an empty cell, so 7 shows "7" and 0 shows "".
		String track = media.getTrackNum() > 0 ? String.valueOf(media.getTrackNum()) : "";
		return new String[] { media.getTitle(), media.getArtist(), media.getAlbum(), media.getGenre(), track };
	}

	@Override
	protected int compareColumn(MediaReference media1, MediaReference media2, int column) {
		if (column == TRACKCOLUMN) {
			// Compares the stored numbers rather than the shown text, so track 2 sorts before
			// track 10 (2 - 10 = -8), and tracks shown empty compare by their number.
			return media1.getTrackNum() - media2.getTrackNum();
		}
		return super.compareColumn(media1, media2, column);
	}

	@Override
	protected Vector<String> getExtensions() {
		return AllowedExtensions.getAudio();
	}
}
