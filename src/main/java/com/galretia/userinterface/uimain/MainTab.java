package com.galretia.userinterface.uimain;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An item in an tab
 *
 */
public final class MainTab {

	// -------------------------- Members --------------------------
	// Identifier
	private String id;
	
	// Title
	private String title;

	// Icon
	private String icon;
	/**
	 * Hover and selected variants of the icon; each can be replaced later through its setter.
	 */
	private String iconHover;
	private String iconSel;

	// Associated class name
	private String className;

	// Parameters
	private Hashtable<String, String> parameters;

	// Subtabs
	private Vector<MainTab> subTabs;
	
	// Show the tab title
	private boolean titleVisible = true;

	// -------------------------- Constructors --------------------------
	/**
	 * Constructor
	 * 
	 * @param id : identifier of the tab
	 * @param title
	 *            the tab title or code
	 * @param icon
	 *            standard icon
	 * @param iconHover
	 *            highlighted icon
	 * @param iconSel
	 *            selected icon
	 * @param className
	 *            the class to be instantiated
	 * @param parameters
	 *            the class parameters
	 * @param subTabs
	 *            set of sub tabs
	 */
	public MainTab(String id, String title, String icon, String iconHover,
			String iconSel, String className,
			Hashtable<String, String> parameters, Vector<MainTab> subTabs) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.iconHover = iconHover;
		this.iconSel = iconSel;
		this.className = className;
		// Parameters and sub tabs are stored by reference, so later changes by the caller show
		// through this tab.
		this.parameters = parameters;
		this.subTabs = subTabs;
	}

	// -------------------------- Public Functions --------------------------
	/**
	 * @return the the tab title or code
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the parameters
	 */
	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @return the icon selected
	 */
	public String getIconSel() {
		return iconSel;
	}

	/**
	 * @return the icon highlighted
	 */
	public String getIconHover() {
		return iconHover;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	// -------------------------- Setters --------------------------
	/**
	 * Set the tab icon
	 * 
	 * @param icon
	 *            standard icon
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Set the highlighted icon
	 * 
	 * @param iconHover
	 *            : the  highlighted icon
	 */
	public void setIconHover(String iconHover) {
		this.iconHover = iconHover;
	}

	/**
	 * Set the selected icon
	 * 
	 * @param iconSel
	 *            the selected icon
	 */
	public void setIconSel(String iconSel) {
		this.iconSel = iconSel;
	}

	/**
	 * Set the tab title
	 * 
	 * @param title
	 *            the tab title or code
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * @return the sub tabs
	 */
	public Vector<MainTab> getSubTabs() {
		return subTabs;
	}

	/**
	 * @return if the tab title is visible
	 */
	public boolean isTitleVisible() {
		// Defaults to true; the constructor does not set it, only setTitleVisible changes it.
		return titleVisible;
	}

	/**
	 * @param titleVisible : if the tab title is visible
	 */
	public void setTitleVisible(boolean titleVisible) {
		this.titleVisible = titleVisible;
	}
}
