package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TabItem;

/**
 * This class is a GalreTia tab.
 * It could be a classic SWT-tab or a custom CTab.
 * The style can be changed from the class.
 * 
 */

final public class DDTabItem {

	/**
	 * Holds either a CTabItem or a classic TabItem, depending on the parent folder's tab style.
	 * All text, image and control calls go through this field.
	 */
	private Item tabItem;				// current tab

	private MainTab tab;				// associated MainTab

	private Composite comp;			// associated composite

	private DDTabFolder parent;	// parent tab folder

	private int index;					// index within DDTabFolder

	private int style;					// current item style

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            : parent tab folder
	 * @param style
	 *            : item style
	 * @param index
	 *            : index within folder
	 * @param tab
	 *            : MainTab associated to tab item
	 * @param comp
	 *            : composite associated to the item
	 */
	public DDTabItem(DDTabFolder parent, int style, int index, MainTab tab, Composite comp) {

		// All fields must be set before changeTabStyle, because it reads parent, style, index, tab
		// and comp to create the item.
		this.parent = parent;
		this.comp = comp;
		this.index = index;
		this.tab = tab;
		this.style = style;

		changeTabStyle();

	}

	/**
	 * Updates tab title and icon, using the hover icon when hover is set
	 */
	public void updateTabTitleAndIcon(boolean hover) {

		// tab style 3 renders icon and title as a single image
		if (parent.getTabStyle() == 3) {
			
			// In style 3, the selected tab uses the selection icon when one is defined and
			// non-empty. Otherwise a hovered tab uses the hover icon.
			String icon = tab.getIcon();
			
			boolean hasfocus = parent.getSelectionIndex() == index;

			if (hasfocus && tab.getIconSel() != null && tab.getIconSel().length() > 0)
				icon = tab.getIconSel();
			else if (hover)
				icon = tab.getIconHover();

			Image image;
			
			String titleIcon = null;
			
			if (tab.isTitleVisible()) {
				
				// A title starting with '$' maps to a language-specific image. For example,
				// "$Main.Home" with language code "en" gives "main_home_en.png", and "Main Tab"
				// gives "ui_main_tab.png".
				String lowerTitle = tab.getTitle().toLowerCase();
				
				if (lowerTitle.charAt(0) == '$') {
					lowerTitle = lowerTitle.substring(1);
					titleIcon = lowerTitle.replace('.','_') + "_" + LocaleMessageManager.getInstance().getLangCode() + ".png";
				} else {
					titleIcon = "ui_" + lowerTitle.replace('.','_').replace(' ','_') + ".png";
				}
			}
			
			if ((image = buildTabIcon(icon, titleIcon)) != null) {

				// The text is cleared so only the composed image is shown.
				setText("");

				// buildTabIcon creates a new image on every call. The previous one is disposed
				// once replaced, and never when it is the image just set.
				Image oldImage = getImage();

				setImage(image);

				if (oldImage != null && oldImage != image) {
					oldImage.dispose();
				}

				// the text title is only rendered when no image could be built
			} else {

				// The skin's tab decor wraps the localized title. For example, decor "[%1]" with
				// title "Home" gives "[Home]".
				setText(UIRepository.getInstance().getSkin().getTabDecor().replace("%1", LocaleMessageManager.getInstance().getMessage(tab.getTitle())));

				Image oldImage = getImage();
				setImage(null);

				if (oldImage != null && oldImage != image) {
					oldImage.dispose();
				}

			}

		} else {

			if (tab.isTitleVisible())
				setText(UIRepository.getInstance().getSkin().getTabDecor().replace("%1", LocaleMessageManager.getInstance().getMessage(tab.getTitle())));
			else
				setText("");

			// The image is only replaced when an icon name is given. Otherwise the previous image
			// stays.
			String icon = tab.getIcon();
			if (icon != null && !icon.equals(""))
				setImage(UIUtil.getIcon(comp.getDisplay(), icon));

		}

	}

	/**
	 * Places the icon on the left and the title image on the right, each vertically centered. For
	 * a 16x16 icon and a 60x20 title, the result is 76x20, with the icon at y=2 and the title at
	 * x=16. Returns null when neither image could be loaded. The caller owns the returned image.
	 */
	private Image buildTabIcon(String iconName, String titleIconName) {

		Image iconImage = null;
		Image titleIconImage = null;
		
		int iconWidth = 0;
		int iconHeight = 0;
		int titleIconWidth = 0;
		int titleIconHeight = 0;
		
		if (iconName != null && !iconName.equals("")) {
			iconImage = UIUtil.getIcon(comp.getDisplay(), iconName);
			if (iconImage != null) {
				iconWidth = iconImage.getBounds().width;
				iconHeight = iconImage.getBounds().height;
			}
		}
		
		// getting appropriate icon for title
		if (titleIconName != null && !titleIconName.equals("")) {
			titleIconImage = UIUtil.getIcon(comp.getDisplay(), titleIconName);
			if (titleIconImage != null) {
				titleIconWidth = titleIconImage.getBounds().width;
				titleIconHeight = titleIconImage.getBounds().height;
			}
		}
		
		int imageWidth = iconWidth + titleIconWidth;
		int imageHeight = Math.max(iconHeight, titleIconHeight);
		
		Image image = null;
		
		if (imageWidth != 0 && imageHeight != 0) {
			
			image = new Image(comp.getDisplay(), imageWidth, imageHeight);

			// blitImage returns a new image, so the intermediate one is disposed at each step.
			if (iconImage != null) {
				Image newImage = GCUtils.blitImage(image, iconImage, 0, (imageHeight - iconHeight) / 2);
				image.dispose();
				image = newImage;
			}
			
			if (titleIconImage != null) {
				Image newImage = GCUtils.blitImage(image, titleIconImage, iconWidth, (imageHeight-titleIconHeight) / 2);
				image.dispose();
				image = newImage;
			}
				
			return image;
		}

		return null;
	}

	/**
	 * Recreates the tab item according to the tab style of the parent folder.
	 */
	public void changeTabStyle() {

		// custom CTab style
		if (parent.getTabStyle() > 0) {

			// Custom CTab items take their font from the skin style "main.tabs" when it defines
			// one.
			CTabItem it = new CTabItem(parent.getTabFolderAlternative(), style, index);
			Skinner.SkinStyle skinStyle = Skinner.getInstance().getStyleFromId("main.tabs");

			if (skinStyle != null && skinStyle.getFont() != null)
				it.setFont(skinStyle.getFont());

			tabItem = it;

		} else {

			TabItem it = new TabItem(parent.getTabFolderClassic(), style, index);
			tabItem = it;

		}

		// The composite is reparented so the same content can move between the classic and custom
		// folders when the style changes.
		updateTabTitleAndIcon(false);		
		
		// connect control to item
		comp.setParent(parent.getComposite());
		setControl(comp);

	}

	/**
	 * Sets tab title
	 * 
	 * @param text
	 *            : new text
	 */
	public void setText(String text) {
		tabItem.setText(text);
	}

	/**
	 * Sets tab image
	 * 
	 * @param image
	 *            : new image
	 */
	public void setImage(Image image) {
		tabItem.setImage(image);
	}

	/**
	 * Gets text used for tab.
	 */
	public String getText() {
		return tabItem.getText();
	}

	/**
	 * Gets tab image
	 */
	public Image getImage() {
		return tabItem.getImage();
	}

	/**
	 * Sets composite associated to the tab item
	 * 
	 * @param control
	 */
	private void setControl(Control control) {
		// Item has no setControl, so the call is dispatched on the concrete item type.
		if (tabItem instanceof CTabItem)
			((CTabItem) tabItem).setControl(control);
		else
			((TabItem) tabItem).setControl(control);
	}

	/**
	 * Gets current tab index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Gets MainTab associated to tab
	 */
	public MainTab getTab() {
		return tab;
	}
}
