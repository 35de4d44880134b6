package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.MainPane;

import java.util.Vector;

/* 
 * COMPOSANT DE HISTORY.
 */

public abstract class CommandHolder {
	private Vector<String> clipboardState;
	private MainPane pane;
	private String name;

	public CommandHolder(MainPane pane, String name) {
		this.pane = pane;
		this.name = name;
	}
		
	// ROUTINE D'EXECUTION DE LA COMMANDE
	/* package */abstract boolean execute();
	// ROUTINE POUR ANNULER L'EXECUTION DE LA COMMANDE
	
	/* package */abstract void unexecute();
	// ROUTINE POUR REEXECUTER LA COMMANDE
	/* package */abstract void rexecute();

	// SAUVEGARDE LE CLIPBOARD ACTUEL
	public final void saveClipBoard() {
		// Keeps a copy, so later edits to the pane's clipboard leave the saved state unchanged.
		clipboardState = (Vector<String>) pane.getClipboard().clone();
	}

	// REPOSE LE CLIPBOARD
	public final void restoreClipBoard() {
		// Call saveClipBoard first; otherwise the pane gets a null clipboard.
		pane.setClipboard(clipboardState);
	}

	public final String getCommandName() {
		return name;
	}
}
