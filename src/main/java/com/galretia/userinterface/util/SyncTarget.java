/*
 * Builds a side-tab drop target: on the Mac a skinned composite with a hand cursor, elsewhere an
 * icon label with a tooltip inside that composite. A press followed by a release on that widget
 * switches the top UI to the "DEVICE" tab. When the main pane is a MediaLibUI, the composite also
 * takes file drags as links, with no drag-over feedback. update() swaps the label icon for the
 * current device format's image, and the enabled state goes to the label when it exists, otherwise
 * to the composite. On non-Mac platforms createUI must run before setImage or update, since both
 * use targetLabel.
 */
package com.galretia.userinterface.util;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The synchronize target: an icon (a skinned area on the Mac) that switches to the
 * device tab when clicked and accepts dropped files.
 */
public final class SyncTarget extends SideTabItem {

    private Label targetLabel;

    private DropTarget dropTarget;

    private Composite targetComp;
    
    /**
     * Set on mouse down and cleared once the tab switch runs on mouse up, so a release switches
     * tabs only after this listener has seen a press.
     */
    private boolean mouseDown = false;


    public SyncTarget(MainPane mainPaneUI, SideTab sideTabUI) {
        super(mainPaneUI, sideTabUI);
    }

    @Override
    public void changeLanguage() {
    }

    @Override
    public void createUI() {

        // Without a Composite control nothing is built and every widget field stays null, so
        // isEnabled then returns true and setEnabled does nothing.
        if (!(getControl() instanceof Composite)) {
            return;
        }

        Composite parent = (Composite) getControl();
        // The same zero-margin layout object is also given to targetComp below.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        parent.setLayout(layout);

        targetComp = new Composite(parent, SWT.NONE);
        // The Mac gets the "syncTarget" skin and no label; other platforms get an unnamed skin
        // plus the label created further down.
        if (SystemProperties.isMac()) {
            Skinner.getInstance().skinThis("syncTarget", targetComp);
        } else {
            Skinner.getInstance().skinThis(null, targetComp);
        }
        targetComp.setLayout(layout);
        targetComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        if (SystemProperties.isMac()) {
            targetComp.setCursor(CursorStock.getCursor(targetComp.getDisplay(), SWT.CURSOR_HAND));

            targetComp.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    mouseDown = true;
                }

                @Override
                public void mouseUp(MouseEvent e) {
                    if (mouseDown) {
                        getMainPaneUI().getTopUI().switchTab("DEVICE", null);
                        mouseDown = false;
                    }
                }
            });

        } else {
            targetLabel = new Label(targetComp, SWT.NONE);
            Skinner.getInstance().skinThis(null, targetLabel);
            targetLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            targetLabel.setImage(UIUtil.getIcon(getMainPaneUI().getShell().getDisplay(), "128-target.png"));
            targetLabel.setCursor(CursorStock.getCursor(targetLabel.getDisplay(), SWT.CURSOR_HAND));

            targetLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.SyncTargetToolTip"));
            Skinner.getInstance().skinThis(null, targetLabel);

            attachFocusListeners(targetLabel);

            targetLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    mouseDown = true;
                }

                @Override
                public void mouseUp(MouseEvent e) {
                    if (mouseDown) {
                        getMainPaneUI().getTopUI().switchTab("DEVICE", null);
                        mouseDown = false;
                    }
                }
            });
        }

        if (getMainPaneUI() instanceof MediaLibUI) {
            // createDropTarget may return null; then no listener is attached and getDropTarget
            // returns null.
            dropTarget = getMediaLibUI().createDropTarget(getTarget(), DND.DROP_LINK);
            if (dropTarget != null) {
                dropTarget.addDropListener(new DropTargetAdapter() {
                    public void dragOver(DropTargetEvent event) {
                        // Only file transfers are forced to link with no feedback; other data
                        // types keep whatever detail the event already carried.
                        if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                            event.feedback = DND.FEEDBACK_NONE;
                            event.detail = DND.DROP_LINK;
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage("$ui.SyncTargetTitle");
    }

    @Override
    public boolean hasFocus() {
        return false;
    }

    private Composite getTarget() {
        return targetComp;
    }

    public void setImage(String path) {
        // Does nothing on the Mac, where targetLabel is never created.
        if (!SystemProperties.isMac()) {
            targetLabel.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell().getDisplay(), path));
        }
    }

    @Override
    public DropTarget getDropTarget() {
        return dropTarget;
    }

    @Override
    public void update() {

        DeviceInstance currentDeviceInstance = getMainPaneUI().getTopUI().getCurrentDeviceInstance();
        // With no current device, or a device without a format, the icon is left unchanged.
        if (currentDeviceInstance == null) {
            return;
        }

        DeviceFormat df = currentDeviceInstance.getDeviceFormat();
        if (df == null) {
            return;
        }

        if (!SystemProperties.isMac()) {
            // Redraw is suspended on the parent so it repaints once, after the new image is in
            // place.
            targetLabel.getParent().setRedraw(false);
            // Every "250-" in the format's image name becomes "100-", so for example "250-x.png"
            // loads "100-x.png".
            targetLabel.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell().getDisplay(), df.getImage().replace(
                    "250-", "100-")));
            targetLabel.getParent().setRedraw(true);
        }
    }

    @Override
    public boolean isEnabled() {
        // The label is checked first because on non-Mac platforms it is the widget the user
        // clicks; disposed or absent widgets fall through, and true is the default.
        if (targetLabel != null && !targetLabel.isDisposed()) {
            return targetLabel.isEnabled();

        } else if (targetComp != null && !targetComp.isDisposed()) {
            return targetComp.isEnabled();

        } else {
            return true;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Mirrors isEnabled: only the first live widget of label, then composite, is changed.
        if (targetLabel != null && !targetLabel.isDisposed()) {
            targetLabel.setEnabled(enabled);

        } else if (targetComp != null && !targetComp.isDisposed()) {
            targetComp.setEnabled(enabled);
        }
    }

    private MediaLibUI getMediaLibUI() {
        return (MediaLibUI) getMainPaneUI();
    }
}
