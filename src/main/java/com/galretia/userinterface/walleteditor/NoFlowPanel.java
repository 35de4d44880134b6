/*
 * Shows a centered panel with a grayed message and a link for when the wallet has no podcasts.
 * Selecting the link moves the top-level UI to the podcasts tab. The panel reads both texts from
 * LocaleMessageManager when it is created, and reads them again on each language change.
 */
package com.galretia.userinterface.walleteditor;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public final class NoFlowPanel extends CenteredMessagePanel {

	/**
	 * Text label
	 */
	private Label noFlowLabel;

	/**
	 * Open flow manager button
	 */
	private Link flowManagerButton;

	/**
	 * Main UI
	 */
	private WalletEditorUI walletUI;

	public NoFlowPanel(Composite comp, int style, WalletEditorUI walletEditorUI) {
		// The superclass receives the ".tree" skin key. It also supplies getContentComp, where
		// both widgets are placed.
		super(comp, style, ".tree");

		this.walletUI = walletEditorUI;

		// The widgets are built only after walletUI is set, because the link listener reads it
		// when clicked.
		create();
	}

	private void create() {

		// Create the centered text
		noFlowLabel = new Label(getContentComp(), SWT.CENTER);
		Skinner.getInstance().skinThis(".grayedbold", noFlowLabel);
		noFlowLabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.WalletNoPodcast"));

		// Create the centered link
		flowManagerButton = new Link(getContentComp(), SWT.CENTER | SWT.WRAP);
		Skinner.getInstance().skinThis(".grayed", flowManagerButton);
		flowManagerButton.setText(LocaleMessageManager.getInstance()
				.getMessage("$ui.PodcastDirectoryLink"));

		// Switch to the podcasts tab when the link is selected
		flowManagerButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				// The lookup goes through walletUI at click time, so the top UI is resolved each
				// time the link fires.
				walletUI.getTopUI().switchTab("PODCASTS", null);
				
			}
			
		});
	}

	/**
	 * Uses the same two message keys as create. Relayout is needed because the new strings can
	 * differ in length.
	 */
	public void changeLanguage() {
		noFlowLabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.WalletNoPodcast"));
		flowManagerButton.setText(LocaleMessageManager.getInstance()
				.getMessage("$ui.PodcastDirectoryLink"));

		getContentComp().layout();
	}
}
