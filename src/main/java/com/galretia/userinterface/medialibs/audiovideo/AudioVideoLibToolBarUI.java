/*
 * Builds the audio/video library toolbar, adding an optional thumbnails toggle and an optional
 * CD-rip button after the base class controls, each chosen by a system feature flag. The
 * thumbnails flag is fixed in the constructor and read later in populateSpecificToolBar. The
 * toggle persists nothing itself: it asks the library UI to toggle its list. The rip button opens
 * the rip dialog against the main window's shell.
 */
package com.galretia.userinterface.medialibs.audiovideo;

import com.galretia.userinterface.cdrip.CdRipDialog;
import com.galretia.userinterface.medialibs.MediaLibToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class AudioVideoLibToolBarUI extends MediaLibToolBarUI {

	private ToolItem itemList;

	private boolean thumbnails;

	private ToolItem itemCdRip;

	public AudioVideoLibToolBarUI(MainEditorUI mainEditorUI, AudioVideoLibUI audioVideoLibUI) {
		super(mainEditorUI, audioVideoLibUI);

		// Player controls are always enabled for this library, while the thumbnails toggle depends
		// on the feature flag read just below.
		setPlayerControls(true);

		thumbnails = false;

		setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());

	}

	@Override
	protected String getShowAllProperties() {
		return "AUDIOVIDEOLIBSHOWALL";
	}

	@Override
	protected void populateSpecificToolBar(ToolBar toolBar) {

		// hasThumbnails reflects the value set in the constructor, so the toggle appears only when
		// the thumbnails feature was on at construction time.
		if (hasThumbnails()) {
			createThumbnailsControls(toolBar);
		}
		if (SystemProperties.getInstance().hasFeatureCdRip()) {
			// The separator is added only together with the rip button, so no separator is left
			// dangling when the feature is off.
			new ToolItem(toolBar, SWT.SEPARATOR);
			createCdRipControls(toolBar);
		}

	}

	protected void createThumbnailsControls(ToolBar toolBar) {
		itemList = new ToolItem(toolBar, SWT.CHECK);
		itemList.setSelection(true);
		itemList.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-thumbnails.png"));
		UIUtil.setHotImage(toolBar, itemList, "24-thumbnails-hot.png");
		itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
		// This overrides the selection set above, so the saved property decides the state: the
		// item is checked when the list is hidden. The property defaults to true (list visible),
		// so a fresh setup shows the item unchecked.
		itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true,
				"AUDIOVIDEOLIBLISTVISIBLE"));
		itemList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				((AudioVideoLibUI) getMediaLibUI()).toggleList();
			}
		});
	}

	/**
	 * Has an effect only if called before populateSpecificToolBar builds the controls.
	 */
	public void setThumbnailsControl(boolean aBoolean) {
		thumbnails = aBoolean;
	}

	public boolean hasThumbnails() {
		return thumbnails;
	}

	protected void createCdRipControls(ToolBar toolBar) {
		itemCdRip = new ToolItem(toolBar, SWT.PUSH);
		itemCdRip.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-cdrip.png"));
		UIUtil.setHotImage(toolBar, itemCdRip, "24-cdrip-hot.png");
		itemCdRip.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));
		itemCdRip.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The button is disabled while the dialog is open so that a second click cannot
				// start another rip dialog.
				itemCdRip.setEnabled(false);
				CdRipDialog.openDialog(getTopUI().getShell(), getTopUI());
				// The toolbar may be disposed while the dialog is open, and SWT throws an
				// exception when setEnabled is called on a disposed widget, so the button is
				// re-enabled only if it still exists.
				if (!itemCdRip.isDisposed()) {
					itemCdRip.setEnabled(true);
				}
			}
		});
	}
}
