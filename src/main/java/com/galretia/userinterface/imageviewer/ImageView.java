/*
 * Loads the file at the dialog's current path into an off-screen image and paints it centred in a
 * canvas at its own aspect ratio, with black bars filling the rest. refresh pulls the path from
 * the dialog, reloads and asks for a redraw; the paint listener then runs paintCanvas, which
 * scales using the cached width, height and ratioImage. loadImage and rotate update those three
 * fields each time they replace image. createUI must run before refresh, since loading and
 * painting both go through the canvas.
 */
package com.galretia.userinterface.imageviewer;

import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * ImageView
 * This class contains the drawing logic and the actual image-processing functions
 * (rotating).
 */
public final class ImageView
{
	/**
	 * Owner that supplies the image path and is marked hidden when the canvas is disposed.
	 */
	private ImageViewDialog imageViewDialog = null;

	private Canvas canvas = null;
	private Image image = null;
	/**
	 * Size and width/height ratio of the held image; paintCanvas uses them as the source rectangle
	 * and for letterboxing, so they must match image.
	 */
	private int width, height;
	private float ratioImage;

	public ImageView(ImageViewDialog dialog)
	{
		this.imageViewDialog = dialog;
		this.image = null;
	}

	public void createUI(final Composite parent)
	{
		// NO_BACKGROUND keeps the platform from clearing the canvas, so paintCanvas fills the area
		// itself with the image and black bars.
		canvas = new Canvas(parent, SWT.NO_BACKGROUND);
		Skinner.getInstance().skinThis(".image", canvas);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		canvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				paintCanvas();
			}
		});

		// Marking the dialog hidden makes its next show call open a new shell instead of
		// refreshing this one; the image's native resources are freed here.
		canvas.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent arg0)
			{
				imageViewDialog.setHide(true);
				if (image != null && !image.isDisposed())
					image.dispose();
				image = null;
			}
		});

		// Loads the first image now that the canvas, whose display loadImage needs, exists.
		refresh();
	}

	/**
	 * Replaces the held image with the file at path; a null path or a file SWT cannot decode
	 * leaves no usable image, so paintCanvas draws nothing.
	 */
	private void loadImage(String path)
	{
		if (image != null && !image.isDisposed())
		{
			image.dispose();
			image = null;
			width = -1;
			height = -1;
		}
		
		if (path != null)
		{
			Image appImage = null;

			try
			{
				// SWT throws SWTException for files it cannot read or decode; that case is treated
				// like a null path.
				appImage = new Image(canvas.getDisplay(), path);
			}
			catch (SWTException ex)
			{
				appImage = null;
			}

			if (appImage != null)
			{
				width = appImage.getBounds().width;
				height = appImage.getBounds().height;
				ratioImage = (float) width / (float) height;
				int displayWidth = canvas.getDisplay().getBounds().width;
				int displayHeight = canvas.getDisplay().getBounds().height;

				// Images with more than twice the screen's pixel count are shrunk once to fit the
				// screen: on 1920x1080 the limit is 4,147,200 pixels, so a 4000x3000 photo
				// (12,000,000) is shrunk.
				if (width * height > 2 * displayWidth * displayHeight)
				{
					image = resizeImageToFitScreen(appImage);
					width = image.getBounds().width;
					height = image.getBounds().height;
					ratioImage = (float) width / (float) height;
				}
				else
				{
					// Smaller images are copied onto a black-filled image of the same size, so any
					// transparent areas come out black.
					image = new Image(canvas.getDisplay(), width, height);
					GC gc = new GC(image);
					gc.setAntialias(SWT.ON);
					gc.setInterpolation(SWT.HIGH);

					gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
					gc.fillRectangle(0, 0, width, height);

					gc.drawImage(appImage, 0, 0);
					gc.dispose();
				}

				// The decoded original is freed in both branches; only the copy is kept.
				appImage.dispose();
			}
		}
	}

	/**
	 * Returns a new image of the largest size that fits the screen at the original ratio; appImage
	 * stays owned by the caller. Example: 6000x3000 (ratio 2.0) on 1920x1080 (about 1.78) takes
	 * the second branch and gives 1920x960.
	 */
	private Image resizeImageToFitScreen(Image appImage)
	{
		int width = appImage.getBounds().width;
		int height = appImage.getBounds().height;
		float ratio = (float) width / (float) height;

		int widthScreen = canvas.getDisplay().getBounds().width;
		int heightScreen = canvas.getDisplay().getBounds().height;
		float ratioScreen = (float) widthScreen / (float) heightScreen;

		int drawWidth = widthScreen;
		int drawHeight = heightScreen;

		// Screen relatively wider than the image keeps full height and narrows the width; equal
		// ratios keep the whole screen size.
		if (ratioScreen > ratio)
			drawWidth = (int) (drawHeight * ratio);
		if (ratioScreen < ratio)
			drawHeight = (int) (drawWidth / ratio);

		Image finalImage = new Image(canvas.getDisplay(), drawWidth, drawHeight);

		GC gc = new GC(finalImage);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.fillRectangle(0, 0, drawWidth, drawHeight);
		gc.drawImage(appImage, 0, 0, width, height, 0, 0, drawWidth, drawHeight);
		gc.dispose();

		return finalImage;
	}

	/**
	 * Scales the whole image into the largest centred rectangle of the canvas that keeps
	 * ratioImage. Example: a 400x300 canvas (1.33) with a 2.0 image takes the second branch:
	 * drawHeight 200, top 50, and black bars above and below.
	 */
	private void paintCanvas()
	{
		if (image == null || image.isDisposed())
			return;

		int drawWidth = 0;
		int drawHeight = 0;
		int left = 0;
		int top = 0;
		int canvasWidth = canvas.getSize().x;
		int canvasHeight = canvas.getSize().y;
		// A zero-height canvas gives an infinite ratio, or NaN if both sides are zero, which falls
		// to the last branch.
		float ratioCanvas = (float) canvasWidth / (float) canvasHeight;

		GC gc = new GC(canvas);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.LOW);
		gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));

		if (ratioCanvas > ratioImage)
		{
			drawWidth = (int) (canvasHeight * ratioImage);
			drawHeight = canvasHeight;
			left = (canvas.getSize().x - drawWidth) / 2;
			gc.fillRectangle(0, 0, left, canvasHeight);
			// The far bar is one pixel wider to cover the pixel lost when an odd leftover width is
			// halved by integer division.
			gc.fillRectangle(left + drawWidth, 0, left + 1, canvasHeight);
		}
		else if (ratioCanvas < ratioImage)
		{
			drawHeight = (int) (canvasWidth / ratioImage);
			drawWidth = canvasWidth;
			top = (canvas.getSize().y - drawHeight) / 2;
			gc.fillRectangle(0, 0, drawWidth, top);
			gc.fillRectangle(0, top + drawHeight, drawWidth, top + 1);
		}
		else
		{
			drawWidth = canvasWidth;
			drawHeight = canvasHeight;
		}

		// The source rectangle is the full cached size, so width and height must equal image's
		// bounds.
		gc.drawImage(image, 0, 0, width, height, left, top, drawWidth, drawHeight);

		// This GC is created for each paint, not taken from the paint event, so it is freed here.
		gc.dispose();
	}
	
	public Canvas getCanvas()
	{
		return canvas;
	}
	
	/**
	 * Needs createUI to have run, since both loading and redrawing use the canvas.
	 */
	public void refresh()
	{
		loadImage(imageViewDialog.getImagePath());
		canvas.redraw();
	}
	
	public void rotateLeft()
	{
		// A quarter turn counter-clockwise is the 270-degree case of rotate.
		rotate(ROTATE_270);
	}
	
	public void rotateRight()
	{
		rotate(ROTATE_90);
	}
	
	/**
	 * Swaps in a rotated copy, frees the old image, refreshes the cached size and ratio, and
	 * repaints at once through paintCanvas rather than waiting for a redraw. If SWT fails, image
	 * becomes null and nothing is painted until the next load.
	 */
	private void rotate(int angle)
	{
		Image tempImage = null;
		
		try
		{
			tempImage = image;
			image = new Image(canvas.getDisplay(), rotate(tempImage.getImageData(), angle));
			tempImage.dispose();
		}
		catch (SWTException ex)
		{
			image = null;
		}

		if (image != null)
		{
			width = image.getBounds().width;
			height = image.getBounds().height;
			ratioImage = (float) width / (float) height;
		}
		
		this.paintCanvas();
	}

	/**
	 * Angles in degrees, clockwise.
	 */
	private static final int ROTATE_90 = 90;
	private static final int ROTATE_180 = 180;
	private static final int ROTATE_270 = 270;
	private static final int ROTATE_360 = 360;

	/**
	 * Rotates raw pixels by copying each pixel's bytes to its new position. Example: for a 3x2
	 * image turned 90 degrees, source pixel (0,0) moves to (1,0) and the result is 2 wide and 3
	 * high.
	 */
	private static ImageData rotate(ImageData src, int direction)
	{
		// Only 90, 180 and 270 have cases below; 0 and multiples of 360 return src itself, not a
		// copy.
		direction = direction % ROTATE_360;
		if (direction == 0)
			return src;

		// Integer division drops row padding: 32-byte lines for a 10-pixel row give 3 bytes per
		// pixel.
		int bytesPerPixel = src.bytesPerLine / src.width;
		// the destination line length is fixed by the rotation before any pixel is copied
		int destBytesPerLine = src.height * bytesPerPixel;
		if (direction == ROTATE_180)
			destBytesPerLine = src.width * bytesPerPixel;

		// Sized like the source buffer; the unpadded rotated rows take height x width x
		// bytesPerPixel bytes, which fits within it.
		byte[] newData = new byte[src.data.length];
		int newWidth = 0, newHeight = 0;
		int srcX, srcY;
		int dstX, dstY, dstOffset, srcOffset;
		for (srcX = 0; srcX < src.width; srcX++)
		{
			for (srcY = 0; srcY < src.height; srcY++)
			{
				dstX = 0;
				dstY = 0;
				// newWidth and newHeight are set on every pass; 90 and 270 swap the sides.
				switch (direction)
				{
					case ROTATE_90:
						dstX = src.height - srcY - 1;
						dstY = srcX;
						newWidth = src.height;
						newHeight = src.width;
						break;

					case ROTATE_180:
						dstX = src.width - srcX - 1;
						dstY = src.height - srcY - 1;
						newWidth = src.width;
						newHeight = src.height;
						break;

					case ROTATE_270:
						dstX = srcY;
						dstY = src.width - srcX - 1;
						newWidth = src.height;
						newHeight = src.width;
						break;
					default:
						break;
				}

				// Byte offset is row times line length plus column times pixel size: with 6-byte
				// destination rows and 3-byte pixels, (1,2) starts at byte 15.
				dstOffset = (dstY * destBytesPerLine) + (dstX * bytesPerPixel);
				srcOffset = (srcY * src.bytesPerLine) + (srcX * bytesPerPixel);
				System.arraycopy(src.data, srcOffset, newData, dstOffset, bytesPerPixel);
			}
		}

		return new ImageData(newWidth, newHeight, src.depth, src.palette, destBytesPerLine, newData);
	}
}
