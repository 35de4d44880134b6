/*
 * Supplies the mixed audio and video specifics that the MediaLib base class is built with: the
 * settings keys and folder preference given to its constructor, the AudioVideoLibDirectory
 * singleton, AudioVideoLibEvent objects, four tag columns and the union of audio and video
 * extensions. With no track column, every column comparison is left to MediaLib.
 */
package com.galretia.userinterface.inputplugins.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medialibs.audiovideo.AudioVideoLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.medialibs.AudioVideoLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.utils.AllowedExtensions;

import java.util.Vector;

/**
 * The audio and video library: the medias of {@link AudioVideoLibDirectory}, listed with their tags.
 */
public final class AudioVideoLib extends MediaLib {

	// Columns
	private static final String[] COLUMNS = { "$ui.NameHeader", "$ui.ArtistHeader", "$ui.AlbumHeader",
			"$ui.GenreHeader" };

	// Audio and video medias are preferred by the folders dialog
	private static final int FOLDERSTYPEAUDIOVIDEO = 0x0001 | 0x0004;

	public AudioVideoLib() {
		super("AUDIOVIDEOLIBLISTVISIBLE", "AUDIOVIDEOLIBSHOWALL", FOLDERSTYPEAUDIOVIDEO, "$ui.ManageFolders");
	}

	@Override
	public MediaLibDirectory getMediaDir() {
		return AudioVideoLibDirectory.getInstance();
	}

	@Override
	protected MediaLibEvent newMediaLibEvent(int type) {
		return new AudioVideoLibEvent(this, type);
	}

	@Override
	protected String[] getColumnTitleKeys() {
		return COLUMNS;
	}

	@Override
	protected String[] getColumnValues(MediaReference media) {
		// Values follow the order of COLUMNS, one per title key.
		return new String[] { media.getTitle(), media.getArtist(), media.getAlbum(), media.getGenre() };
	}

	@Override
	protected Vector<String> getExtensions() {
		// Building a new Vector from the audio list means adding the video extensions leaves the
		// vector returned by getAudio unchanged.
		Vector<String> extensions = new Vector<String>(AllowedExtensions.getAudio());
		extensions.addAll(AllowedExtensions.getVideo());
		return extensions;
	}
}
