package org.eclipse.swt.widgets;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The project's expand bar, drawn by itself rather than by the platform so that it looks the
 * same everywhere, takes the colours and font of the skin, and receives the mouse events of
 * its headers (SideTab resizes the items by dragging the headers).
 * <p>
 * It offers the API of {@link ExpandBar}: the items are {@link DDExpandItem}s, stacked from the
 * top, each one a header followed, when expanded, by its control at the item's height, and
 * followed by the spacing. A click on a header sends SWT.Expand or SWT.Collapse to the expand
 * listeners, then toggles the item. The controls of the items must be children of the bar.
 */
public class DDExpandBar extends Composite {

	/** Space around the image and text of a header */
	private static final int HEADERPADDING = 4;

	/** Space between the header's parts */
	private static final int HEADERGAP = 6;

	/** Size of the chevron showing the expanded state */
	private static final int CHEVRON = 8;

	private Vector<DDExpandItem> expandItems = new Vector<DDExpandItem>();

	private int itemSpacing = 4;

	/** Height of the headers, computed at each layout (-1: not yet) */
	private int cachedHeaderHeight = -1;

	/** Item whose header got the mouse down */
	private DDExpandItem pressedItem;

	/** True while the bar is being disposed */
	private boolean disposing = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent composite
	 * @param style
	 *            style bits (SWT.NO_BACKGROUND is ignored: the bar paints over its background)
	 */
	public DDExpandBar(Composite parent, int style) {
		super(parent, (style & ~SWT.NO_BACKGROUND) | SWT.DOUBLE_BUFFERED);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Paint:
					ddPaint(event.gc);
					break;
				case SWT.Resize:
					ddLayoutItems();
					break;
				case SWT.MouseDown:
					if (event.button == 1)
						pressedItem = ddItemAt(event.x, event.y);
					break;
				case SWT.MouseUp:
					if (event.button == 1) {
						DDExpandItem item = ddItemAt(event.x, event.y);
						if (item != null && item == pressedItem)
							ddToggle(item);
						pressedItem = null;
					}
					break;
				case SWT.MouseMove:
					setCursor(ddItemAt(event.x, event.y) != null
							? getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
					break;
				case SWT.MouseExit:
					setCursor(null);
					break;
				case SWT.Dispose:
					disposing = true;
					DDExpandItem[] items = getItems();
					for (int i = 0; i < items.length; i++)
						items[i].dispose();
					break;
				default:
				}
			}
		};
		addListener(SWT.Paint, listener);
		addListener(SWT.Resize, listener);
		addListener(SWT.MouseDown, listener);
		addListener(SWT.MouseUp, listener);
		addListener(SWT.MouseMove, listener);
		addListener(SWT.MouseExit, listener);
		addListener(SWT.Dispose, listener);
	}

	/**
	 * Adds a listener told before an item is expanded or collapsed by the user.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addExpandListener(ExpandListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Expand, typedListener);
		addListener(SWT.Collapse, typedListener);
	}

	/**
	 * @param index
	 *            index of the item
	 * @return the item at the index
	 */
	public DDExpandItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= expandItems.size())
			SWT.error(SWT.ERROR_INVALID_RANGE);
		return expandItems.get(index);
	}

	/**
	 * @return the number of items
	 */
	public int getItemCount() {
		checkWidget();
		return expandItems.size();
	}

	/**
	 * @return a copy of the items, in their order
	 */
	public DDExpandItem[] getItems() {
		checkWidget();
		return expandItems.toArray(new DDExpandItem[expandItems.size()]);
	}

	/**
	 * @param item
	 *            an item
	 * @return its index, or -1 when it is not an item of the bar
	 */
	public int indexOf(DDExpandItem item) {
		checkWidget();
		return expandItems.indexOf(item);
	}

	/**
	 * @return the space after each item
	 */
	public int getSpacing() {
		checkWidget();
		return itemSpacing;
	}

	/**
	 * @param spacing
	 *            the space after each item
	 */
	public void setSpacing(int spacing) {
		checkWidget();
		if (spacing < 0)
			return;
		itemSpacing = spacing;
		ddLayoutItems();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		ddLayoutItems();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		int headerHeight = ddGetHeaderHeight();
		int width = 0;
		int height = 0;

		GC gc = new GC(this);
		for (DDExpandItem item : expandItems) {
			int headerWidth = HEADERPADDING * 2 + CHEVRON + HEADERGAP + gc.textExtent(item.getText()).x;
			if (item.getImage() != null)
				headerWidth += item.getImage().getBounds().width + HEADERGAP;
			width = Math.max(width, headerWidth);

			height += headerHeight + itemSpacing;
			if (item.getExpanded()) {
				height += item.getHeight();
				Control control = item.getControl();
				if (control != null && !control.isDisposed())
					width = Math.max(width, control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			}
		}
		gc.dispose();

		if (wHint != SWT.DEFAULT)
			width = wHint;
		if (hHint != SWT.DEFAULT)
			height = hHint;
		Rectangle trim = computeTrim(0, 0, width, height);
		return new Point(trim.width, trim.height);
	}

	/**
	 * Inserts a new item.
	 */
	void ddAddItem(DDExpandItem item, int index) {
		if (index < 0 || index > expandItems.size())
			SWT.error(SWT.ERROR_INVALID_RANGE);
		expandItems.add(index, item);
		ddLayoutItems();
	}

	/**
	 * Removes a disposed item.
	 */
	void ddRemoveItem(DDExpandItem item) {
		expandItems.remove(item);
		if (pressedItem == item)
			pressedItem = null;
		ddLayoutItems();
	}

	/**
	 * @return the height of the headers
	 */
	int ddGetHeaderHeight() {
		if (cachedHeaderHeight < 0)
			cachedHeaderHeight = ddComputeHeaderHeight();
		return cachedHeaderHeight;
	}

	/**
	 * @return the height of the headers, from the font and the images
	 */
	private int ddComputeHeaderHeight() {
		GC gc = new GC(this);
		int height = gc.getFontMetrics().getHeight();
		gc.dispose();
		for (DDExpandItem item : expandItems) {
			Image image = item.getImage();
			if (image != null)
				height = Math.max(height, image.getBounds().height);
		}
		return height + HEADERPADDING * 2;
	}

	/**
	 * Places the controls of the items and repaints the headers.
	 */
	void ddLayoutItems() {
		if (disposing || isDisposed())
			return;
		Rectangle area = getClientArea();
		cachedHeaderHeight = ddComputeHeaderHeight();
		int headerHeight = cachedHeaderHeight;
		int y = area.y;
		for (DDExpandItem item : expandItems) {
			y += headerHeight;
			Control control = item.getControl();
			if (control != null && !control.isDisposed()) {
				if (item.getExpanded()) {
					control.setBounds(area.x, y, area.width, item.getHeight());
					control.setVisible(true);
				} else {
					control.setVisible(false);
				}
			}
			if (item.getExpanded())
				y += item.getHeight();
			y += itemSpacing;
		}
		redraw();
	}

	/**
	 * @return the item whose header holds the point, or null
	 */
	private DDExpandItem ddItemAt(int x, int y) {
		Rectangle area = getClientArea();
		if (x < area.x || x >= area.x + area.width)
			return null;
		int headerHeight = ddGetHeaderHeight();
		int top = area.y;
		for (DDExpandItem item : expandItems) {
			if (y >= top && y < top + headerHeight)
				return item;
			top += headerHeight;
			if (item.getExpanded())
				top += item.getHeight();
			top += itemSpacing;
		}
		return null;
	}

	/**
	 * The user clicked a header: tell the listeners, then toggle the item.
	 */
	private void ddToggle(DDExpandItem item) {
		boolean expanded = item.getExpanded();
		Event event = new Event();
		event.item = item;
		notifyListeners(expanded ? SWT.Collapse : SWT.Expand, event);
		if (!item.isDisposed())
			item.setExpanded(!expanded);
	}

	/**
	 * Paints the headers: a band, the image, the text and a chevron pointing up when the item
	 * is expanded, down when collapsed.
	 */
	private void ddPaint(GC gc) {
		Rectangle area = getClientArea();
		int headerHeight = ddGetHeaderHeight();
		Display display = getDisplay();
		Color light = display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		Color shadow = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);

		gc.setAntialias(SWT.ON);
		int y = area.y;
		for (DDExpandItem item : expandItems) {
			gc.setForeground(getBackground());
			gc.setBackground(light);
			gc.fillGradientRectangle(area.x, y, area.width, headerHeight, true);
			gc.setForeground(shadow);
			gc.drawLine(area.x, y + headerHeight - 1, area.x + area.width - 1, y + headerHeight - 1);

			int x = area.x + HEADERPADDING;
			Image image = item.getImage();
			if (image != null) {
				Rectangle bounds = image.getBounds();
				gc.drawImage(image, x, y + (headerHeight - bounds.height) / 2);
				x += bounds.width + HEADERGAP;
			}

			gc.setForeground(getForeground());
			Point extent = gc.textExtent(item.getText());
			gc.drawText(item.getText(), x, y + (headerHeight - extent.y) / 2, true);

			// chevron
			int cx = area.x + area.width - HEADERPADDING - CHEVRON;
			int cy = y + (headerHeight - CHEVRON / 2) / 2;
			int half = CHEVRON / 2;
			gc.setLineWidth(2);
			if (item.getExpanded())
				gc.drawPolyline(new int[] { cx, cy + half, cx + half, cy, cx + CHEVRON, cy + half });
			else
				gc.drawPolyline(new int[] { cx, cy, cx + half, cy + half, cx + CHEVRON, cy });
			gc.setLineWidth(1);

			y += headerHeight;
			if (item.getExpanded())
				y += item.getHeight();
			y += itemSpacing;
		}
	}
}
