/*
 * Turns texture coordinates into pixel colours of an SWT image, reading each pixel with the
 * image's depth and palette into an ObjRGB.
 */
package com.galretia.userinterface.util.sphere;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

// TEXTURE QUI "PLAQUE" UNE IMAGE SUR LA SPHERE
public final class ImageTexture implements Texture {
	private ImageData imagePixels;
	private int imageWidth;
	private int imageHeight;

	public ImageTexture(Image image) {
		imagePixels = image.getImageData();

		imageWidth = imagePixels.width;
		imageHeight = imagePixels.height;
	}

	public ObjRGB getTexel(double u, double v) {

		// Only u from 0.25 to 0.75 spans the width. With a width of 100, u=0.25 gives 0 and u=0.75
		// gives 100, which is clamped to 99. The pixel read then mirrors x horizontally.
		int x = (int) (u * imageWidth * 2) - imageWidth / 2;
		int y = (int) (v * imageHeight * 2) - imageHeight / 2;

		if (x < 0)
			x = 0;

		if (x >= imageWidth)
			x = imageWidth - 1;

		if (y < 0)
			y = 0;

		if (y >= imageHeight) {
			y = imageHeight - 1;
		}

		return new ObjRGB(imagePixels
				.getPixel(imageWidth - x - 1, y), imagePixels.depth,
				imagePixels.getRGBs());

	}

}
