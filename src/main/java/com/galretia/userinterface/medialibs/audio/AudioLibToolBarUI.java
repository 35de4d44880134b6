/*
 * Audio toolbar that adds two optional items after the shared media-library groups. One is a check
 * item that toggles AudioLibUI's list. The other is a button that opens the CD rip dialog. A
 * system feature switch decides whether each item is shown. The show-all state is stored under its
 * own audio key.
 */
package com.galretia.userinterface.medialibs.audio;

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

/**
 * Toolbar manager for the media center.
 */
public final class AudioLibToolBarUI extends MediaLibToolBarUI {

    /**
     * Thumbnail controls
     */
    private boolean thumbnails = false;

    /**
     * Show the thumbnails/list of media.
     */
    private ToolItem itemList;

    /**
     * Cd rip control
     */
    private ToolItem itemCdRip;

    public AudioLibToolBarUI(MainEditorUI topUI, AudioLibUI audioLibUI) {
        super(topUI, audioLibUI);
        setPlayerControls(true);
        // Must be set before populateToolBar runs, because populateSpecificToolBar reads the flag
        // only once.
        setThumbnailsControl(SystemProperties.getInstance().hasFeatureThumbnails());
    }

    @Override
    protected void populateSpecificToolBar(ToolBar toolBar) {

        if (thumbnails) {
            createThumbnailsControls(toolBar);
        }

        // Adds its own separator before the CD rip item, whether or not the thumbnails item was
        // created.
        if (SystemProperties.getInstance().hasFeatureCdRip()) {

            new ToolItem(toolBar, SWT.SEPARATOR);

            createCdRipControls(toolBar);
        }
    }

    @Override
    protected String getShowAllProperties() {
        return "AUDIOLIBSHOWALL";
    }

    protected void createThumbnailsControls(ToolBar toolBar) {
        // The first setSelection(true) is overwritten a few lines below. The final state is the
        // opposite of AUDIOLIBLISTVISIBLE, which defaults to true, so with the property unset the
        // item starts unchecked.
        itemList = new ToolItem(toolBar, SWT.CHECK);
        itemList.setSelection(true);
        itemList.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-thumbnails.png"));
        UIUtil.setHotImage(toolBar, itemList, "24-thumbnails-hot.png");
        itemList.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Thumbnails"));
        itemList.setSelection(!ApplicationProperties.getInstance().getBooleanValue(true, "AUDIOLIBLISTVISIBLE"));
        itemList.addSelectionListener(new SelectionAdapter() {
            // The cast holds because the constructor accepts only an AudioLibUI as the tab.
            public void widgetSelected(SelectionEvent event) {
                ((AudioLibUI) getMediaLibUI()).toggleList();
            }
        });
    }

    public void setThumbnailsControl(boolean thumbnails) {
        this.thumbnails = thumbnails;
    }

    protected void createCdRipControls(ToolBar toolBar) {
        itemCdRip = new ToolItem(toolBar, SWT.PUSH);
        itemCdRip.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-cdrip.png"));
        UIUtil.setHotImage(toolBar, itemCdRip, "24-cdrip-hot.png");
        itemCdRip.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.CdRip"));
        itemCdRip.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // The button is disabled before openDialog and turned back on after it returns. It
                // is re-enabled only if the item was not disposed in the meantime.
                itemCdRip.setEnabled(false);
                CdRipDialog.openDialog(getTopUI().getShell(), getTopUI());
                if (!itemCdRip.isDisposed()) {
                    itemCdRip.setEnabled(true);
                }
            };
        });
    }
}
