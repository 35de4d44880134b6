/*
 * Lazily created singleton holding help-menu extensions in registration order. getExtensions
 * returns the live vector, so callers also see extensions registered later.
 */
package com.galretia.userinterface.util;

import java.util.Vector;

public final class MenuExtension {
	private Vector<IMenuExtension> menuextensions = new Vector<IMenuExtension>();
	private static MenuExtension menuExtensionInstance;
	
	private MenuExtension()
	{
		// Default
	}
	
	public static MenuExtension getInstance()
	{
		if(menuExtensionInstance==null)
		{
			menuExtensionInstance = new MenuExtension();
		}
		return menuExtensionInstance;
	}
	
	public void registerExtension(IMenuExtension menuextension)
	{
		// Adding the same extension twice keeps both entries.
		menuextensions.add(menuextension);
	}
	
	public Vector<IMenuExtension> getExtensions()
	{
		return menuextensions;
	}
}
