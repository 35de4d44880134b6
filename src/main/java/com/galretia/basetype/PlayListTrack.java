/*
 * Holds one playlist entry: its position string, which PlayList uses as the key in its sorted map,
 * its media reference and its item identifier. These three are fixed at construction. The path on
 * the device stays null until setPathOnDevice is called, and the progress indicator stays null
 * until it is set.
 */
package com.galretia.basetype;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;

public final class PlayListTrack {

	private MediaReference mediaReference;
	private ItemIdentifier iId;
	private String pos;

	private String pathOnDevice = null;

	private ProgressIndicator progressIndicator;

	public PlayListTrack(String pos, MediaReference mediaReference, ItemIdentifier iId) {
		super();
		this.pos = pos;
		this.mediaReference = mediaReference;
		this.iId = iId;
	}

	public ItemIdentifier getIId() {
		return iId;
	}

	public String getPos() {
		return pos;
	}

	public ProgressIndicator getProgressIndicator() {
		return progressIndicator;
	}

	public void setProgressIndicator(ProgressIndicator progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public MediaReference getMediaReference() {
		return mediaReference;
	}

	public void setPathOnDevice(String pathOnDevice) {
		this.pathOnDevice = pathOnDevice;
	}

	public String getPathOnDevice() {
		return pathOnDevice;
	}

}
