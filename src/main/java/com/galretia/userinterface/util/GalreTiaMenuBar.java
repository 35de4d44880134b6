package com.galretia.userinterface.util;

/**
 * This interface allows to change menu labels when language changes without recreating the full menu
 *
 */
public interface GalreTiaMenuBar {

	/**
	 * Implementations relabel existing menu items in place for the current language.
	 */
	public void changeLanguage();
	
}
