/*
 * Lists the actions a wallet view offers on its current item and on the wallet as a whole:
 * refresh, sync, stop, scheduling, reordering, delete, edit, filtering and history. It also gives
 * access to the top-level editor UI.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.uimain.MainEditorUI;

public interface IWalletUI {

	MainEditorUI getTopUI();

	public void refreshCurrent(boolean updateNews);

	public void syncCurrent(boolean syncFull, boolean updateNews);

	public void stopAll();

	public void scheduleWallet();

	void upCurrent();

	void downCurrent();

	void deleteCurrent();

	void editCurrent();

	void scheduleCurrent();

	void filterCurrent();

	void editHistoryCurrent();
}
