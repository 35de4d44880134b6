/*
 * Holds gradient color stops keyed by percent position, loaded from the stop children of a DOM
 * element, and paints them either into a CTabFolderBG as color and percent arrays or straight into
 * a GC's clipping area as successive two-color bands. The TreeMap keeps stops sorted by position,
 * so both drawing paths walk them in ascending order. Orientation 0 draws vertical gradients and 1
 * horizontal ones.
 */
package com.galretia.userinterface.util;

import com.galretia.utils.XMLHelper;

import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.swt.custom.CTabFolderBG;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to build a gradient with min 2 colors and a direction
 */
public final class Gradient {

	private final static String ORIENTATTRIBUTE = "orientation";
	private final static String STOPTAGNAME = "stop";
	private final static String COLORATTRIBUTE = "color";
	private final static String POSITIONATTRIBUTE = "position";

	private final static int ORIENT_VERTICAL = 0;
	private final static int ORIENT_HORIZONTAL = 1;
	private final static int PERCENT = 100;

	// list of stop colors (order must be maintained)
	private TreeMap<Integer, String> stops = new TreeMap<Integer, String>();

	/**
	 * Set from the orientation attribute in loadGradient or through setOrientation, and defaults
	 * to vertical.
	 */
	private int orientation;

	public Gradient() {
		orientation = ORIENT_VERTICAL;
	}

	/**
	 * Load a gradient from a DOM element.
	 * 
	 * @param gradientElement
	 *            : DOM element from settings or skin.
	 */
	public void loadGradient(Element gradientElement) {

		if (gradientElement.getAttribute(ORIENTATTRIBUTE) != null && gradientElement.getAttribute(ORIENTATTRIBUTE).equals("") == false) {

			// Only the first character is parsed, so "1abc" yields 1, while a value like "h" fails
			// to parse and the current orientation is kept.
			String oriString = String.valueOf(gradientElement.getAttribute(ORIENTATTRIBUTE).charAt(0));

			try {
				orientation = Integer.parseInt(oriString);
			} catch (NumberFormatException err) {
				// keep current orientation
			}
		}

		NodeList list = gradientElement.getElementsByTagName(STOPTAGNAME);

		for (int i = 0; i < list.getLength(); i++) {
			Element elem = (Element) list.item(i);
			String color;
			color = elem.getAttribute(COLORATTRIBUTE);
			if (color == null || color.equals(""))
				color = "white";

			Integer pos = XMLHelper.getIntegerAttribute(elem, POSITIONATTRIBUTE);
			// A stop at a position that is already used replaces the earlier color.
			stops.put(pos, color);
		}
	}

	public Iterator<Integer> getGradientKeys() {
		return(stops.keySet().iterator());
	}

	public int getGradientSize() {
		return(stops.size());
	}

	public Color getGradientColor(Device disp, Integer key) {
		return(UIUtil.getHTMLColor(disp, stops.get(key)));
	}

	/**
	 * Use this when CTabFolderBG is present
	 * 
	 * @param ctabfolder
	 *            : folder background to paint
	 * @param selection
	 *            : true to set the selection background
	 */
	public void drawTo(CTabFolderBG ctabfolder, boolean selection) {

		Color[] colors;
		int[] percents;

		// A folder gradient needs at least two colors; with fewer, the folder background is left
		// untouched.
		if (getGradientSize() < 2) {
			return;
		}

		colors = new Color[getGradientSize()];
		// Percents has one fewer entry than colors because the first stop's position is not passed
		// on. Stops {0:red, 50:white, 100:blue} give colors [red, white, blue] and percents [50,
		// 100].
		percents = new int[getGradientSize() - 1];

		Iterator<Integer> iter = getGradientKeys();
		int i = 1;

		Integer key = iter.next();
		colors[0] = getGradientColor(ctabfolder.getDisplay(), key);

		while (iter.hasNext()) {

			key = iter.next();
			colors[i] = getGradientColor(ctabfolder.getDisplay(), key);
			percents[i - 1] = key;
			i++;
		}

		if (selection) {
			ctabfolder.setSelectionBackground(colors, percents, (orientation == ORIENT_VERTICAL));
		} else {
			ctabfolder.setBackground(colors, percents, (orientation == ORIENT_VERTICAL));
		}

	}

	/**
	 * Use this when CTabFolderBG is not available.
	 * Colors are disposed after use, except system colors which are owned by SWT.
	 * 
	 * @param gc
	 */
	public void drawTo(GC gc) {

		// An empty map would make the first iter.next() throw, so the method returns early.
		if (getGradientSize() == 0) {
			return;
		}

		Iterator<Integer> iter = getGradientKeys();
		Integer key = iter.next();

		Color colstart = getGradientColor(gc.getDevice(), key);
		// system colors must not be disposed
		boolean severalGC = !UIUtil.isSystemColor(stops.get(key));

		Color colend = null;

		// Band widths are derived from the gap between consecutive stop positions, starting at the
		// first stop.
		int prevPos = key;
		int pos = 100;

		int clipleft = gc.getClipping().x;
		int clipright = clipleft;
		int clibtop = gc.getClipping().y;
		int clibbottom = clibtop;

		int clipheight = gc.getClipping().height;
		int clipwidth = gc.getClipping().width;

		// The clip right and bottom values are inclusive pixel coordinates.
		clipright += clipwidth - 1;
		clibbottom += clipheight - 1;

		while (iter.hasNext()) {

			key = iter.next();

			colend = getGradientColor(gc.getDevice(), key);

			pos = key;

			if (orientation == ORIENT_HORIZONTAL) {

				// A stop at 100 snaps the band to the clipping edge, so rounding cannot leave a
				// gap at the end.
				if (pos == PERCENT) {
					clipright = gc.getClipping().x + clipwidth - 1;
				} else {
					// The integer division is done before Math.round. With clipwidth 200, prevPos
					// 0 and pos 50, the band is 100 pixels wide and clipright = clipleft + 99.
					clipright = clipleft + Math.round(clipwidth * (pos - prevPos) / PERCENT) - 1;
				}

			} else {

				if (pos == PERCENT) {
					clibbottom = gc.getClipping().y + clipheight - 1;
				} else {
					clibbottom = clibtop + Math.round(clipheight * (pos - prevPos) / PERCENT) - 1;
				}

			}

			gc.setForeground(colstart);
			gc.setBackground(colend);
			gc.fillGradientRectangle(clipleft, clibtop, clipright - clipleft + 1, clibbottom - clibtop + 1, (orientation == ORIENT_VERTICAL));

			// new start
			if (orientation == ORIENT_HORIZONTAL) {
				// The next band starts on the last pixel of the previous one, so adjacent bands
				// share one pixel.
				clipleft = clipright;
			} else {
				clibtop = clibbottom;
			}

			prevPos = pos;

			// remove previous color
			if (colstart != null && severalGC && colstart.isDisposed() == false) {
				// colstart is disposed only when its stop is not a system color, since SWT owns
				// system colors.
				colstart.dispose();
			}

			colstart = colend;
			severalGC = !UIUtil.isSystemColor(stops.get(key));

		}

		// The last band's end color has not been disposed inside the loop, so it is released here.
		if (colend != null && severalGC && colend.isDisposed() == false) {
			colend.dispose();
		}

	}

	public int getOrientation() {
		return(orientation);
	}

	public void setOrientation(int n) {
		orientation = n;
	}

	public void setStops(TreeMap<Integer, String> stops) {
		this.stops = stops;
	}

}
