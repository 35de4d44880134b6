package com.galretia.userinterface.util;

import java.util.Hashtable;

/**
 * Settings for one skin. Setters store values as given, with no range or null checks. The style
 * ints take the constants declared here.
 */
public final class Skin {
	private String id;
	private String name;
	private Hashtable<String, String> skinStyles;
	private Hashtable<String, Gradient> gradients;
	private IIconFilter iconFilter;
	/**
	 * Values for tabStyle; classic is the default.
	 */
	public static final int TABSTYLECLASSIC = 0;
	public static final int TABSTYLEALTERNATIVE = 1;
	public static final int TABSTYLEALTERNATIVE2 = 2;
	public static final int TABSTYLEALTERNATIVE3 = 3;
	public static final int TABSTYLEALTERNATIVE4 = 4;

	/**
	 * @return the tabDecor
	 */
	public String getTabDecor() {
		return tabDecor;
	}

	/**
	 * @param tabDecor the tabDecor to set
	 */
	public void setTabDecor(String tabDecor) {
		this.tabDecor = tabDecor;
	}

	private int tabStyle = Skin.TABSTYLECLASSIC;
	/**
	 * Default decoration string, kept when setTabDecor is never called.
	 */
	private String tabDecor = "%1";
	
	/**
	 * Values for toolbarStyle, 0 or 1; classic is the default.
	 */
	public static final int TOOLBARSTYLECLASSIC = 0;
	public static final int TOOLBARSTYLEALTERNATIVE = 1;
	
	private int toolbarStyle = Skin.TOOLBARSTYLECLASSIC;
	
	/**
	 * Defaults place favorites and the device summary on the left and the toolbar on top.
	 */
	private PositionType.PositionID favoritPos = PositionType.PositionID.Left;
	
	private PositionType.PositionID toolbarPos = PositionType.PositionID.Top;

	private PositionType.PositionID devicesummaryPos = PositionType.PositionID.Left;

	/**
	 * @return the maxTabWidth
	 */
	public int getMaxSideTabWidth() {
		return maxTabWidth;
	}

	/**
	 * @param maxTabWidth the maxTabWidth to set
	 */
	public void setMaxSideTabWidth(int maxTabWidth) {
		this.maxTabWidth = maxTabWidth;
	}

	/**
	 * @return the minTabWidth
	 */
	public int getMinSideTabWidth() {
		return minTabWidth;
	}

	/**
	 * @param minTabWidth the minTabWidth to set
	 */
	public void setMinSideTabWidth(int minTabWidth) {
		this.minTabWidth = minTabWidth;
	}


	/**
	 * Defaults are 170 for the minimum and -1 for the maximum. Nothing here keeps the minimum
	 * below the maximum.
	 */
	private int minTabWidth = 170;
	
	private int maxTabWidth = -1;
	
	/**
	 * Values for menuBarStyle, 0 to 2; classic is the default.
	 */
	public static final int MENUBARSTYLECLASSIC = 0;
	public static final int MENUBARSTYLEPOPUP = 1;
	public static final int MENUBARSTYLENONE = 2;
	private int menuBarStyle = Skin.MENUBARSTYLECLASSIC;
	
	/**
	 * @return the menuBarStyle
	 */
	public int getMenuBarStyle() {
		return menuBarStyle;
	}

	/**
	 * @param menuBarStyle the menuBarStyle to set
	 */
	public void setMenuBarStyle(int menuBarStyle) {
		this.menuBarStyle = menuBarStyle;
	}
	
	/**
	 * @return the devicesummaryPos
	 */
	public PositionType.PositionID getDeviceSummaryPosition() {
		return devicesummaryPos;
	}

	/**
	 * @param devicesummaryPos the devicesummaryPos to set
	 */
	public void setDeviceSummaryPosition(PositionType.PositionID devicesummaryPos) {
		this.devicesummaryPos = devicesummaryPos;
	}

	/**
	 * Only id and name are set here. Styles, gradients and the icon filter stay null until their
	 * setters run.
	 */
	public Skin(String theId, String theName) {
		this.id = theId;
		this.name = theName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the skinStyles
	 */
	public Hashtable<String, String> getSkinStyles() {
		// Returns the stored table rather than a copy, so changes made through it affect this
		// skin. Null until setSkinStyles runs.
		return skinStyles;
	}

	/**
	 * @return the gradients
	 */
	public Hashtable<String, Gradient> getGradients() {
		// Returns the stored table rather than a copy. Null until setGradients runs.
		return gradients;
	}

	/**
	 * @param skinStyle the skinStyles to set
	 */
	public void setSkinStyles(Hashtable<String, String> skinStyle) {
		this.skinStyles = skinStyle;
	}

	/**
	 * @param gradients the gradients to set
	 */
	public void setGradients(Hashtable<String, Gradient> gradients) {
		this.gradients = gradients;
	}

	
	public void setTabStyle(int tabStyle) {
		this.tabStyle = tabStyle;
	}
	
	
	public int getTabStyle() {
		return tabStyle;
	}

	/**
	 * @return the favoritPos
	 */
	public PositionType.PositionID getFavoritePosition() {
		return favoritPos;
	}

	/**
	 * @param theFavoritPos the favoritPos to set
	 */
	public void setFavoritePosition(PositionType.PositionID theFavoritPos) {
		this.favoritPos = theFavoritPos;
	}
	
	/**
	 * @return the toolbarPos
	 */
	public PositionType.PositionID getToolbarPosition() {
		return toolbarPos;
	}

	/**
	 * @param toolbarPos the toolbarPos to set
	 */
	public void setToolbarPosition(PositionType.PositionID toolbarPos) {
		this.toolbarPos = toolbarPos;
	}

	/**
	 * @return the iconFilter
	 */
	public IIconFilter getIconFilter() {
		return iconFilter;
	}

	/**
	 * @param iconFilter the iconFilter to set
	 */
	public void setIconFilter(IIconFilter iconFilter) {
		this.iconFilter = iconFilter;
	}

	/**
	 * @return the toolbarStyle
	 */
	public int getToolbarStyle() {
		return toolbarStyle;
	}

	/**
	 * @param toolbarStyle the toolbarStyle to set
	 */
	public void setToolbarStyle(int toolbarStyle) {
		this.toolbarStyle = toolbarStyle;
	}

	
	private boolean webBrowserUIRounded = false;

	/**
	 * @param theWebBrowserUIRounded the rounded to set
	 */
	public void setWebBrowserUIRounded(boolean theWebBrowserUIRounded) {
		this.webBrowserUIRounded = theWebBrowserUIRounded;
	}

	/**
	 * @return the WebBrowserUIRounded
	 */
	public boolean isWebBrowserUIRounded() {
		return webBrowserUIRounded;
	}

	private boolean menuBarHideViewItem = false;

	public void setMenuBarHideViewItem(boolean menuBarHideViewItem) {
		this.menuBarHideViewItem = menuBarHideViewItem;
	}

	public boolean getMenuBarHideViewItem() {
		return menuBarHideViewItem;
	}

	private boolean webBrowserUIToolbar = false;

	/**
	 * @param theWebBrowserUIToolbar the toolbar to set
	 */
	public void setWebBrowserUIToolbar(boolean theWebBrowserUIToolbar) {
		this.webBrowserUIToolbar = theWebBrowserUIToolbar;
	}

	/**
	 * @return the WebBrowserUIToolbar
	 */
	public boolean hasWebBrowserUIToolbar() {
		return webBrowserUIToolbar;
	}
}
