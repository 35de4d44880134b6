/*
 * Builds an SWT composite that lets the user pick one of the visible favorite devices, shows
 * whether that device is plugged in or busy, and shows its used and free space. The constructor
 * chooses the widgets from three switches. The skin's toolbar style decides the label and the
 * space layout. The device repository's visible count picks a fixed device icon or a selector. The
 * multi-disk feature picks a drop-down toolbar with a menu rather than an image combo, and a
 * plug-state label rather than a button. `devId` lists the ids in display order, and both the
 * combo indexes and `currentDeviceIndex` point into it, so `favoriteDeviceListChanged` must
 * rebuild it before `setId` can match anything. `showDeviceState` caches the plug, busy and space
 * values and repaints only the parts that changed, while `changeLanguage` repaints all text.
 */
package com.galretia.userinterface.util;

import com.galretia.basetype.DeviceFormat;
import com.galretia.datadispatcher.IFile;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.uimain.IUIPlugin;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.controls.ImageCombo;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class DeviceSelector extends Composite
{
    /**
     * Width in pixels given to the space bar, and in the alternative layout also the width hint of
     * the whole space composite.
     */
    private static final int SPACEBARWIDTH = 80;
    private static final int SPACEBARHEIGHT = 5;
    /**
     * The bar's selection is always a percentage (0 to 100) computed in `showSpaceInfo`, so the
     * maximum must stay 100 for a full disk to fill the bar.
     */
    private static final int SPACEBARMAX = 100;
    /**
     * Compared as percent > 100 * 0.9, so 91 % used turns the free-space text red while 90 % does
     * not.
     */
    private static final double SPACETHRESHOLD = 0.9; // Threshold for color change
    /**
     * Passed to FontData.setHeight, so it is a point size for the small font of the space texts.
     */
    private static final int SPACEFONTHEIGHT = 7;
    private static final int HSPACING = 4; // Spacing between components

    private MainEditorUI mainUI;
    private ImageCombo imgCombo;
    /**
     * Ids (Strings) of the visible favorite devices with a known format, in display order; in
     * combo mode entry i matches combo item i, so both must be rebuilt together.
     */
    private Vector      devId  = new Vector();
    /**
     * Index into `devId` of the current device in multi-disk mode, or -1 when none matched; set by
     * `setId` and by the single-entry menu items.
     */
    private int         currentDeviceIndex = -1;
    private Label       txt;
    private ToolItem    itemDevicePlugged; // Used without the multi-disk feature
    private Label       devicePluggedLabel; // Used with the multi-disk feature
    private ToolItem    itemDevices;
    private Menu        devicesMenu;
    private ProgressBar spaceBar;
    private Label       spaceText;
    /**
     * Last device id the main UI accepted; reapplied through `setId` when a change is refused so
     * the widgets fall back to it.
     */
    private String      deviceId;
    /**
     * Busy and plugged flags cached by `showDeviceState`, which repaints the plug indicator only
     * when one of them differs; busy wins over plugged when drawing.
     */
    private boolean     deviceBusy;
    private boolean     devicePlugged;
    /**
     * Both space values are multiplied by 1000 before formatting; a total of 0 makes
     * `showSpaceInfo` show the texts disabled with no figures.
     */
    private long        totalSpace    = 0L;
    private long        occupiedSpace = 0L;
    /**
     * Foreground of the free-space text after skinning, restored when usage drops back to or below
     * the threshold after being shown in red.
     */
    private Color       spaceTextColor;
    private Label       capacityLabel; // Capacity label of the alternative space info layout
    
    /**
     * Column count of this composite's grid layout, also published through `getColumnCount` so
     * callers can size layouts to match.
     */
    private static final int COLUMNCOUNT   = 3;
    
    /**
     * Steps run in a fixed order: skin and layout, optional default-device label, device selector,
     * plug-state widget, plugin hooks, space info, initial selection, texts. The space widgets
     * must exist before `changeLanguage`, because `showSpaceInfo` dereferences `spaceText` and
     * `spaceBar` without a null check.
     */
    public DeviceSelector(MainEditorUI mui, Composite parent)
    {
        super(parent, SWT.NONE);
        
        Skinner.getInstance().skinThis(".deviceselector", this);
        
        mainUI = mui;
        GridLayout gridLayout = new GridLayout(COLUMNCOUNT, false);
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        setLayout(gridLayout);
        
        // Only create the label when the alternative toolbar style is not used
        if (UIRepository.getInstance().getSkin().getToolbarStyle() != 1)
        {
            txt = new Label(this, 0);
            Skinner.getInstance().skinThis(".label", txt);
            txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        }

        // Only more than one visible device gets a selector; otherwise the else branch shows a
        // fixed icon.
        if (mainUI.getAllRepo().getDeviceRepository().getVisibleCount() > 1)
        {
            if (SystemProperties.getInstance().hasFeatureMultiDisk())
            {
                // Drop-down button: the arrow displays a menu with all favorite devices
                // and their disks

                ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
                Skinner.getInstance().skinThis(null, toolBar);
                
                itemDevices = new ToolItem(toolBar, SWT.DROP_DOWN);
                itemDevices.setImage(UIUtil.getIcon(itemDevices.getDisplay(),"devices/24-other.png"));
                
                itemDevices.addSelectionListener(new SelectionAdapter(){
                    @Override
                    public void widgetSelected(SelectionEvent se)
                    {
                        // With the device manager feature and no listed ids, any click opens the
                        // manager. Otherwise a click on the button body (not the arrow) configures
                        // the device when allowed, and every other click, including the arrow,
                        // opens the device menu.
                        if ( SystemProperties.getInstance().hasFeatureDeviceManager() && devId.size() == 0) 
                            mainUI.manageDevices();
                        else
                        if (se.detail != SWT.ARROW && SystemProperties.getInstance().hasFeatureAllowDeviceConfig()) 
                            mainUI.configureDevice(); 
                        else 
                            showDevicesMenu();
                    }
                });
                
                // Must follow the creation of `itemDevices`, since `updateDeviceItem` does nothing
                // while it is null and the button would keep the generic icon.
                favoriteDeviceListChanged();
            }
            else
            {
                // The combo must exist before `favoriteDeviceListChanged`, whose non-multi-disk
                // path returns at once when `imgCombo` is null.
                imgCombo = new ImageCombo(this, SWT.BORDER | SWT.SMOOTH, ".combo");
                imgCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
                
                favoriteDeviceListChanged();
                
                imgCombo.addSelectionListener(new SelectionAdapter(){
                    @Override
                    public void widgetSelected(SelectionEvent se)
                    {
                        // The arrow only opens the device manager when the combo is empty. A real
                        // selection asks the main UI to switch: on success the new id is
                        // remembered, and on refusal `setId(deviceId)` puts the previous item back
                        // in the combo.
                        if (se.detail == SWT.ARROW)
                        {
                            if ( SystemProperties.getInstance().hasFeatureDeviceManager() && imgCombo.getItemCount() == 0 ) 
                               mainUI.manageDevices();                          
                        }
                        else
                            if (mainUI.changeDevice(getId(), null))
                               deviceId = getId();
                            else
                               setId(deviceId);
                    }
                });
            }
        }
        else
        {
            // At most one visible device: static display of the device, no way to change it
            ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
            Skinner.getInstance().skinThis(null, toolBar);

            itemDevices = new ToolItem(toolBar, SWT.PUSH);
            
            // Each visible favorite with a known format overwrites the icon, tooltip and
            // `deviceId`, so the last such device in the iteration is the one shown.
            Iterator iter = mainUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevices();
            while (iter.hasNext())
            {
                DeviceInstance di = (DeviceInstance) iter.next();
                if ( !di.isVisible())
                    continue;
                
                String id = di.getId();
                DeviceFormat df  = mainUI.getAllRepo().getDeviceRepository().getDeviceById(id);
                if (df != null)
                {
                    itemDevices.setImage(UIUtil.getIcon(getDisplay(), df.getIcon32()));
                    itemDevices.setToolTipText(df.getLocalizedBaseName());
                    
                    // The configure listener is only attached when device configuration is
                    // allowed; otherwise the button does nothing when clicked.
                    if (SystemProperties.getInstance().hasFeatureAllowDeviceConfig())
                        itemDevices.addSelectionListener(new SelectionAdapter(){
                            @Override
                            public void widgetSelected(SelectionEvent se)
                            {
                                mainUI.configureDevice(); 
                            }
                        });
                    
                    deviceId = id;
                    
                }
            }
        }
        
        // Both plug-state widgets are created on `parent`, not on this composite, so they take a
        // cell in the parent's layout next to the selector.
        if (SystemProperties.getInstance().hasFeatureMultiDisk())
        {
            // The plug state is shown as a plain label
            devicePluggedLabel = new Label(parent, SWT.NONE);
            Skinner.getInstance().skinThis(null, devicePluggedLabel);
            
            // Use the first plugin that provides an unplugged image
            Vector plugins = mainUI.getEditor(0).getPlugins();
            String unpluggedImage = "24-device-unplugged.png";
            
            Iterator it = plugins.iterator();
            while (it.hasNext())
            {
                IUIPlugin plugin = (IUIPlugin)it.next();  
                String devUnplugImage   = plugin.getDeviceUnPluggedImage();
                if (devUnplugImage != null)
                {
                    unpluggedImage = devUnplugImage;
                    break;
                }
            }
            
            devicePluggedLabel.setImage(UIUtil.getIcon(getDisplay(), unpluggedImage));
            devicePluggedLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedHint"));
        }
        else
        {
            // Display a plug state button with just icon feedback on the device plug state
            ToolBar plugStateToolBar = new ToolBar(parent, SWT.FLAT);
            Skinner.getInstance().skinThis(null, plugStateToolBar);
            itemDevicePlugged = new ToolItem(plugStateToolBar, 1);
            itemDevicePlugged.setImage(UIUtil.getIcon(getDisplay(), "24-device-unplugged.png"));
            itemDevicePlugged.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedHint"));
            
            if ( SystemProperties.getInstance().hasFeatureAllowDeviceConfig() )
            {
                itemDevicePlugged.addSelectionListener(new SelectionAdapter(){
                    @Override
                    public void widgetSelected(SelectionEvent se)
                    {
                        // A click is ignored while the device is busy.
                        if ( !deviceBusy ) mainUI.configureDevice();
                    }
                });
            }
        }

        // Each plugin of editor 0 receives this selector once, after the plug-state widget exists
        // and before the space info is built.
        Vector plugins = mainUI.getEditor(0).getPlugins();
        Iterator it = plugins.iterator();
        while (it.hasNext())
        {
            IUIPlugin plugin = (IUIPlugin)it.next();  
            plugin.initDeviceSelector(this); 
        }
        
        // Create space info based on skin type
        if (UIRepository.getInstance().getSkin().getToolbarStyle() == 1)
        {
            // Alternative layout: capacity, bar and free space on one row
            createSpaceInfoAlternative();
        }
        else
        {
            // Classic layout: text above progress bar
            createSpaceInfoClassic();
        }
        
        // Retrieve the current device id.
        String currDeviceId = mainUI.getCurrentDevice();
        // With no current device, no combo item or menu index is selected, and the multi-disk
        // button keeps the icon set by `favoriteDeviceListChanged`.
        if (currDeviceId != null) 
            setId(currDeviceId);

        // Paints the plug state and space info from the initial cache (not plugged, total 0), so
        // the space texts start disabled until `showDeviceState` reports a capacity.
        changeLanguage();
    }

    /**
     * Sets a caller-chosen icon and tooltip (the tooltip is a message key resolved through
     * LocaleMessageManager) on whichever plug-state widget exists, the label taking precedence. It
     * runs through `syncExec`, so it can be called from any thread, which blocks until the UI
     * thread has applied it. The cached busy and plugged flags are untouched, so a later
     * `showDevicePlugState` overwrites what this sets.
     */
    public void updateDeviceStateButton (final String icon, final String tooltip)
    {
        // Once the shell is disposed its display cannot run the update, so the call is dropped.
        if (mainUI.getShell().isDisposed()) 
            return;
        
        mainUI.getShell().getDisplay().syncExec(new Runnable(){
            public void run()
            {
                if (devicePluggedLabel != null && !devicePluggedLabel.isDisposed()) 
                {
                    devicePluggedLabel.setImage(UIUtil.getIcon(getDisplay(), icon));
                    devicePluggedLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage(tooltip));
                }
                else
                if (itemDevicePlugged != null && !itemDevicePlugged.isDisposed()) 
                {
                    itemDevicePlugged.setImage(UIUtil.getIcon(getDisplay(), icon));
                    itemDevicePlugged.setToolTipText(LocaleMessageManager.getInstance().getMessage(tooltip));
                }
            }
        });
    }
    
    /**
     * Classic layout: a one-column composite with the free-space text above the bar. The text
     * starts as the label followed by a blank-padded "Gb" placeholder so that `pack` reserves room
     * for a figure before any size is known.
     */
    private void createSpaceInfoClassic()
    {
        Composite composite = new Composite(this, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 1;
        gridLayout.horizontalSpacing = HSPACING;
        gridLayout.verticalSpacing = 1;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Skinner.getInstance().skinThis(".space", composite);
        spaceText = new Label(composite, SWT.CENTER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        spaceText.setLayoutData(data);
        String freeSpaceLabel = LocaleMessageManager.getInstance().getMessage("$ui.FreeSpaceLabel") + " ";
        spaceText.setText(freeSpaceLabel + "      Gb");
        // A new font is built from the system font's first FontData with the small height; fonts
        // created this way are separate resources from the system font.
        FontData[] fontData = getDisplay().getSystemFont().getFontData();
        fontData[0].setHeight(SPACEFONTHEIGHT);
        Font font = new Font(getDisplay(), fontData);
        spaceText.setFont(font);
        spaceText.setForeground(getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        Skinner.getInstance().skinThis(".text", spaceText);
        // Read after skinning so that the skin's ".text" colour, not the info foreground set
        // above, is what gets restored below the threshold.
        spaceTextColor = spaceText.getForeground();
        
        spaceBar = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        spaceBar.setLayoutData(data);
        // The explicit size is only a starting point; `pack` recomputes the bar's size from the
        // layout right after.
        spaceBar.setSize(new Point(SPACEBARWIDTH, SPACEBARHEIGHT));
        Skinner.getInstance().skinThis(".bar", spaceBar);
        spaceBar.setMaximum(SPACEBARMAX);
        spaceBar.pack();
        composite.pack(); 
    }
    
    /**
     * Alternative layout: one row with capacity, bar and free space. The composite grabs
     * horizontal space with a width hint equal to the bar width, and both labels share one small
     * font built from the system font.
     */
    private void createSpaceInfoAlternative()
    {
        Composite composite = new Composite(this, SWT.NONE);
        // 3 columns: capacity_label, progress_bar, free_label
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 1;
        gridLayout.horizontalSpacing = HSPACING;
        composite.setLayout(gridLayout);
        
        GridData compositeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        compositeData.widthHint = SPACEBARWIDTH;
        composite.setLayoutData(compositeData);
        Skinner.getInstance().skinThis(".space", composite);
        
        // Create font for both texts
        FontData[] fontData = getDisplay().getSystemFont().getFontData();
        fontData[0].setHeight(SPACEFONTHEIGHT);
        Font font = new Font(getDisplay(), fontData);
        
        // Column 1: Capacity label (right-aligned)
        capacityLabel = new Label(composite, SWT.NONE);
        // Right-aligned and grabbing space so the capacity text sits against the bar, mirrored by
        // the left-aligned free-space text in column three.
        capacityLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        String capacityText = LocaleMessageManager.getInstance().getMessage("$ui.CapacityLabel") + " ";
        capacityLabel.setText(capacityText + "      Gb");
        capacityLabel.setFont(font);
        
        Skinner.getInstance().skinThis(".text", capacityLabel);
        
        // Column 2: Progress bar
        spaceBar = new ProgressBar(composite, SWT.HORIZONTAL | SWT.SMOOTH);
        spaceBar.setSize(new Point(SPACEBARWIDTH, SPACEBARHEIGHT));
        spaceBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Skinner.getInstance().skinThis(".bar", spaceBar);
        spaceBar.setMaximum(SPACEBARMAX);
        
        // Column 3: Free space label (left-aligned)
        spaceText = new Label(composite, SWT.NONE);
        spaceText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        String freeText = LocaleMessageManager.getInstance().getMessage("$ui.FreeSpaceLabel") + " ";
        spaceText.setText(freeText + "      Gb");
        spaceText.setFont(font);
        spaceText.setForeground(getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        
        Skinner.getInstance().skinThis(".text", spaceText);
        
        // Store the color to restore it once the free space is no longer low
        spaceTextColor = spaceText.getForeground();
        
        spaceBar.pack();
        composite.pack();
    }

    /**
     * Refreshes every localized text: the default-device label when it exists, the plug-state
     * tooltip, and the space texts. It reuses the cached state and does not query the device.
     */
    public void changeLanguage()
    {
        if (txt != null) 
            txt.setText(LocaleMessageManager.getInstance().getMessage("$ui.DefaultDevice"));
        
        showDevicePlugState();
        showSpaceInfo();        
    }

    /**
     * In combo mode the id comes from `devId` at the combo's selection index, so a selection must
     * exist; in the other modes it is the remembered `deviceId`.
     */
    private String getId()
    {
        if (imgCombo != null)
            return (String) devId.get(imgCombo.getSelectionIndex());
        return deviceId;
    }

    /**
     * Applies a device id to the selector and stores it in `deviceId`. Multi-disk:
     * `currentDeviceIndex` becomes the id's position in `devId` (for example 1 for "b" in [a, b])
     * and the button icon follows; an unknown id leaves the index at -1 and the icon unchanged.
     * Combo mode: the matching item is selected, or the selection is cleared when none matches.
     */
    public void setId(String id)
    {
        if ( SystemProperties.getInstance().hasFeatureMultiDisk() )
        {
            boolean found = false;
            
            currentDeviceIndex = -1;
            deviceId = id;
            
            for (int ii = 0; ii < devId.size(); ii++)
            {
                String s = (String) devId.get(ii);
                if (s.equals(id))
                {
                    currentDeviceIndex = ii;
                    found = true;
                    break;
                }
            }
            
            if (found) updateDeviceItem(currentDeviceIndex);
        }
        else
        {
            deviceId = id;
            
            // Covers the static single-device mode, where there is no combo and only `deviceId` is
            // updated.
            if (imgCombo == null || imgCombo.isDisposed())
                return;

            boolean found = false;
            
            for (int ii = 0; ii < devId.size(); ii++)
            {
                String s = (String) devId.get(ii);
                if (s.equals(id))
                {
                    imgCombo.select(ii);
                    found = true;
                    break;
                }
            }
            if (!found) imgCombo.clearSelection();
        }
    }
    
    /**
     * Rebuilds the menu on every opening, disposing the previous one, so it always matches the
     * current `devId`. The item's bottom-left corner, which is relative to the toolbar, is mapped
     * to display coordinates so the menu opens just under the button; for example, bounds (10, 0,
     * w, 24) give (10, 24) before mapping.
     */
    private void showDevicesMenu()
    {
        if (devicesMenu != null) devicesMenu.dispose();
        
        ToolBar toolBar = itemDevices.getParent();
        Rectangle itemBounds = itemDevices.getBounds();
        Point pt = new Point(itemBounds.x, itemBounds.y + itemBounds.height);
        
        devicesMenu = new Menu(toolBar);
        
        createDeviceItems(devicesMenu);
        
        pt = toolBar.getDisplay().map(toolBar, null, pt);
        devicesMenu.setLocation(pt.x, pt.y);
        devicesMenu.setVisible(true);
    }
    
    /**
     * Adds entries for each visible favorite in `devId` that has a known format. `nbDevices` walks
     * in step with the iterator and is incremented on every path, including skipped devices, so
     * `localDeviceId`, `idTest` and `menuDeviceIndex` always refer to the element that
     * `iter.next()` returns.
     */
    private void createDeviceItems(Menu devicesMenu)
    {
        int nbDevices = 0;
        
        Iterator iter = devId.iterator();
        while (iter.hasNext())
        {
            final String localDeviceId = (String) devId.get(nbDevices);
            final int menuDeviceIndex = nbDevices;
            final String idTest        = (String) devId.get(nbDevices);
            
            DeviceInstance di = mainUI.getFavoriteDevice((String) iter.next());
            if (di == null || !di.isVisible()) 
            {
                ++nbDevices;
                continue;
            }
            
            DeviceFormat df = mainUI.getAllRepo().getDeviceRepository().getDeviceById(di.getId());
            if (df != null)
            {
                // A device with several roots gets one menu entry per disk

                IFile[] installDirectory = di.getRoots();
                // A device without roots gets one entry that switches the device. A device with
                // roots gets one entry per root, labelled "name - root name", that selects that
                // disk.
                if (installDirectory == null || installDirectory.length == 0)
                {
                    MenuItem deviceItem = new MenuItem(devicesMenu, SWT.PUSH);
                    deviceItem.setText(df.getLocalizedBaseName());
                    // Menu icons reuse the 32-pixel icon path with "32-" replaced by "24-", so the
                    // matching 24-pixel file must exist next to it.
                    deviceItem.setImage(UIUtil.getIcon(
                        getDisplay(),
                        df.getIcon32().replace("32-", "24-")));
                    deviceItem.addSelectionListener(new SelectionAdapter()
                    {
                        public void widgetSelected(SelectionEvent event)
                        {
                            // The switch is attempted only when the device is not busy; if it is
                            // busy or the main UI refuses, `setId` reapplies the previous
                            // `deviceId`.
                            if (!deviceBusy && mainUI.changeDevice(localDeviceId, null))
                            {
                                deviceId = localDeviceId;

                                currentDeviceIndex = menuDeviceIndex;
                            }
                            else
                            {
                                // Restore old item if we changed its selection state
                                setId(deviceId);
                            }
                        }
                    });
                }
                else
                {
                    for (int ii = 0; ii < installDirectory.length; ii++)
                    {
                        final DeviceInstance capturedDeviceInstance = di;
                        final int capturedDiskIndex = ii;
                        
                        MenuItem deviceItem = new MenuItem(devicesMenu, SWT.PUSH);
                        deviceItem.setText(df.getLocalizedBaseName() + " - " + installDirectory[ii].getName());
                        deviceItem.setImage(UIUtil.getIcon(
                            getDisplay(),
                            df.getIcon32().replace("32-", "24-")));
                        deviceItem.addSelectionListener(new SelectionAdapter()
                        {
                            public void widgetSelected(SelectionEvent event)
                            {
                                if (!deviceBusy)
                                {
                                    // For the current device only the disk changes. Otherwise the
                                    // device is switched first, and the disk is changed only if
                                    // that switch succeeded. Nothing happens while busy or after a
                                    // refused switch.
                                    if ( mainUI.isCurrentDevice(capturedDeviceInstance) )
                                    {
                                       mainUI.changeDisk(capturedDeviceInstance, capturedDiskIndex);
                                    }
                                    else
                                    {
                                       if ( mainUI.changeDevice(capturedDeviceInstance) )
                                       {
                                          deviceId = idTest;
                                          
                                          mainUI.changeDisk(capturedDeviceInstance, capturedDiskIndex);
                                       }
                                    }
                                }
                            }
                        });
                    }
                }
            }
            ++nbDevices;
        }
    }

    /**
     * Rebuilds `devId` from the visible favorites with a known format, keeping the previously
     * selected id when it is still listed. In combo mode the combo items are rebuilt in the same
     * order with small and 32-pixel icons. In multi-disk mode, if the old id is gone, `setId`
     * leaves the index at -1 and the final `updateDeviceItem(-1)` shows the generic icon.
     */
    public void favoriteDeviceListChanged()
    {
        DeviceFormat df = null;
        
        if ( SystemProperties.getInstance().hasFeatureMultiDisk() )
        {
            String id = null;
            if (currentDeviceIndex >= 0)
               id = (String) devId.get(currentDeviceIndex);

            // The selected id was captured above because clearing `devId` invalidates
            // `currentDeviceIndex` as a position.
            devId.removeAllElements();

            Iterator iter = mainUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevices();
            while (iter.hasNext())
            {
               DeviceInstance di = (DeviceInstance) iter.next();
               
               if (!di.isVisible())
                  continue;
               
               df = mainUI.getAllRepo().getDeviceRepository().getDeviceById(di.getId());
               if (df != null)
                  devId.add(df.getId());
            }

            if (id != null)
                setId(id);    
        }
        else
        {
            // Static single-device mode has no combo, so there is nothing to rebuild.
            if (imgCombo == null)
                return;
            
            String id = null;
            if (imgCombo.getSelectionIndex() >= 0)
               id = (String) devId.get(imgCombo.getSelectionIndex());

            imgCombo.removeAll();
            devId.removeAllElements();
            
            Iterator iter = mainUI.getAllRepo().getFavoriteDeviceRepository().getFavoriteDevices();
            while (iter.hasNext())
            {
                DeviceInstance di = (DeviceInstance) iter.next();
                if (!di.isVisible())
                    continue;
                
                df = mainUI.getAllRepo().getDeviceRepository().getDeviceById(di.getId());
                if (df != null)
                {
                    devId.add(df.getId());
                    imgCombo.add(df.getLocalizedBaseName(), UIUtil.getIcon(getDisplay(), df.getIcon()), UIUtil.getIcon(getDisplay(), df.getIcon32()));
                }
            }

             if (id != null) setId(id);    
        }
        
        // In combo and static modes `itemDevices` is either null or already set, so this mainly
        // refreshes the multi-disk drop-down icon.
        updateDeviceItem(currentDeviceIndex);
    }

    /**
     * Any plugin of the "DEVICE" pane whose `overrideDevicePlugState` returns true stops the
     * default drawing, and the remaining plugins are not asked. Otherwise the indicator shows busy
     * first, then plugged, then unplugged, from the cached flags.
     */
    private void showDevicePlugState()
    {
        //
        // Allow the UI plugins of the device section to override the
        // default behavior
        //
        MainPane devicePane = mainUI.getEditorFromId( "DEVICE" );
        if (devicePane != null)
        {
            Vector plugins = devicePane.getPlugins();

            Iterator it = plugins.iterator();
            while (it.hasNext())
            {
                IUIPlugin plugin = (IUIPlugin)it.next();
                if (plugin.overrideDevicePlugState())
                    return;
            }
        }
        
        if ( SystemProperties.getInstance().hasFeatureMultiDisk() )
        {
            // Returns quietly if the widget was never created or is already disposed, which can
            // happen when the parent is torn down first.
            if (devicePluggedLabel == null || devicePluggedLabel.isDisposed()) 
                return;   
            
            if (deviceBusy)
            {
                devicePluggedLabel.setImage(UIUtil.getIcon(getDisplay(), "24-device-busy.png"));
                devicePluggedLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DevicePluggedAndBusy"));
            }
            else if (devicePlugged)
            {
                devicePluggedLabel.setImage(UIUtil.getIcon(getDisplay(), "24-device.png"));
                devicePluggedLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DevicePlugged"));
            }
            else
            {
                devicePluggedLabel.setImage(UIUtil.getIcon(getDisplay(), "24-device-unplugged.png"));
                devicePluggedLabel.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedHint"));
            }
            
        }
        else
        {
            if ( itemDevicePlugged == null || itemDevicePlugged.isDisposed() ) 
                return;
            
            if (deviceBusy)
            {
                itemDevicePlugged.setImage(UIUtil.getIcon(getDisplay(), "24-device-busy.png"));
                itemDevicePlugged.setDisabledImage(UIUtil.getIcon(getDisplay(), "24-device-busy.png")); // Keep image readable when disabled
                itemDevicePlugged.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DevicePluggedAndBusy"));
            }
            else if (devicePlugged)
            {
                itemDevicePlugged.setImage(UIUtil.getIcon(getDisplay(), "24-device.png"));
                itemDevicePlugged.setDisabledImage(UIUtil.getIcon(getDisplay(), "24-device.png")); // Keep image readable when disabled
                itemDevicePlugged.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DevicePlugged"));
            }
            else
            {
                itemDevicePlugged.setImage(UIUtil.getIcon(getDisplay(), "24-device-unplugged.png"));
                itemDevicePlugged.setDisabledImage(UIUtil.getIcon(getDisplay(), "24-device-unplugged.png")); // Keep image readable when disabled
                itemDevicePlugged.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPluggedHint"));
            }
        }
    }

    /**
     * Stores the reported state and repaints only what changed. For example, an unchanged plug
     * state with a new occupied size only calls `showSpaceInfo`, and repeated identical reports
     * cause no redraw.
     */
    public void showDeviceState(boolean deviceplugged, boolean busy, long occSpace, long totSpace)
    {
        if ((deviceBusy != busy) || (devicePlugged != deviceplugged))
        {
            deviceBusy = busy;
            devicePlugged = deviceplugged;
            showDevicePlugState();
        }
        if ((occupiedSpace != occSpace) || (totalSpace != totSpace))
        {
            occupiedSpace = occSpace;
            totalSpace = totSpace;
            showSpaceInfo();
        }
    }

    /**
     * Updates the capacity text, which exists only in the alternative layout, the free-space text
     * and the bar from the cached sizes. Sizes are multiplied by 1000 before `getShorterSize`
     * formats them.
     */
    private void showSpaceInfo()
    {
        if (capacityLabel != null && capacityLabel.isDisposed()) return;
        if (spaceText.isDisposed() || spaceBar.isDisposed()) return;
        
        String capacityLabelText = LocaleMessageManager.getInstance().getMessage("$ui.CapacityLabel") + " ";
        String freeSpaceLabelText = LocaleMessageManager.getInstance().getMessage("$ui.FreeSpaceLabel") + " ";
        
        // A total of 0 means nothing is known: the texts show only their labels, the bar is
        // emptied, and all are disabled with a not-plugged tooltip.
        if (totalSpace == 0)
        {
            if (capacityLabel != null)
            {
                capacityLabel.setText(capacityLabelText);
                capacityLabel.setEnabled(false);
            }
            spaceText.setText(freeSpaceLabelText);
            spaceText.setEnabled(false);
            spaceBar.setEnabled(false);
            spaceBar.setSelection(0);
            spaceBar.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.DeviceNotPlugged"));
        }
        else
        {
            if (capacityLabel != null)
            {
                String capacityText = capacityLabelText + LocaleMessageManager.getInstance().getShorterSize(totalSpace * 1000);
                capacityLabel.setText(capacityText);
                capacityLabel.setEnabled(true);
            }
            
            // Percentage used, truncated. With 450 used of 500 it is 90 and stays in the normal
            // colour; with 475 of 500 it is 95 and turns red. A value of 0 or less used gives 0,
            // and used at or above total gives 100.
            int occupiedSpacePercent = 0;
            if (occupiedSpace > 0 && totalSpace > occupiedSpace)
            {
                occupiedSpacePercent = (int) ((occupiedSpace * 100) / totalSpace);
            }
            else
            {
                if (occupiedSpace >= totalSpace)
                    occupiedSpacePercent = 100;
            }
            
            if (occupiedSpacePercent > (100 * SPACETHRESHOLD))
            {
                spaceText.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            }
            else
            {
                spaceText.setForeground(spaceTextColor);
            }
            
            // Free space is total minus occupied, for example (500 - 450) * 1000 = 50000 given to
            // `getShorterSize`; the bar tooltip shows "used / total" in the same units.
            String freeSpaceText = freeSpaceLabelText + LocaleMessageManager.getInstance().getShorterSize((totalSpace - occupiedSpace) * 1000);
            spaceText.setText(freeSpaceText);
            spaceText.setEnabled(true);
            spaceBar.setSelection(occupiedSpacePercent);
            spaceBar.setToolTipText(LocaleMessageManager.getInstance().getShorterSize(occupiedSpace * 1000) + " / " + LocaleMessageManager.getInstance().getShorterSize(totalSpace * 1000));
            spaceBar.setEnabled(true);
            // Packs the space composite so the labels resize to the new texts, which can be longer
            // than the placeholders; the total-zero branch does not repack.
            spaceBar.getParent().pack();
        }
    }

    /**
     * Besides the composite itself, toggles the device selector: `itemDevices` in multi-disk mode,
     * otherwise `imgCombo`. In static single-device mode neither is touched here.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        
        if ( SystemProperties.getInstance().hasFeatureMultiDisk() )
        {
             if (itemDevices != null)
                 itemDevices.setEnabled(enabled);
        }
        else
        if (imgCombo != null)
            imgCombo.setEnabled(enabled);
    }
    
    public static int getColumnCount() 
    {
        return COLUMNCOUNT;
    }
    
    /**
     * The parameter hides the field of the same name. A valid index whose id resolves to a format
     * shows that device's 24-pixel icon; an index out of range or an unknown format shows the
     * generic device icon. Without a drop-down item it does nothing.
     */
    public void updateDeviceItem(int currentDeviceIndex)
    {
        if ( itemDevices == null )
            return;

        if ( currentDeviceIndex >= 0 && currentDeviceIndex < devId.size() )
        {
            String id = null; 
            if (devId != null && !devId.isEmpty())
                id = (String) devId.get(currentDeviceIndex);
            
            DeviceFormat df = mainUI.getAllRepo().getDeviceRepository().getDeviceById(id);
            if ( df != null )
            {
               itemDevices.setImage(UIUtil.getIcon(
                   itemDevices.getDisplay(),
                   df.getIcon32().replace("32-", "24-")));
               return;
            }
        }
        
        itemDevices.setImage(UIUtil.getIcon(itemDevices.getDisplay(),"devices/24-other.png"));
    }
}
