package com.galretia.userinterface.util.controls;

import com.galretia.userinterface.util.Skinner;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A read-only combo whose items have an image. The field shows the selected item with its large
 * image; the drop-down list shows the items with their small image.
 * <p>
 * A click on the arrow (or on the field) fires a selection event with detail SWT.ARROW, then
 * drops the list down when there are items. Choosing an item in the list selects it and fires a
 * selection event with detail 0.
 */
public final class ImageCombo extends Composite {

	/** Most items shown in the list without scrolling */
	private static final int VISIBLEITEMS = 8;

	private Label imageLabel;
	private Label textLabel;
	private Button arrow;

	private Shell popup;

	private Vector<String> texts = new Vector<String>();
	private Vector<Image> smallImages = new Vector<Image>();
	private Vector<Image> largeImages = new Vector<Image>();

	private int selectionIndex = -1;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent composite
	 * @param style
	 *            composite style (SWT.BORDER...)
	 * @param skinId
	 *            style id of the combo
	 */
	public ImageCombo(Composite parent, int style, String skinId) {
		super(parent, style);
		Skinner.getInstance().skinThis(skinId, this);

		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 2;
		layout.marginHeight = 1;
		layout.horizontalSpacing = 4;
		setLayout(layout);

		imageLabel = new Label(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, imageLabel);
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));

		textLabel = new Label(this, SWT.NONE);
		Skinner.getInstance().skinThis(null, textLabel);
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		Skinner.getInstance().skinThis(null, arrow);
		arrow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));

		Listener dropListener = new Listener() {
			public void handleEvent(Event event) {
				// Only the left button opens the list; Selection events from the arrow skip this
				// check.
				if (event.type == SWT.MouseDown && event.button != 1)
					return;
				arrowClicked();
			}
		};
		arrow.addListener(SWT.Selection, dropListener);
		imageLabel.addListener(SWT.MouseDown, dropListener);
		textLabel.addListener(SWT.MouseDown, dropListener);
		// Clicks on the margins of the composite open the list too.
		addListener(SWT.MouseDown, dropListener);

		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// The popup is a separate shell, so it is not disposed with the combo and must be
				// closed here.
				closePopup();
			}
		});
	}

	/**
	 * Adds an item at the end of the list.
	 * 
	 * @param text
	 *            item text
	 * @param smallImage
	 *            image shown in the list
	 * @param largeImage
	 *            image shown in the field when the item is selected
	 */
	public void add(String text, Image smallImage, Image largeImage) {
		checkWidget();
		texts.add(text);
		smallImages.add(smallImage);
		largeImages.add(largeImage);
		updateTextWidth();
	}

	/**
	 * Removes all the items.
	 */
	public void removeAll() {
		checkWidget();
		texts.clear();
		smallImages.clear();
		largeImages.clear();
		selectionIndex = -1;
		showSelection();
		updateTextWidth();
	}

	/**
	 * @return the number of items
	 */
	public int getItemCount() {
		checkWidget();
		return texts.size();
	}

	/**
	 * @return the index of the selected item, or -1
	 */
	public int getSelectionIndex() {
		checkWidget();
		return selectionIndex;
	}

	/**
	 * Selects an item; an index out of range is ignored. No event is fired.
	 * 
	 * @param index
	 *            index of the item
	 */
	public void select(int index) {
		checkWidget();
		if (index < 0 || index >= texts.size())
			return;
		selectionIndex = index;
		showSelection();
	}

	/**
	 * Empties the field; no item is selected.
	 */
	public void clearSelection() {
		checkWidget();
		selectionIndex = -1;
		showSelection();
	}

	/**
	 * Adds a listener told when the arrow is clicked (detail SWT.ARROW) or an item is chosen
	 * in the list (detail 0).
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		imageLabel.setEnabled(enabled);
		textLabel.setEnabled(enabled);
		arrow.setEnabled(enabled);
		if (!enabled)
			closePopup();
	}

	/**
	 * Shows the selected item in the field.
	 */
	private void showSelection() {
		if (selectionIndex >= 0) {
			Image image = largeImages.get(selectionIndex);
			// Without a large image, the small one is shown.
			if (image == null)
				image = smallImages.get(selectionIndex);
			imageLabel.setImage(image);
			textLabel.setText(texts.get(selectionIndex));
		} else {
			imageLabel.setImage(null);
			textLabel.setText("");
		}
		layout(true);
	}

	/**
	 * Makes the field wide enough for the longest text.
	 */
	private void updateTextWidth() {
		// The width hint is the widest text, so the field keeps its size when the selection
		// changes. The GC is disposed because it holds a native resource.
		GC gc = new GC(textLabel);
		int width = 0;
		for (String text : texts)
			width = Math.max(width, gc.textExtent(text).x);
		gc.dispose();
		((GridData) textLabel.getLayoutData()).widthHint = width > 0 ? width : SWT.DEFAULT;

		int imageWidth = 0;
		int imageHeight = 0;
		for (int i = 0; i < texts.size(); i++) {
			Image image = largeImages.get(i) != null ? largeImages.get(i) : smallImages.get(i);
			if (image != null) {
				imageWidth = Math.max(imageWidth, image.getBounds().width);
				imageHeight = Math.max(imageHeight, image.getBounds().height);
			}
		}
		GridData imageData = (GridData) imageLabel.getLayoutData();
		imageData.widthHint = imageWidth > 0 ? imageWidth : SWT.DEFAULT;
		imageData.heightHint = imageHeight > 0 ? imageHeight : SWT.DEFAULT;

		layout(true);
	}

	/**
	 * Arrow or field clicked: tell the listeners, then drop the list down.
	 */
	private void arrowClicked() {
		if (!isEnabled())
			return;
		// A second click while the list is open closes it.
		if (popup != null) {
			closePopup();
			return;
		}

		Event event = new Event();
		event.detail = SWT.ARROW;
		// Listeners run before the list opens and may change the items or dispose the combo, so
		// both are checked again afterwards.
		notifyListeners(SWT.Selection, event);

		if (!isDisposed() && texts.size() > 0)
			openPopup();
	}

	private void openPopup() {
		popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new FillLayout());

		final Table table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setFont(getFont());
		for (int i = 0; i < texts.size(); i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(texts.get(i));
			Image image = smallImages.get(i) != null ? smallImages.get(i) : largeImages.get(i);
			if (image != null)
				item.setImage(image);
		}
		if (selectionIndex >= 0)
			table.setSelection(selectionIndex);

		Listener tableListener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseUp:
				case SWT.DefaultSelection:
					// The index is read first because closePopup disposes the table.
					int index = table.getSelectionIndex();
					closePopup();
					if (index >= 0)
						itemChosen(index);
					break;
				case SWT.Traverse:
					if (event.detail == SWT.TRAVERSE_ESCAPE) {
						// Cancelling the traversal makes Escape only close the list.
						event.doit = false;
						closePopup();
					}
					break;
				default:
				}
			}
		};
		table.addListener(SWT.MouseUp, tableListener);
		table.addListener(SWT.DefaultSelection, tableListener);
		table.addListener(SWT.Traverse, tableListener);

		popup.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event) {
				// let a click on the arrow close the list instead of opening it again
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!arrow.isDisposed() && arrow.getDisplay().getCursorControl() == arrow
								&& arrow.getDisplay().getActiveShell() == arrow.getShell())
							return;
						closePopup();
					}
				});
			}
		});

		Point size = getSize();
		int visible = Math.min(texts.size(), VISIBLEITEMS);
		// The list is at most VISIBLEITEMS rows high, e.g. 20 items of 18 px with a 1 px border
		// give 8 * 18 + 2 = 146.
		int height = table.getItemHeight() * visible + table.getBorderWidth() * 2;
		// The list is never narrower than the combo.
		int width = Math.max(size.x, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		Point location = getDisplay().map(this, null, 0, 0);
		Rectangle screen = getMonitor().getClientArea();
		int y = location.y + size.y;
		// The list opens above the combo when it doesn't fit below it on the monitor.
		if (y + height > screen.y + screen.height)
			y = location.y - height;
		popup.setBounds(location.x, y, width, height);
		popup.setVisible(true);
		table.setFocus();
	}

	private void closePopup() {
		if (popup != null) {
			if (!popup.isDisposed())
				popup.dispose();
			// A null popup means closed; it is reset even if the shell was already disposed
			// elsewhere.
			popup = null;
		}
	}

	/**
	 * An item was chosen in the list.
	 */
	private void itemChosen(int index) {
		// The choice can arrive after the combo was disposed.
		if (isDisposed())
			return;
		selectionIndex = index;
		showSelection();
		Event event = new Event();
		event.detail = 0;
		notifyListeners(SWT.Selection, event);
	}
}
