/*
 * Background task that loads or builds a media thumbnail through the ThumbnailsCache singleton
 * with online search allowed, keeping the result for getNewImage. The subclass's checkBeforeStart
 * can veto the run. No work is done when the media or placeholder image is missing or the
 * placeholder is already disposed.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Tache de fond de génération et chargement d'une image
 * 
 */
public abstract class ThumbnailLoadTask extends AbstractProgressTask {

		private MediaReference mediaReference;
	
		private Display display;
	
		private Image tempImage; 
	
		private Image newImage;
		
		
		public final Image getTempImage() {
			return tempImage;
		}


		public final Image getNewImage() {
			return newImage;
		}


		/**
		 * Constructeur
		 */
		public ThumbnailLoadTask(Display display, MediaReference mediaReference, Image tempImage) {
			super();
			this.mediaReference = mediaReference;
			this.tempImage = tempImage; 
			this.display = display;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see com.galretia.userinterface.models.AbstractProgressTask#execute()
		 */
		@Override
		public final void execute() {
			if(!checkBeforeStart()) {
				return;
			}
			
			if(mediaReference!=null && tempImage!=null && !tempImage.isDisposed()) {

				try {
					// online search allowed
					newImage = ThumbnailsCache.getInstance().getThumbnail(display, mediaReference, this, true); 
					
				} finally {
					// Runs in finally, so final progress is reported even if getThumbnail throws;
					// a null result or a placeholder disposed meanwhile is reported as an error
					// end.
					if(newImage==null || tempImage.isDisposed()) {
						// Progress Bar: Fin d'exécution en erreur
						progress(getCurrentPhase(), 100L, 12);
					} else {
						// Progress Bar: Fin d'exécution
						progress(getCurrentPhase(), 100L, 4);
					
					}
				}
				
			}
		}


		public abstract boolean checkBeforeStart();
}
