package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.MessageStack;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * Applies the styles of the current skin ({@link UIRepository#getSkinStyles()}, keyed
 * "&lt;style id&gt;.&lt;attribute&gt;", and {@link UIRepository#getGradients()}) to the controls.
 * <p>
 * A style id given to {@link #skinThis(String, Control)} is stored on the control, so that its
 * children can refer to it:
 * <ul>
 * <li>a null id inherits the id of the parent (the nearest skinned ancestor);</li>
 * <li>an id starting with "." is relative to the parent's id (".label" under "device" is
 * "device.label");</li>
 * <li>any other id is absolute (a trailing "." is ignored).</li>
 * </ul>
 * A control skinned with an id gets all the attributes of its style. A control skinned with a null
 * id only inherits the font and, when it shows its parent's background (labels, composites...), the
 * foreground colour; the background itself comes through the background mode of the skinned
 * composites. The font, and the foreground colour of such controls, are inherited from the
 * ancestors' styles when the control's own style does not set them.
 */
public final class Skinner {

	/** Key of the control data holding the resolved style id */
	private static final String SKINIDKEY = "SKINNERID";

	/** Key of the control data holding the listener that keeps its gradient image up to date */
	private static final String GRADIENTKEY = "SKINNERGRADIENT";

	/** Key of the control data holding the gradient image created by the skinner */
	private static final String GRADIENTIMAGEKEY = "SKINNERGRADIENTIMAGE";

	/** Style attributes, as read by UIRepositoryLoader */
	private static final String BGCOLOR = "bgcolor";
	private static final String BGCOLORSELECT = "bgcolorselect";
	private static final String BGCOLORSELECTINACTIVE = "bgcolorselectinactive";
	private static final String BGMODE = "bgmode";
	private static final String BGIMAGE = "bgimage";
	private static final String FGCOLOR = "fgcolor";
	private static final String FONT = "font";
	private static final String BORDER = "border";
	private static final String VISIBLE = "visible";
	private static final String GRADIENTID = "gradientid";
	private static final String MARGINTOP = "margin-top";
	private static final String MARGINBOTTOM = "margin-bottom";
	private static final String MARGINLEFT = "margin-left";
	private static final String MARGINRIGHT = "margin-right";
	private static final String TEXTALIGN = "text-align";

	/** Singleton instance */
	private static Skinner skinnerInstance = null;

	/** Colours already built, by their skin expression */
	private Hashtable<String, Color> colors = new Hashtable<String, Color>();

	/** Fonts already built, by their skin expression */
	private Hashtable<String, Font> fonts = new Hashtable<String, Font>();

	/** Style ids the program asked for (for debugList) */
	private TreeSet<String> usedIds = new TreeSet<String>();

	private Skinner() {
	}

	/**
	 * Singleton constructor
	 * 
	 * @return {@link Skinner}
	 */
	public static Skinner getInstance() {
		if (skinnerInstance == null) {
			skinnerInstance = new Skinner();
		}
		return skinnerInstance;
	}

	/**
	 * Applies a style of the current skin to a control.
	 * 
	 * @param styleId
	 *            the style id: null to inherit from the parent, ".xxx" relative to the
	 *            parent's id, otherwise absolute
	 * @param control
	 *            the control to skin
	 */
	public void skinThis(String styleId, Control control) {
		String id = resolveId(styleId, control.getParent());
		if (id == null)
			return;

		control.setData(SKINIDKEY, id);

		boolean explicit = styleId != null;
		if (explicit)
			usedIds.add(id);

		Device device = control.getDisplay();

		// font: own one, or the nearest ancestor's one
		Font font = explicit ? getFont(device, getAttribute(id, FONT)) : null;
		if (font == null)
			font = getFont(device, findInherited(control.getParent(), FONT));
		if (font != null)
			control.setFont(font);

		// foreground: own one, or the nearest ancestor's one for controls drawn on their parent's background
		Color fg = explicit ? getColor(device, getAttribute(id, FGCOLOR)) : null;
		if (fg == null && showsParentBackground(control))
			fg = getColor(device, findInherited(control.getParent(), FGCOLOR));
		if (fg != null)
			control.setForeground(fg);

		if (!explicit)
			return;

		// background
		boolean hasBackground = false;

		Color bg = getColor(device, getAttribute(id, BGCOLOR));
		if (bg != null) {
			control.setBackground(bg);
			hasBackground = true;
		}

		String bgImage = getAttribute(id, BGIMAGE);
		if (bgImage != null) {
			removeGradient(control);
			control.setBackgroundImage(UIUtil.getIcon(control.getDisplay(), bgImage));
			hasBackground = true;
		} else {
			Gradient gradient = getGradient(getAttribute(id, GRADIENTID));
			if (gradient != null && gradient.getGradientSize() >= 2) {
				installGradient(control, gradient);
				hasBackground = true;
			}
		}

		if (control instanceof Composite) {
			String mode = getAttribute(id, BGMODE);
			if (mode != null)
				((Composite) control).setBackgroundMode(getBackgroundMode(mode));
			else if (hasBackground)
				((Composite) control).setBackgroundMode(SWT.INHERIT_DEFAULT);
		}

		String visible = getAttribute(id, VISIBLE);
		if (visible != null)
			control.setVisible(isTrue(visible));
	}

	/**
	 * Returns the style bits of a control about to be created: the default value, unless the style
	 * sets "border", which then adds or removes SWT.BORDER.
	 * 
	 * @param styleId
	 *            the style id of the control, resolved as in {@link #skinThis(String, Control)}
	 * @param parent
	 *            the parent of the control
	 * @param defaultStyle
	 *            the style bits to use when the skin says nothing
	 * @return the style bits
	 */
	public int getStyleBits(String styleId, Control parent, int defaultStyle) {
		String border = getAttribute(resolveId(styleId, parent), BORDER);
		if (border == null)
			return defaultStyle;
		if (isTrue(border))
			return defaultStyle | SWT.BORDER;
		return defaultStyle & ~SWT.BORDER;
	}

	/**
	 * Returns a style of the current skin.
	 * 
	 * @param styleId
	 *            absolute style id
	 * @return the style; its values are null when the skin does not set them
	 */
	public SkinStyle getStyleFromId(String styleId) {
		String id = normalizeId(styleId);
		if (id != null)
			usedIds.add(id);

		Display display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();

		SkinStyle style = new SkinStyle();
		style.gradientId = getAttribute(id, GRADIENTID);
		style.foregroundColor = getColor(display, getAttribute(id, FGCOLOR));
		style.backgroundColor = getColor(display, getAttribute(id, BGCOLOR));
		style.backgroundColorSelect = getColor(display, getAttribute(id, BGCOLORSELECT));
		style.inactiveBackgroundColorSelect = getColor(display, getAttribute(id, BGCOLORSELECTINACTIVE));
		style.font = getFont(display, getAttribute(id, FONT));
		style.marginTop = getIntAttribute(id, MARGINTOP);
		style.marginBottom = getIntAttribute(id, MARGINBOTTOM);
		style.marginLeft = getIntAttribute(id, MARGINLEFT);
		style.marginRight = getIntAttribute(id, MARGINRIGHT);
		style.textAlign = getAttribute(id, TEXTALIGN);
		return style;
	}

	/**
	 * Returns the style of a control: the one it was skinned with, or its nearest skinned
	 * ancestor's one.
	 * 
	 * @param control
	 *            the control
	 * @return the style; its values are null when the skin does not set them
	 */
	public SkinStyle getStyleFromControl(Control control) {
		return getStyleFromId(findId(control));
	}

	/**
	 * Writes to the log the style ids the program used that the current skin does not define.
	 */
	public void debugList() {
		Hashtable<String, String> styles = UIRepository.getInstance().getSkinStyles();

		TreeSet<String> defined = new TreeSet<String>();
		if (styles != null) {
			Enumeration<String> keys = styles.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				int pos = key.lastIndexOf('.');
				if (pos > 0)
					defined.add(key.substring(0, pos));
			}
		}

		StringBuffer buf = new StringBuffer("Skin styles used but not defined:");
		Iterator<String> it = usedIds.iterator();
		while (it.hasNext()) {
			String id = it.next();
			if (!defined.contains(id))
				buf.append(' ').append(id);
		}
		MessageStack.getInstance().addText(buf.toString());
	}

	/**
	 * Resolves a style id against the id of the parent.
	 */
	private String resolveId(String styleId, Control parent) {
		if (styleId == null)
			return findId(parent);

		if (styleId.startsWith(".")) {
			String parentId = findId(parent);
			if (parentId != null)
				return normalizeId(parentId + styleId);
			return normalizeId(styleId.substring(1));
		}

		return normalizeId(styleId);
	}

	/**
	 * Removes the trailing dots of an id; an empty id is null.
	 */
	private static String normalizeId(String id) {
		if (id == null)
			return null;
		int end = id.length();
		while (end > 0 && id.charAt(end - 1) == '.')
			end--;
		return end == 0 ? null : id.substring(0, end);
	}

	/**
	 * Returns the style id of the control or of its nearest skinned ancestor.
	 */
	private static String findId(Control control) {
		while (control != null) {
			Object id = control.getData(SKINIDKEY);
			if (id instanceof String)
				return (String) id;
			control = control.getParent();
		}
		return null;
	}

	/**
	 * Returns the value of an attribute set by the style of the control or of its nearest
	 * ancestor whose style sets it.
	 */
	private String findInherited(Control control, String attribute) {
		while (control != null) {
			Object id = control.getData(SKINIDKEY);
			if (id instanceof String) {
				String value = getAttribute((String) id, attribute);
				if (value != null)
					return value;
			}
			control = control.getParent();
		}
		return null;
	}

	/**
	 * True for the controls that show their parent's background and draw their text on it.
	 */
	private static boolean showsParentBackground(Control control) {
		if (control instanceof Label || control instanceof CLabel || control instanceof Link
				|| control instanceof ToolBar || control instanceof Group)
			return true;
		if (control instanceof Button)
			return (control.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0;
		if (control instanceof Combo || control instanceof Spinner || control instanceof Table
				|| control instanceof Tree)
			return false;
		return control instanceof Composite;
	}

	private String getAttribute(String id, String attribute) {
		if (id == null)
			return null;
		Hashtable<String, String> styles = UIRepository.getInstance().getSkinStyles();
		if (styles == null)
			return null;
		return styles.get(id + "." + attribute);
	}

	private int getIntAttribute(String id, String attribute) {
		String value = getAttribute(id, attribute);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return -1;
	}

	private static boolean isTrue(String value) {
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
	}

	private static int getBackgroundMode(String mode) {
		if (mode.equalsIgnoreCase("force"))
			return SWT.INHERIT_FORCE;
		if (mode.equalsIgnoreCase("default"))
			return SWT.INHERIT_DEFAULT;
		return SWT.INHERIT_NONE;
	}

	private Gradient getGradient(String gradientId) {
		if (gradientId == null)
			return null;
		Hashtable<String, Gradient> gradients = UIRepository.getInstance().getGradients();
		if (gradients == null)
			return null;
		return gradients.get(gradientId);
	}

	/**
	 * Colour of a skin expression ("#RRGGBB" or a system colour name), built once.
	 */
	private Color getColor(Device device, String expression) {
		if (expression == null)
			return null;
		Color color = colors.get(expression);
		if (color == null) {
			color = UIUtil.getHTMLColor(device, expression.trim());
			if (color != null)
				colors.put(expression, color);
		}
		return color;
	}

	/**
	 * Font of a skin expression "name,height,style", built once. Each part may be left empty to
	 * keep the system font's value; the height may be relative ("+2", "-1"); the style holds
	 * "normal", "bold" and/or "italic".
	 */
	private Font getFont(Device device, String expression) {
		if (expression == null)
			return null;
		Font font = fonts.get(expression);
		if (font == null) {
			FontData data = device.getSystemFont().getFontData()[0];
			String[] parts = expression.split(",", -1);

			String name = data.getName();
			int height = data.getHeight();
			int style = data.getStyle();

			if (parts.length > 0 && parts[0].trim().length() > 0)
				name = parts[0].trim();
			if (parts.length > 1 && parts[1].trim().length() > 0) {
				String h = parts[1].trim();
				try {
					if (h.startsWith("+") || h.startsWith("-"))
						height += Integer.parseInt(h.substring(1)) * (h.startsWith("-") ? -1 : 1);
					else
						height = Integer.parseInt(h);
				} catch (NumberFormatException e) {
					MessageStack.getInstance().addException(e);
				}
			}
			if (parts.length > 2 && parts[2].trim().length() > 0) {
				String s = parts[2].trim().toLowerCase();
				style = SWT.NORMAL;
				if (s.indexOf("bold") >= 0)
					style |= SWT.BOLD;
				if (s.indexOf("italic") >= 0)
					style |= SWT.ITALIC;
			}

			font = new Font(device, name, height, style);
			fonts.put(expression, font);
		}
		return font;
	}

	/**
	 * Paints the gradient as the background image of the control, rebuilt at each resize.
	 */
	private void installGradient(final Control control, final Gradient gradient) {
		removeGradient(control);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				if (event.type == SWT.Dispose) {
					disposeGradientImage(control);
					return;
				}
				Point size = control.getSize();
				if (size.x <= 0 || size.y <= 0)
					return;
				Image image = new Image(control.getDisplay(), size.x, size.y);
				GC gc = new GC(image);
				gradient.drawTo(gc);
				gc.dispose();
				control.setBackgroundImage(image);
				disposeGradientImage(control);
				control.setData(GRADIENTIMAGEKEY, image);
			}
		};
		control.addListener(SWT.Resize, listener);
		control.addListener(SWT.Dispose, listener);
		control.setData(GRADIENTKEY, listener);
		listener.handleEvent(new Event());
	}

	/**
	 * Removes the gradient a previous skinning put on the control.
	 */
	private void removeGradient(Control control) {
		Object old = control.getData(GRADIENTKEY);
		if (old instanceof Listener) {
			control.removeListener(SWT.Resize, (Listener) old);
			control.removeListener(SWT.Dispose, (Listener) old);
			control.setData(GRADIENTKEY, null);
			control.setBackgroundImage(null);
			disposeGradientImage(control);
		}
	}

	private static void disposeGradientImage(Control control) {
		Object image = control.getData(GRADIENTIMAGEKEY);
		if (image instanceof Image) {
			control.setData(GRADIENTIMAGEKEY, null);
			((Image) image).dispose();
		}
	}

	/**
	 * The values of one style of the skin.
	 */
	public static final class SkinStyle {
		private Color foregroundColor;
		private Color backgroundColor;
		private Color backgroundColorSelect;
		private Color inactiveBackgroundColorSelect;
		private String gradientId;
		private Font font;
		private int marginTop;
		private int marginBottom;
		private int marginLeft;
		private int marginRight;
		private String textAlign;

		private SkinStyle() {
		}

		/** @return the foreground colour (fgcolor), or null */
		public Color getForegroundColor() {
			return foregroundColor;
		}

		/** @return the background colour (bgcolor), or null */
		public Color getBackgroundColor() {
			return backgroundColor;
		}

		/** @return the background colour of the selection (bgcolorselect), or null */
		public Color getBackgroundColorSelect() {
			return backgroundColorSelect;
		}

		/** @return the background colour of the selection without focus (bgcolorselectinactive), or null */
		public Color getInactiveBackgroundColorSelect() {
			return inactiveBackgroundColorSelect;
		}

		/** @return the id of the gradient (gradientid), or null */
		public String getGradientId() {
			return gradientId;
		}

		/** @return the font (font), or null */
		public Font getFont() {
			return font;
		}

		/** @return the top margin (margin-top), or -1 */
		public int getMarginTop() {
			return marginTop;
		}

		/** @return the bottom margin (margin-bottom), or -1 */
		public int getMarginBottom() {
			return marginBottom;
		}

		/** @return the left margin (margin-left), or -1 */
		public int getMarginLeft() {
			return marginLeft;
		}

		/** @return the right margin (margin-right), or -1 */
		public int getMarginRight() {
			return marginRight;
		}

		/** @return the text alignment (text-align: left, center or right), or null */
		public String getTextAlign() {
			return textAlign;
		}
	}
}
