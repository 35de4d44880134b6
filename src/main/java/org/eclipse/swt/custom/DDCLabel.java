package org.eclipse.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A {@link CLabel} that looks disabled when it is: CLabel paints its image and text the same
 * whatever its state, this one shows a greyed copy of its image and its text in the disabled
 * colour.
 */
public class DDCLabel extends CLabel {

	/** Image given by the program */
	private Image enabledImage;

	/** Greyed copy of the image, built when first needed */
	private Image disabledImage;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent composite
	 * @param style
	 *            CLabel style bits
	 */
	public DDCLabel(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				disposeDisabledImage();
			}
		});
	}

	@Override
	public void setImage(Image image) {
		checkWidget();
		enabledImage = image;
		disposeDisabledImage();
		super.setImage(getEnabled() ? image : getDisabledImage());
	}

	@Override
	public Image getImage() {
		checkWidget();
		return enabledImage;
	}

	/**
	 * The colour the text is painted with: the disabled colour while the label is disabled.
	 */
	@Override
	public Color getForeground() {
		checkWidget();
		if (!getEnabled())
			return getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
		return super.getForeground();
	}

	@Override
	public void setEnabled(boolean enabled) {
		checkWidget();
		if (enabled == getEnabled())
			return;
		super.setEnabled(enabled);
		super.setImage(enabled ? enabledImage : getDisabledImage());
		redraw();
	}

	private Image getDisabledImage() {
		if (enabledImage == null || enabledImage.isDisposed())
			return null;
		if (disabledImage == null)
			disabledImage = new Image(getDisplay(), enabledImage, SWT.IMAGE_DISABLE);
		return disabledImage;
	}

	private void disposeDisabledImage() {
		if (disabledImage != null) {
			disabledImage.dispose();
			disabledImage = null;
		}
	}
}
