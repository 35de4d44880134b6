/*
 * Holds a colour as red, green and blue doubles in 0..1. It decodes SWT pixel values of several
 * bit depths, sums other colours through add, and averages them on conversion back to an SWT RGB
 * or a packed int.
 */
package com.galretia.userinterface.util.sphere;

import org.eclipse.swt.graphics.RGB;

// CLASSE QUI GERE LES COULEURS POUR UN BON NOMBRE DE DEPTH
public final class ObjRGB {

	private static final double MAXCOLOR = 255.0;
	private static final double MAXCOLOR6 = 63.0;
	private static final double MAXCOLOR5 = 31.0;
	private static final int MASKBYTE = 0xff;
	private static final int MASKBYTE5 = 0x1f;
	private static final int MASKBYTE6 = 0x3f;
	private static final int SHIFT5 = 5;
	private static final int SHIFT11 = 11;
	private static final int SHIFT8 = 8;
	private static final int SHIFT16 = 16;
	private static final int SHIFT24 = 24;
	private static final int MAXALPHA = 0xff;

	private static final int DEPTH1 = 1;
	private static final int DEPTH2 = 2;
	private static final int DEPTH4 = 4;
	private static final int DEPTH8 = 8;
	private static final int DEPTH16 = 16;
	private static final int DEPTH24 = 24;
	private static final int DEPTH32 = 32;

	private double r, g, b;

	private int numVal = 0;

	public ObjRGB(double r, double g, double b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/**
	 * Palette depths look the pixel up as an index into rgbs, and a null palette leaves the colour
	 * black. Direct depths unpack bit fields instead.
	 */
	public ObjRGB(int pixel, int depth, RGB rgbs[]) {
		switch (depth) {
		case DEPTH1:
		case DEPTH2:
		case DEPTH4:
		case DEPTH8:
			if (rgbs != null) {
				RGB rgb = rgbs[pixel];
				r = rgb.red / MAXCOLOR;
				g = rgb.green / MAXCOLOR;
				b = rgb.blue / MAXCOLOR;
			}
			break;
		case DEPTH16:
			// In 16-bit pixels blue is in the top 5 bits, green in the middle 6 and red in the low
			// 5. For example, 0xFFFF gives 31/31, 63/63 and 31/31, which is 1.0 each.
			b = ((pixel >> SHIFT11) & MASKBYTE5) / MAXCOLOR5;
			g = ((pixel >> SHIFT5) & MASKBYTE6) / MAXCOLOR6;
			r = (pixel & MASKBYTE5) / MAXCOLOR5;
			break;
		case DEPTH24:
			b = ((pixel >> SHIFT16) & MASKBYTE) / MAXCOLOR;
			g = ((pixel >> SHIFT8) & MASKBYTE) / MAXCOLOR;
			r = (pixel & MASKBYTE) / MAXCOLOR;
			break;
		case DEPTH32:
		default:
			// Any depth not listed, as well as 32, is read as blue, green and red bytes in the top
			// three bytes.
			b = ((pixel >> SHIFT24) & MASKBYTE) / MAXCOLOR;
			g = ((pixel >> SHIFT16) & MASKBYTE) / MAXCOLOR;
			r = ((pixel >> SHIFT8) & MASKBYTE) / MAXCOLOR;
		}

	}

	/**
	 * Accumulates a sum. The counter counts only added colours, and it becomes the divisor at
	 * conversion.
	 */
	public void add(ObjRGB rgb) {
		r += rgb.r;
		g += rgb.g;
		b += rgb.b;
		numVal++;
	}

	/**
	 * Divides by the add count once and resets it, so a second call returns the same colour
	 * without dividing again.
	 */
	public RGB toRGB() {
		if (numVal > 0) {
			r /= numVal;
			g /= numVal;
			b /= numVal;
			numVal = 0;
		}
		return new RGB((int) (r * MAXCOLOR), (int) (g * MAXCOLOR),
				(int) (b * MAXCOLOR));
	}

	public int toInt() {
		if (numVal > 0) {
			r /= numVal;
			g /= numVal;
			b /= numVal;
			numVal = 0;
		}
		// Packs blue, green and red into the upper three bytes, with 0xff in the lowest byte.
		return (((int) (b * MAXCOLOR)) << SHIFT24)
				| (((int) (g * MAXCOLOR)) << SHIFT16)
				| (((int) (r * MAXCOLOR)) << SHIFT8) | MAXALPHA;
	}

}
