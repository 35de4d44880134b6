/*
 * Plays every frame of an image file inside an SWT label: the first frame becomes the label's
 * image, and a background thread keeps posting the next frame to the UI thread, which draws it
 * onto that image through one shared GC until the label is disposed.
 */
package com.galretia.userinterface.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Label;

/**
 * This class allows the animation of an hidden image behind a label
 * 
 *
 */
public final class AnimatedImage {private final static int TIMESCALE = 10;

public void animateImage(Label label, String path){
final Label lab = label;
final ImageLoader loader = new ImageLoader();
loader.load(path);

Image imageTemporaire = new Image (label.getDisplay(), loader.data[0]); 
final GC gc = new GC (imageTemporaire);
label.setImage (imageTemporaire);

new Thread() {
	@Override
	public void run() {
		int imageActuelle = 0;
		while (!lab.isDisposed()){
			// The counter changes on each pass, so the runnable captures a final copy.
			final int imageActuelleFinale =imageActuelle;
			lab.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (lab.isDisposed()) {
						return;
					}
					ImageData nextFrameData = loader.data[imageActuelleFinale];
					Image frameImage = new Image(lab.getDisplay(), nextFrameData);
					gc.drawImage(frameImage, nextFrameData.x, nextFrameData.y);
					frameImage.dispose();
					lab.redraw();
				}
			});
			// SWT gives delayTime in hundredths of a second, so TIMESCALE 10 turns it into
			// milliseconds; for example, a delay of 5 sleeps for 50 ms.
			int delay = loader.data[imageActuelle].delayTime;
			if (imageActuelle==loader.data.length-1){
				imageActuelle=0;
			}else{
				imageActuelle++;
			}
				
			try {
				Thread.sleep(delay * TIMESCALE);
			} catch (InterruptedException e) {
				//JAMAIS !
			}
		}
	}
}.start();
}
}
