/*
 * Fetches album art for one media reference as a progress task: execute asks the AlbumArtManager
 * singleton for the art file, passing itself as the progress indicator and allowing a web service
 * download, and keeps the path for getNewImage.
 */
package com.galretia.userinterface.util;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;

/**
 * This AlbumArtLoadTask class allows to load multiple albumart asynchronously
 * 
 *
 */
public abstract class AlbumArtLoadTask extends AbstractProgressTask{
	
	private String newImage;
	private MediaReference mediaReference;

	public AlbumArtLoadTask(MediaReference mediaReference2) {
		mediaReference = mediaReference2;
	}

	@Override
	public final void execute() {
		
	    if(checkBeforeStart()) {
	        if (mediaReference != null) {
	            newImage = AlbumArtManager.getInstance().getAlbumArtFile(mediaReference, this, true);
                // A null path means nothing was found or downloaded; progress is still reported in
                // that case, keeping the current phase.
                if (newImage !=null) {
                    progress(16, 100, 4);
                } else {
                    progress(getCurrentPhase(), 100, 12);
                }
	        }
	    }
	}

    public final String getNewImage() {
        return newImage;
    }

	public abstract boolean checkBeforeStart();
}
