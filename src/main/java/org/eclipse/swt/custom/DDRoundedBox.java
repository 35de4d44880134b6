package org.eclipse.swt.custom;

import com.galretia.userinterface.util.Skinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A box with rounded corners, a title and a content composite.
 * <p>
 * The box takes the style skinId (relative ids resolve against the parent, as for
 * Skinner.skinThis): its bgcolor fills the box, its margin-* attributes set the space
 * around the title and content, its text-align (left, center, right) aligns the title. The
 * title takes the style ".&lt;boxType&gt;" relative to the box; it is bold unless that style
 * sets a font. SWT.BORDER in the style bits draws a rounded border.
 */
public class DDRoundedBox extends Composite {

	/** Diameter of the corner arcs */
	private static final int ARC = 12;

	/** Margin used when the skin sets none */
	private static final int DEFAULTMARGIN = 6;

	/** Space between the title and the content */
	private static final int TITLESPACING = 4;

	private boolean border;

	private Label titleLabel;

	private Composite content;

	private Font boldFont;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent composite
	 * @param styleBits
	 *            style bits; SWT.BORDER draws the rounded border
	 * @param skinId
	 *            style id of the box
	 * @param boxType
	 *            style id of the title, relative to the box
	 */
	public DDRoundedBox(Composite parent, int styleBits, String skinId, String boxType) {
		super(parent, styleBits & ~SWT.BORDER);
		border = (styleBits & SWT.BORDER) != 0;

		// the title and the content show the box's background, unless the skin says otherwise
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		Skinner skinner = Skinner.getInstance();
		skinner.skinThis(skinId, this);

		Skinner.SkinStyle style = skinner.getStyleFromControl(this);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = margin(style.getMarginTop());
		layout.marginBottom = margin(style.getMarginBottom());
		layout.marginLeft = margin(style.getMarginLeft());
		layout.marginRight = margin(style.getMarginRight());
		layout.verticalSpacing = TITLESPACING;
		setLayout(layout);

		titleLabel = new Label(this, getTitleAlignment(style.getTextAlign()));
		skinner.skinThis("." + boxType, titleLabel);
		if (skinner.getStyleFromControl(titleLabel).getFont() == null) {
			FontData[] fontData = titleLabel.getFont().getFontData();
			for (int i = 0; i < fontData.length; i++)
				fontData[i].setStyle(fontData[i].getStyle() | SWT.BOLD);
			boldFont = new Font(getDisplay(), fontData);
			titleLabel.setFont(boldFont);
		}
		GridData titleData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleData.exclude = true;
		titleLabel.setLayoutData(titleData);
		titleLabel.setVisible(false);

		content = new Composite(this, SWT.NONE);
		skinner.skinThis(null, content);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Paint:
					paintBox(event.gc);
					break;
				case SWT.Resize:
					redraw();
					break;
				case SWT.Dispose:
					if (boldFont != null)
						boldFont.dispose();
					break;
				default:
				}
			}
		};
		addListener(SWT.Paint, listener);
		addListener(SWT.Resize, listener);
		addListener(SWT.Dispose, listener);
	}

	/**
	 * Sets the title; an empty or null title hides it.
	 * 
	 * @param title
	 *            the title
	 */
	public void setTitle(String title) {
		checkWidget();
		boolean visible = title != null && title.length() > 0;
		titleLabel.setText(visible ? title : "");
		((GridData) titleLabel.getLayoutData()).exclude = !visible;
		titleLabel.setVisible(visible);
		layout(true);
		redraw();
	}

	/**
	 * @return the composite that receives the content of the box
	 */
	public Composite getContentComposite() {
		checkWidget();
		return content;
	}

	private static int margin(int skinMargin) {
		return skinMargin >= 0 ? skinMargin : DEFAULTMARGIN;
	}

	private static int getTitleAlignment(String textAlign) {
		if ("center".equalsIgnoreCase(textAlign))
			return SWT.CENTER;
		if ("right".equalsIgnoreCase(textAlign))
			return SWT.RIGHT;
		return SWT.LEFT;
	}

	/**
	 * Rounds the corners off (the parts outside the arcs show the parent's background colour),
	 * then draws the line under the title and the border.
	 */
	private void paintBox(GC gc) {
		Rectangle area = getClientArea();
		if (area.width < ARC || area.height < ARC)
			return;

		gc.setAntialias(SWT.ON);
		gc.setBackground(getParent().getBackground());
		gc.setFillRule(SWT.FILL_EVEN_ODD);

		int radius = ARC / 2;
		int[][] corners = { { 0, 0 }, { area.width - ARC, 0 }, { 0, area.height - ARC },
				{ area.width - ARC, area.height - ARC } };
		for (int i = 0; i < corners.length; i++) {
			int x = corners[i][0];
			int y = corners[i][1];
			// the quarter of the square that lies in the corner of the box
			int clipX = x == 0 ? 0 : x + radius;
			int clipY = y == 0 ? 0 : y + radius;
			Path path = new Path(getDisplay());
			path.addRectangle(x, y, ARC, ARC);
			path.addArc(x, y, ARC, ARC, 0, 360);
			gc.setClipping(clipX, clipY, radius, radius);
			gc.fillPath(path);
			path.dispose();
		}
		gc.setClipping((Rectangle) null);

		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

		if (titleLabel.getVisible()) {
			Rectangle title = titleLabel.getBounds();
			int y = title.y + title.height + TITLESPACING / 2;
			gc.drawLine(title.x, y, title.x + title.width, y);
		}

		if (border)
			gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, ARC, ARC);
	}
}
