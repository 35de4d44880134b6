/*
 * Builds a fixed-size tile: a 96-pixel square image label stacked over a 24-pixel caption in one
 * grid column. Selection is kept as a flag and drawn by the paint listener as a background fill,
 * using one colour when the parent has focus and another when it does not; the same colour is
 * pushed to both children. Mouse listeners and context menus added to the tile are also attached
 * to the image and caption, so clicks on either child reach the tile's handlers.
 */
package com.galretia.userinterface.thumbnail;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

/**
 * Vignette: Composite représenté sous forme d'une petite icone ou image et
 * accompagné d'une étiquette Caption.
 * 
 */
@SuppressWarnings("deprecation")
public final class Thumbnail extends Composite {

	private Label thumb;

	private DDCLabel caption;

	private Color bgSelect = null;

	private Color bgSelect2 = null;

	/**
	 * Foreground captured at construction so setCaptionTextAndIcon can restore it after the grey
	 * "playing" colour.
	 */
	private Color fgCaption = null;

	/**
	 * Read only by the paint listener; change it through setSelected so a repaint follows.
	 */
	private boolean selected = false;

	public final static int	IMAGETHUMBSIZE = 96;

	private static final int THUMBMARGIN = 0;

	private static final int CAPTIONHEIGHT = 24;

	private static final int THUMBWIDTH = IMAGETHUMBSIZE;

	/**
	 * 0 + 96 + 24 = 120 pixels: image square plus caption strip.
	 */
	private static final int THUMBHEIGHT = THUMBMARGIN + THUMBWIDTH + CAPTIONHEIGHT;

	public static final int GTHUMBWIDTH = IMAGETHUMBSIZE;

	public static final int GTHUMBHEIGHT = THUMBMARGIN + IMAGETHUMBSIZE + CAPTIONHEIGHT;

	// Key Tips
	private static final String DATAKEYTOOLTIP = "TIP_TEXT";
	

	public Thumbnail(Composite parent, int style) {
		super(parent, style);
		Skinner.getInstance().skinThis(".thumbnail", this);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = THUMBMARGIN;
		gridLayout.marginHeight = THUMBMARGIN;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		this.setLayout(gridLayout);

		// GridData is only read by a GridLayout parent, so layout hints are set only in that case;
		// width hint is 96 + 2*0 = 96 and height hint 120.
		if (parent.getLayout() instanceof GridLayout) {
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
			gridData.minimumWidth = GTHUMBWIDTH;
			gridData.widthHint = THUMBWIDTH+(2*THUMBMARGIN);
			gridData.minimumHeight = GTHUMBHEIGHT;
			gridData.heightHint = THUMBHEIGHT;
			this.setLayoutData(gridData);
		}

		// Image de la Vignette ou Icone
		thumb = new Label(this, SWT.NO_BACKGROUND);
		Skinner.getInstance().skinThis(null, thumb);
		thumb.setAlignment(SWT.CENTER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = THUMBWIDTH;
		gridData.heightHint = THUMBWIDTH;
		thumb.setLayoutData(gridData);
		thumb.setSize(THUMBWIDTH, THUMBWIDTH);

		caption = new DDCLabel(this, SWT.NO_BACKGROUND|SWT.LEFT);
		Skinner.getInstance().skinThis(".caption", caption);
		GridData gridDataCaption = new GridData(SWT.CENTER, SWT.BOTTOM, false, true);
		gridDataCaption.minimumWidth = GTHUMBWIDTH;
		gridDataCaption.widthHint = THUMBWIDTH;
		gridDataCaption.heightHint = CAPTIONHEIGHT;
		caption.setLayoutData(gridDataCaption);
		fgCaption = caption.getForeground();

		// Skin colours win when the skin defines a selection background; otherwise the system
		// list-selection colour (focused) and light shadow (unfocused) are used.
		Skinner.SkinStyle skinStyle = Skinner.getInstance().getStyleFromControl(this);
		if(skinStyle.getBackgroundColorSelect()!=null) {
			bgSelect = skinStyle.getBackgroundColorSelect();
			bgSelect2 = skinStyle.getInactiveBackgroundColorSelect();
		} else {
			bgSelect = this.getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
			bgSelect2 = this.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		}
		
		// Whatever image is still on the label when it is disposed is disposed with it; images
		// replaced earlier through setImage are not released here.
		thumb.addDisposeListener(
				new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						Label label = (Label)e.widget;
						Image image = label.getImage();
						if(image!=null) {
							label.setImage(null);
							image.dispose();
						}
					}
				}
		);
		
		this.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				
				Color bgColor = null;
				// Unselected leaves bgColor null, so no fill is drawn and both children get a null
				// background, returning them to their default.
				if(selected) {
					if(getParent().isFocusControl()) {
						bgColor=bgSelect;
					} else {
						bgColor=bgSelect2;
					}
				}
				
				if(bgColor!=null) {
					gc.setBackground(bgColor);
					gc.fillRectangle(e.x, e.y, e.width, e.height);
				}
				thumb.setBackground(bgColor);
				caption.setBackground(bgColor);
			}
		});
		
	}

	public Image getImage() {
		return this.thumb.getImage();
	}

	public void setImage(Image image) {
		this.thumb.setImage(image);
		// layout(false) re-lays out the children without flushing cached sizes.
		this.layout(false);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		// redraw queues a paint, which is where the selection colour is actually applied.
		redraw();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Control#addMouseListener(org.eclipse.swt.events
	 * .MouseListener)
	 */
	@Override
	public void addMouseListener(final MouseListener listener) {
		super.addMouseListener(listener);

		// Events from the image or caption are rewritten so e.widget is this tile, letting the
		// listener treat child clicks like clicks on the tile. Only mouseDown and mouseDoubleClick
		// are forwarded; each call adds a new adapter to both children.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				e.widget = ((Control)e.widget).getParent();
				listener.mouseDown(e);
			}

			public void mouseDoubleClick(MouseEvent e) {
				e.widget = ((Control)e.widget).getParent();
				listener.mouseDoubleClick(e);
			}
		};

		thumb.addMouseListener(mouseAdapter);
		caption.addMouseListener(mouseAdapter);
	}

	/**
	 * Text de la Caption
	 * 
	 * @param text
	 */
	public void setCaptionText(String text) {
		this.caption.setText(text);
		this.layout();
	}

	/**
	 * Text et Icone de la Caption
	 * 
	 * @param text
	 */
	public void setCaptionTextAndIcon(String text, Image image, boolean isPlaying) {
		// Image is set before the text so the layout triggered by setCaptionText accounts for the
		// new icon.
		this.caption.setImage(image);
		this.setCaptionText(text);

		if(isPlaying) {
			// Playing items are greyed; any other state restores the colour captured in the
			// constructor.
			this.caption.setForeground(this.caption.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		} else {
			this.caption.setForeground(fgCaption);
		}
	}

	
	public void activateHoverHelp(ToolTipTracker toolTipTracker) {
		// Hover help is tied to the image label only, not the caption.
		toolTipTracker.activateHoverHelp(thumb);
	}

	
	public void setToolTipThumb(String tipText) {
		// Tip text is stored as widget data under DATAKEYTOOLTIP on the same label that
		// activateHoverHelp registers.
		this.thumb.setData(DATAKEYTOOLTIP, tipText);
	}

		
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Control#setMenu(org.eclipse.swt.widgets.Menu)
	 */
	@Override
	public void setMenu(Menu menu) {
		super.setMenu(menu);
		// Children get the same menu so a right-click on the image or caption opens it too.
		this.thumb.setMenu(menu);
		this.caption.setMenu(menu);
	}
}
