package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * An item of a {@link DDExpandBar}, with the API of {@link ExpandItem}: a header (text and
 * image) and a control shown at the item's height while the item is expanded. Disposing the
 * item does not dispose its control.
 */
public class DDExpandItem extends Item {

	private DDExpandBar bar;

	private Control itemControl;

	private boolean itemExpanded = false;

	private int itemHeight = 0;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the expand bar
	 * @param style
	 *            style bits
	 * @param index
	 *            position of the new item in the bar
	 */
	public DDExpandItem(DDExpandBar parent, int style, int index) {
		super(parent, style);
		bar = parent;
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				bar.ddRemoveItem(DDExpandItem.this);
			}
		});
		parent.ddAddItem(this, index);
	}

	@Override
	protected void checkSubclass() {
		// the project's own subclass
	}

	/**
	 * @return the control shown by the item, or null
	 */
	public Control getControl() {
		checkWidget();
		return itemControl;
	}

	/**
	 * Sets the control shown by the item; it must be a child of the bar.
	 * 
	 * @param control
	 *            the control, or null
	 */
	public void setControl(Control control) {
		checkWidget();
		if (control != null) {
			if (control.isDisposed())
				SWT.error(SWT.ERROR_INVALID_ARGUMENT);
			if (control.getParent() != bar)
				SWT.error(SWT.ERROR_INVALID_PARENT);
		}
		if (itemControl != null && itemControl != control && !itemControl.isDisposed())
			itemControl.setVisible(false);
		itemControl = control;
		bar.ddLayoutItems();
	}

	/**
	 * @return true when the item is expanded
	 */
	public boolean getExpanded() {
		checkWidget();
		return itemExpanded;
	}

	/**
	 * Expands or collapses the item, without telling the expand listeners.
	 * 
	 * @param expanded
	 *            the new state
	 */
	public void setExpanded(boolean expanded) {
		checkWidget();
		if (itemExpanded == expanded)
			return;
		itemExpanded = expanded;
		bar.ddLayoutItems();
	}

	/**
	 * @return the height of the header
	 */
	public int getHeaderHeight() {
		checkWidget();
		return bar.ddGetHeaderHeight();
	}

	/**
	 * @return the height of the control area when expanded
	 */
	public int getHeight() {
		checkWidget();
		return itemHeight;
	}

	/**
	 * @param height
	 *            the height of the control area when expanded; a negative height is ignored
	 */
	public void setHeight(int height) {
		checkWidget();
		if (height < 0)
			return;
		itemHeight = height;
		bar.ddLayoutItems();
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		bar.ddLayoutItems();
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		bar.ddLayoutItems();
	}
}
