/*
 * Wraps either a titled SWT Group or a plain Composite in an outer composite. The skin decides
 * which one: a border style bit selects the Group. Callers parent their widgets to the container
 * returned by getGroup, because setLayout, getLayout and layout are forwarded to that inner
 * container. The outer composite uses a FormLayout that stretches the inner container to fill it.
 * setMarginWidth and setMarginHeight inset the inner container by editing those attachments. On
 * non-Mac systems a separate label, sitting over the group's top-left corner, shows the same text
 * as the group.
 */
package com.galretia.userinterface.util;

import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

public final class GroupDD extends org.eclipse.swt.widgets.Composite {
	private java.lang.String text;

	private org.eclipse.swt.widgets.Group group;

	private org.eclipse.swt.widgets.Composite comp;

	// Not created on Mac
	private org.eclipse.swt.widgets.Label label = null;

	private static final int LABEL_LEFT_OFFSET = 9;

	public GroupDD(org.eclipse.swt.widgets.Composite parent, int style,
			java.lang.String skinId) {
		super(parent, style);

		Skinner.getInstance().skinThis(skinId, this);

		// A border style from the skin selects the group variant
		if ((Skinner.getInstance().getStyleBits(skinId,
				parent, SWT.BORDER) & SWT.BORDER) == SWT.BORDER) {
			createGroup();
		} else {
			createComp();
		}

		// Calls the superclass directly because this class's setLayout forwards to the inner
		// container, and the FormData attachments given to the inner widgets need a FormLayout on
		// this outer composite.
		super.setLayout(new FormLayout());
	}

	private void createGroup() {
		// GROUP

		group = new Group(this, SWT.NONE);

		Skinner.getInstance().skinThis(null, group);

		// Attachments at 0% and 100% with offset 0 make the group fill this composite; the margin
		// setters later change these offsets.
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		group.setLayoutData(data);

		// LABEL

		if (!SystemProperties.isMac()) {
			label = new Label(this, 0);
			Skinner.getInstance().skinThis(null, label);
			FormData data1 = new FormData();
			// Sets the label 9 pixels in from the left edge, pinned to the top.
			data1.left = new FormAttachment(0, LABEL_LEFT_OFFSET);
			data1.top = new FormAttachment(0, 0);
			label.setLayoutData(data1);
			// Raising the label in z-order draws it over the group rather than beneath it.
			label.moveAbove(group);
		}
	}

	private void createComp() {
		comp = new Composite(this, SWT.NONE);

		Skinner.getInstance().skinThis(null, comp);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		comp.setLayoutData(data);
	}

	/**
	 * Stores the text, sets it on whichever of label and group exist, and packs the label so it
	 * resizes to the new text.
	 */
	public void setText(java.lang.String str) {
		text = str;
		if (label != null) {
			label.setText(text);
			this.label.pack();
		}

		if (group != null) {
			group.setText(text);
		}
	}

	public void setText(java.lang.String str, int style) {
		text = str;
		if (label != null) {
			label.setText(text);

			// Makes the text bold by copying the first FontData of the current font, setting its
			// style to BOLD and building a new Font from it.
			FontData fData[] = label.getFont().getFontData();
			fData[0].setStyle(SWT.BOLD);
			label.setFont(new Font(label.getDisplay(), fData[0]));

			label.pack();
		}

		if (group != null) {
			FontData fData[] = group.getFont().getFontData();
			fData[0].setStyle(SWT.BOLD);
			group.setFont(new Font(group.getDisplay(), fData[0]));
			group.setText(text);
		}
	}

	/**
	 * Returns null only when neither inner container exists.
	 */
	public Layout getLayout() {
		if (group != null) {
			return group.getLayout();
		} else if (comp != null) {
			return comp.getLayout();
		}
		return null;
	}

	public void setLayout(Layout layout) {
		if (group != null) {
			group.setLayout(layout);
		} else if (comp != null) {
			comp.setLayout(layout);
		}
	}

	public Composite getGroup() {
		if (group != null) {
			return group;
		}
		return comp;
	}

	/**
	 * Lays out the outer composite first, so the inner container has its new size before its own
	 * children are placed.
	 */
	public void layout() {
		super.layout();
		if (group != null) {
			group.layout();
		} else if (comp != null) {
			comp.layout();
		}
	}

	/**
	 * Left offset +width and right offset −width inset both sides; e.g. width 5 in a
	 * 200-pixel-wide parent puts the inner container at x 5 to 195. Nothing is re-laid out until
	 * layout is called.
	 */
	public void setMarginWidth(int width) {
		FormData data = null;
		if (group != null) {
			data = (FormData) group.getLayoutData();

		} else if (comp != null) {
			data = (FormData) comp.getLayoutData();
		}
		if (data != null) {
			data.left.offset = width;
			data.right.offset = -width;
		}
	}

	/**
	 * Only the bottom is inset; the top stays at 0. For example, height 5 moves the bottom edge 5
	 * pixels up.
	 */
	public void setMarginHeight(int height) {
		FormData data = null;
		if (group != null) {
			data = (FormData) group.getLayoutData();

		} else if (comp != null) {
			data = (FormData) comp.getLayoutData();
		}
		if (data != null) {
			data.bottom.offset = -height;
		}
	}
}
