package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class group functions for rendering and for images copy.
 */
final public class GCUtils {

	// border arc size and color bounds
	private final static int ARCSIZE = 4;
	private final static int MAXCOL = 255;
	private final static int MIDCOL = 128;

	// supported icon rendering modes (rendering border, shadow, ...)
	public final static int FLAT = 0;
	public final static int BORDER = 1;
	public final static int SHADOW = 2;
	public final static int SKIN = 3;

	private final static String SHADOWFILENAME = "64-shadow.png";
	/**
	 * The icon is drawn into a 56x56 area inset by 4 pixels in the 64x64 shadow image, leaving the
	 * margin for the shadow.
	 */
	private final static Rectangle SHADOWRECT = new Rectangle(4, 4, 56, 56);

	public final static int SIZE32 = 32;
	public final static int SIZE64 = 64;
	public final static int SIZE96 = 96;

	private final static String SHADOWFILENAME96 = "96-shadow.png";
	/**
	 * Same layout for 96 pixels: an 84x84 area inset by 6.
	 */
	private final static Rectangle SHADOWRECT96 = new Rectangle(6, 6, 84, 84);

	private final static int BITPLAN_4 = 4;
	private final static int BITPLAN_8 = 8;
	private final static int BITPLAN_16 = 16;
	private final static int BITPLAN_24 = 24;
	private final static int BITPLAN_32 = 32;

	/**
	 * 16-bit pixels use 5 bits per channel: blue in bits 0-4, green in 5-9 and red in 10-14.
	 */
	private final static int BLUE_MASK_16 = 0x1F; // 0x001F;
	private final static int GREEN_MASK_16 = 0x3E0; // 0x03E0;
	private final static int RED_MASK_16 = 0x7C00; // 0x7C00;

	private final static int BYTEMASK = 0xFF;

	private final static int SHIFT_8 = 8;
	private final static int SHIFT_16 = 16;
	private final static int SHIFT_24 = 24;

	private final static String ELLIPSIS = "...";

	/**
	 * Hidden constructor.
	 *
	 */
	private GCUtils() {}

	/**
	 * Resize given image to another, choices size and appearance. Note that
	 * shadow rendering requires 64-shadow.png or 96-shadow.png in the
	 * icon repository.
	 * 
	 * @param display
	 *            : current display
	 * @param srcPath
	 *            : image to be resized
	 * @param destPath
	 *            : path of resized image
	 * @param size
	 *            : size of resized image
	 * @param renderer
	 *            : rendering
	 * @return true on success
	 */
	public static boolean scaleImage(Display display, String srcPath, String destPath, int size, int renderer) {

		boolean b = scaleImageSWT(display, srcPath, destPath, size, renderer);

		return (b);

	}
	
	/**
	 * Resize given image to another, choices size and appearance. 
	 * 
	 * @param display
	 *            : current display
	 * @param size
	 *            : size of resized image
	 * @param renderer
	 *            : rendering (FLAT, BORDER, SHADOW or SKIN)
	 * @return <b>null</b> in case of error
	 */
	public static Image scaleImage(Display display, Image src, int size, int renderer) {
		return(scaleImageSWT(display, src, size, renderer));
	}

	/**
	 * Resize and apply renderer, shadow or border, to given image.
	 * 
	 * @param disp
	 *            : current display
	 * @param imgIn
	 *            : image to scale
	 * @param siz
	 *            : size
	 * @param mod
	 *            : rendering
	 * @return scaled image, <b>null</b> in case of error
	 */
	private static synchronized Image scaleImageSWT(Display disp, Image imgIn, int siz, int mod) {

		Image hdImgIn = null;
		Image scImgOut = null;

		Color brushColor = null;
		Color penColor = null;

		Image imgBackup;
		GC gc1 = null;
		GC gc2 = null;

		try {

			// non-square images are first centered on a square image
			if (imgIn.getBounds().height != imgIn.getBounds().width) {
				
				// prendre le max des deux
				int sizeImg = Math.max(imgIn.getBounds().width, imgIn.getBounds().height);
				
				// Non-square input is centered on a square of its larger side. For example, a
				// 40x20 image lands at (0,10) on a 40x40 image.
				hdImgIn = new Image(disp, sizeImg, sizeImg);
				
				int xCenter = (sizeImg - imgIn.getBounds().width)  / 2;
				int yCenter = (sizeImg - imgIn.getBounds().height) / 2;
				
				gc1 = new GC(hdImgIn);
				
				brushColor = new Color(disp, 255, 255, 255);
				gc1.setForeground(brushColor);
				gc1.fillRectangle(0, 0, sizeImg, sizeImg);
				
				gc1.drawImage(imgIn, xCenter, yCenter);
				
				gc1.dispose();
				brushColor.dispose();
				
			} else {
				hdImgIn = imgIn;
			}

			if (mod == BORDER) {
				scImgOut = new Image(disp, siz, siz);
				gc1 = new GC(scImgOut);

				// images are rendered on antialiased mode
				gc1.setAntialias(SWT.ON);

				brushColor = new Color(disp, 255, 255, 255);
				gc1.setForeground(brushColor);
				gc1.fillRectangle(0, 0, siz, siz);

				// With b = 1 the offset s2 is 0, so the image fills the whole square. For siz 32
				// the border is drawn at (0,0) with size 31x31.
				int b = 1; // border width
				int s2 = b / 2; // offset of the border

				gc1.drawImage(hdImgIn, 0, 0, hdImgIn.getBounds().width, hdImgIn.getBounds().height, s2, s2, siz - s2 * 2, siz - s2 * 2);

				brushColor.dispose();

				penColor = new Color(disp, 128, 128, 128);
				gc1.setForeground(penColor);
				gc1.setLineWidth(b);
				gc1.drawRoundRectangle(s2, s2, siz - s2 * 2 - b % 2, siz - s2 * 2 - b % 2, ARCSIZE, ARCSIZE);

				penColor.dispose();

			}

			else if (mod == SHADOW && siz == SIZE64) {

				// back image is requested
				imgBackup = UIUtil.getIcon(disp, SHADOWFILENAME);

				// icon is drawn over a copy of the shadow image
				scImgOut = new Image(disp, imgBackup, SWT.IMAGE_COPY);
				gc2 = new GC(scImgOut);

				// images are rendered on antialiased mode
				gc2.setAntialias(SWT.ON);

				// imgFront is placed on the existing shadow image
				gc2.drawImage(hdImgIn, 0, 0, hdImgIn.getBounds().width, hdImgIn.getBounds().height, SHADOWRECT.x, SHADOWRECT.y, SHADOWRECT.width, SHADOWRECT.height);

			}

			else if (mod == SHADOW && siz == SIZE96) {

				// back image is requested
				imgBackup = UIUtil.getIcon(disp, SHADOWFILENAME96);

				// icon is drawn over a copy of the shadow image
				scImgOut = new Image(disp, imgBackup, SWT.IMAGE_COPY);
				gc2 = new GC(scImgOut);

				// images are rendered on antialiased mode
				gc2.setAntialias(SWT.ON);

				// imgFront is placed on the existing shadow image
				gc2.drawImage(hdImgIn, 0, 0, hdImgIn.getBounds().width, hdImgIn.getBounds().height, SHADOWRECT96.x, SHADOWRECT96.y, SHADOWRECT96.width,
						SHADOWRECT96.height);

			}

			// icon rendered by the skin icon filter
			else if (mod == SKIN) {

				Skin skin = UIRepository.getInstance().getSkin();
				// Without a skin, the icon filter built from a null argument is used.
				if (skin != null)
					scImgOut = skin.getIconFilter().doIcon(disp, hdImgIn, siz);
				else
					scImgOut = IconFilterFactory.newInstance(null).doIcon(disp, hdImgIn, siz);
			}

			// conventional flat icon by default
			else {

				scImgOut = new Image(disp, siz, siz);
				gc2 = new GC(scImgOut);

				// images are rendered on antialiased mode
				gc2.setAntialias(SWT.ON);
				gc2.drawImage(hdImgIn, 0, 0, hdImgIn.getBounds().width, hdImgIn.getBounds().height, 0, 0, siz, siz);

			}

		} catch (SWTException e) {
			// icon not available
			scImgOut = null;
		} catch (SWTError err) {
			System.err.println(err.getMessage());
			scImgOut = null;
		} catch (Exception e) {
			MessageStack.getInstance().addException(e);
			scImgOut = null;
		} finally {

			if (penColor != null && penColor.isDisposed() == false)
				penColor.dispose();
			if (brushColor != null && brushColor.isDisposed() == false)
				brushColor.dispose();
			if (gc1 != null && gc1.isDisposed() == false)
				gc1.dispose();
			if (gc2 != null && gc2.isDisposed() == false)
				gc2.dispose();
			// The squared copy is a temporary and is disposed here. The caller's image is never
			// disposed.
			if (hdImgIn != null && hdImgIn.isDisposed() == false && hdImgIn != imgIn)
				hdImgIn.dispose();
		}

		return(scImgOut);
	}

	/**
	 * Resize given image to another, choices size and appearance. Note that
	 * shadow rendering requires 64-shadow.png or 96-shadow.png in the
	 * icon repository.
	 * 
	 * @param disp
	 *            : current display
	 * @param srcPath
	 *            : image to be resized
	 * @param destPath
	 *            : path of resized image
	 * @param siz
	 *            : size of resized image
	 * @param mod
	 *            : rendering
	 * @return true on success
	 */
	private static boolean scaleImageSWT(Display disp, String srcPath, String destPath, int siz, int mod) {

		boolean b = false;
		Image luImg = null;
		Image saImg = null;

		try {

			luImg = new Image(disp, srcPath);

			if (luImg == null) {
				b = false;
			} else {

				// If scaling fails, saImg is null. The resulting exception is sent to the message
				// stack and false is returned.
				saImg = scaleImageSWT(disp, luImg, siz, mod);

				// On Mac the file is written as JPEG through SWT, whatever destPath's extension.
				// Elsewhere it is written as PNG with alpha through ImageIO.
				if (SystemProperties.isMac()) {

					ImageData id = saImg.getImageData();
					ImageData[] idarray = new ImageData[1];

					idarray[0] = id;
					ImageLoader ld = new ImageLoader();
					ld.data = idarray;
					ld.save(destPath, SWT.IMAGE_JPEG);

				}
				else {

					BufferedImage bi = convert(saImg);

					File saImgFile = new File(destPath);
					ImageIO.write(bi, "png", saImgFile);

				}
				
				b = true;
			}
		} catch (SWTException e) {
			// icon not available
		} catch (Exception e) {
			MessageStack.getInstance().addException(e);
			b = false;

		} finally {
			// Both images are temporaries. The written file is the only output.
			if (luImg != null && luImg.isDisposed() == false)
				luImg.dispose();
			if (saImg != null && saImg.isDisposed() == false)
				saImg.dispose();

		}

		return(b);

	}

	/**
	 * Converts <code>Image</code> to <code>BufferedImage</code>
	 * 
	 * @param image
	 *            <code>Image</code> to be converter
	 * @return new <code>BufferedImage</code> with transparent layer
	 */
	public static BufferedImage convert(Image image) {

		// Alpha comes from alphaData when present. Otherwise it comes from the transparency mask
		// as 0 or 255.
		BufferedImage bufferedImage;

		ImageData imageData = image.getImageData();

		int width = imageData.width;
		int height = imageData.height;

		int pixel = 0;
		ImageData mask = null;
		int alpha;
		int[] alphaPixel = new int[1];

		if (imageData.alphaData == null) {
			mask = imageData.getTransparencyMask();
		}

		bufferedImage = new BufferedImage(imageData.width, imageData.height, BufferedImage.TYPE_INT_ARGB);

		WritableRaster alphaRaster = bufferedImage.getAlphaRaster();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				pixel = imageData.getPixel(x, y);

				bufferedImage.setRGB(x, y, translateColor(imageData, pixel));

				if (alphaRaster != null) {

					if (imageData.alphaData != null) {
						alpha = imageData.getAlpha(x, y);
						alphaPixel[0] = alpha;
						alphaRaster.setPixel(x, y, alphaPixel);

					} else if (mask != null) {
						int maskPixel = mask.getPixel(x, y);
						if (maskPixel == 0) {
							alphaPixel[0] = 0;
						} else {
							alphaPixel[0] = 255;
						}
						alphaRaster.setPixel(x, y, alphaPixel);
					}
				}
			}
		}
		return bufferedImage;
	}

	/**
	 * Translates a pixel value to an AWT RGB color value
	 * 
	 * @param image
	 *            image data with alpha data structure
	 * @param rgb
	 *            value to transform
	 * @return new int color
	 */
	private static int translateColor(ImageData image, int rgb) {

		int returned = rgb;
		int depth = image.depth;

		RGB[] palette = image.getRGBs();

		switch (depth) {

			case 1:
			case BITPLAN_4:
			case BITPLAN_8:

				if (palette != null) {
					// For depths 1, 4 and 8, the pixel value is an index into the palette.
					returned = new java.awt.Color(palette[rgb].red, palette[rgb].green, palette[rgb].blue).getRGB();
				} else {
					returned = 0;
				}
				break;

			case BITPLAN_16:

				returned = applyRGBMask(rgb, RED_MASK_16, GREEN_MASK_16, BLUE_MASK_16);
				break;

			case BITPLAN_24:

				// The lowest byte is passed as red and bits 16-23 as blue, so 0x0000FF becomes
				// opaque red.
				int B = rgb & BYTEMASK;
				int G = (rgb >> SHIFT_8) & BYTEMASK;
				int R = (rgb >> SHIFT_16) & BYTEMASK;
				returned = new java.awt.Color(B, G, R).getRGB();
				break;

			case BITPLAN_32:

				// On Mac: red is bits 16-23, green 8-15 and blue 0-7. Elsewhere: red is bits 8-15,
				// green 16-23, blue 24-31, and the low byte is ignored. The result is always
				// opaque; convert sets alpha separately.
				if (SystemProperties.isMac()) {

					R = (rgb >> SHIFT_16) & BYTEMASK;
					G = (rgb >> SHIFT_8) & BYTEMASK;
					B = rgb & BYTEMASK;

					returned = new java.awt.Color(R, G, B).getRGB();

				} else {

					G = (rgb >> SHIFT_8) & BYTEMASK;
					R = (rgb >> SHIFT_16) & BYTEMASK;
					int A = (rgb >> SHIFT_24) & BYTEMASK;

					returned = new java.awt.Color(G, R, A).getRGB();

				}
				break;

			default:
				// other depths are returned unchanged
				break;
		}
		return returned;
	}

	/**
	 * Used to apply RGB mask to int composite color.
	 * 
	 * @param rgb
	 * @param red
	 * @param green
	 * @param blue
	 * @return RGB value
	 */
	private static int applyRGBMask(int rgb, int red, int green, int blue) {

		// Each channel is scaled to 0-255 from its bit width. A 5-bit value of 31 gives 255, and
		// 16 gives 16*255/31 = 131.
		int R = (rgb & red) >>> getShiftCount(red);

		R = (R * MAXCOL) / ((int) Math.pow(2.0, countBits(red)) - 1);

		int G = (rgb & green) >>> getShiftCount(green);

		G = (G * MAXCOL) / ((int) Math.pow(2.0, countBits(green)) - 1);

		int B = (rgb & blue) >>> getShiftCount(blue);

		B = (B * MAXCOL) / ((int) Math.pow(2.0, countBits(blue)) - 1);

		java.awt.Color argb = new java.awt.Color(R, G, B);
		return argb.getRGB();

	}

	/**
	 * Returns the number of places to be shifted for the mask
	 * 
	 * @param mask
	 * @return number of trailing zero bits
	 */
	private static int getShiftCount(int mask) {

		// For 0x3E0 this returns 5. A zero mask returns 0 instead of looping.
		int shiftCount = 0;

		// count trailing zero's
		while (mask != 0 && (mask & 1) == 0) {
			mask = mask >>> 1;
			shiftCount++;
		}
		return shiftCount;
	}

	/**
	 * Return number of bits counted
	 * 
	 * @param mask
	 * @return number of set bits
	 */
	private static int countBits(int mask) {

		int maskBits = 0;

		// All 32 bits are examined with an unsigned shift, so 0x3E0 counts 5.
		for (int i = 0; i < BITPLAN_32; i++) {
			if ((mask & 1) != 0) {
				maskBits++;
			}
			mask = mask >>> 1;
		}
		return maskBits;
	}

	/**
	 * Blits source image over existing destination image at given offset
	 * location and returns resulting image. Destination image stays unaltered.
	 * 
	 * @param dst
	 *            : destination image
	 * @param src
	 *            : image to be blitted
	 * @param xo
	 *            : x offset
	 * @param yo
	 *            : y offset
	 * @return resulting image
	 */
	public static Image blitImage(Image dst, Image src, int xo, int yo) {

		// Copies source pixels and alphas row by row into a copy of dst's data, replacing rather
		// than blending. Whole rows are copied, so src must fit inside dst at (xo, yo). The caller
		// owns the new image as well as both inputs.
		ImageData dstID = dst.getImageData();
		ImageData srcID = src.getImageData();

		int wsrc = src.getBounds().width;
		byte[] alphas = new byte[wsrc];
		int[] pixels = new int[wsrc];

		for (int h = 0; h < src.getBounds().height; h++) {

			srcID.getAlphas(0, h, wsrc, alphas, 0);
			dstID.setAlphas(xo, yo + h, wsrc, alphas, 0);
			srcID.getPixels(0, h, wsrc, pixels, 0);
			dstID.setPixels(xo, yo + h, wsrc, pixels, 0);
		}

		return (new Image(dst.getDevice(), dstID));
	}

	/**
	 * Saves shell (after rendering it) to file.
	 * 
	 * @param shell
	 *            : shell to be saved
	 * @param filename
	 *            : name of file where shell is saved
	 * @param x
	 *            : x position to start saving
	 * @param y
	 *            : y position to start saving
	 * @param w
	 *            : width to save
	 * @param h
	 *            : height to save
	 */
	public static void snapShellSize(Shell shell, String filename, int x, int y, int w, int h) {

		GC gcScreen = new GC(shell);
		Image imgScreen = new Image(shell.getDisplay(), w, h);
		// Copies a w x h area of the shell starting at (x, y). Write errors are only printed.
		gcScreen.copyArea(imgScreen, x, y);
		gcScreen.dispose();

		BufferedImage shellImg = GCUtils.convert(imgScreen);

		File f = new File(filename);

		try {

			javax.imageio.ImageIO.write(shellImg, "png", f);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves shell (after rendering it) to file.
	 * 
	 * @param shell
	 *            : shell to be saved
	 * @param filename
	 *            : name of file where shell is saved
	 * @param x
	 *            : x position to start saving
	 * @param y
	 *            : y position to start saving
	 */
	public static void snapShell(Shell shell, String filename, int x, int y) {

		// One pixel is added to each dimension, so an 800x600 shell is captured as 801x601.
		snapShellSize(shell, filename, x, y, shell.getSize().x + 1, shell.getSize().y + 1);

	}

	public static Image styleThumbnail(Display disp, Image localImg, int size, boolean disposePrevious) {

		if (localImg == null)
			return(null);

		Image oldImage;
		oldImage = localImg;

		// If scaling fails, this is null. With disposePrevious set, the source is then disposed
		// and null is returned.
		localImg = GCUtils.scaleImage(disp, localImg, size, GCUtils.SKIN);

		// dispose the previous image if it was replaced
		if (disposePrevious && oldImage != null && oldImage != localImg) {
			oldImage.dispose();
		}

		return(localImg);

	}

	/**
	 * Returns text unchanged when it fits, or when even the ellipsis alone does not fit. Otherwise
	 * it binary-searches the longest prefix whose width plus the ellipsis stays within
	 * widthWanted. Null text gives null.
	 */
	public static String shortenText(GC gc, String text, int widthWanted) {

		String shorted;

		if (text == null)
			return(null);

		int pos1 = 0;
		int pos2 = text.length();
		int pos = (pos2 - pos1) / 2; // binary search of the cut position

		int textWidth = gc.textExtent(text).x;

		int pixctrl;

		// string is not too long
		if (textWidth <= widthWanted) {

			shorted = text;

			// string is too long
		} else {

			int ellipxWidth = gc.textExtent(ELLIPSIS).x;

			// can only render ellipsis
			if (widthWanted <= ellipxWidth) {

				shorted = text;

				// can render some text
			} else {

				// Stops when pos reaches either bound. An exact fit sets both bounds to pos.
				while (pos1 < pos && pos < pos2) {

					pixctrl = gc.textExtent(text.substring(0, pos)).x;
					if (pixctrl + ellipxWidth > widthWanted) {
						pos2 = pos;
						pos = (pos2 + pos1) / 2;
					} else if (pixctrl + ellipxWidth < widthWanted) {
						pos1 = pos;
						pos = (pos2 + pos1) / 2;
					} else {
						pos1 = pos;
						pos2 = pos;
					}

				}
				// If no prefix fits, the full text is returned.
				if (pos == 0) {
					shorted = text;

				} else {
					shorted = text.substring(0, pos) + ELLIPSIS;
				}

			}

		}
		return(shorted);
	}

}
