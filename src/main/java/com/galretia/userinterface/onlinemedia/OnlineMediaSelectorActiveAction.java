package com.galretia.userinterface.onlinemedia;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.MainPane;

/**
 * Action active dans l'éditeur principal lors de la sélection de média en
 * ligne séléctionné dans la toolbar secondaire
 */
public final class OnlineMediaSelectorActiveAction extends AbstractActiveAction {

	/**
	 * Initialisation de la séléction
	 * 
	 * @param onlineMediaSelector
	 *            tab à l'origine de la séléction
	 */
	public OnlineMediaSelectorActiveAction(MainPane onlineMediaSelector) {
		super(onlineMediaSelector);
		// Every selection made from the online media tab enables search in the main editor.
		setSearchEnabled(true);
	}
}
