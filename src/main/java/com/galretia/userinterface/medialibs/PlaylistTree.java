/*
 * Shows the media library's playlists as a virtual SWT table in a side tab, with one row per
 * playlist: its name, its media count and a sync icon when the target device holds it. update()
 * loads the names from an IPlaylistDirectory into the sorted vPlayList and sets the row count. The
 * SetData listener then fills each row lazily from that vector, so row i must always match
 * vPlayList entry i. Adding and renaming write to the directory, save it and rebuild the table,
 * keeping the selection by name, while deleting disposes the rows directly. playlistDir stays null
 * until update() has run, so the editing actions depend on it. A context menu rebuilt on each
 * showing, a drop target and a syncher listener route play, synchronize and device removal through
 * the owning MediaLibUI.
 */
package com.galretia.userinterface.medialibs;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.TransferOptions;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medialibs.IPlaylistDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.CustomDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class is dedicated to handle the playlist tree in the editor.
 */
public final class PlaylistTree extends SideTabItem
{   
    /**
     * Icon placed in the title column of every row by the SetData listener.
     */
    private final static String ICONPLAYLIST        = "16-playlist.png";

    /**
     * Height in pixels of the strip at the bottom of the tab that holds the add-playlist label;
     * the table ends this far above the bottom edge.
     */
    private final static int ADDBUTTONSIZE = 18;

    /**
     * Virtual table whose rows are created on demand; column 0 holds the decorated name and column
     * 1 the device status icon.
     */
    private Table list;

    /**
     * Hosts the inline Text used for renaming; it holds at most one editor at a time.
     */
    private TableEditor treeEditor; 
    /**
     * Popup menu whose items are disposed and recreated on every showing, so it always reflects
     * the current selection and device state.
     */
    private Menu contextMenu;
    private DDCLabel addPlaylistLabel;
    /**
     * Set by buildPlaylistTree and used by every add, rename, delete and count lookup; it is null
     * until the first build.
     */
    private IPlaylistDirectory playlistDir = null;
    /**
     * Raw playlist names sorted alphabetically, without the " (count)" suffix; the index in this
     * vector is the table row index.
     */
    private final Vector<String> vPlayList = new Vector<String>();
    private DropTarget dropTarget;

    /**
     * Names selected before a rebuild, so the same playlists can be reselected after the rows are
     * recreated.
     */
    private Vector<String> savedSelection = new Vector<String>();
    /**
     * Last value returned by getCurrentPlayList, kept so notifyIfSelectionChanges can tell whether
     * the single selection really changed.
     */
    private String playlist;

    /**
     * Maximum number of characters accepted by the rename editor.
     */
    private final static int MAXNAMELENGTH = 128;
    private static final int MARGIN = 10;
    /**
     * Column indexes and the fixed pixel width that sizeColumn reserves for the status column.
     */
    private static final int COLTITLE = 0;
    private static final int COLSTATUS = 1;
    private static final int COLSTATUSWIDTH = 24;

    /**
     * Constructor for PlaylistTree.
     * @param playme
     * @param st
     */
    public PlaylistTree(MediaLibUI playme, SideTab st)
    {
        // The controls are created later, in createUI; until then list is null, which several
        // methods check for.
        super(playme, st);
    }
    
    /**
     * @see com.galretia.userinterface.util.SideTabItem#createUI()
     */
    public void createUI()
    {
        // We should have a Composite ready to use.
        if(!(getControl() instanceof Composite)) return;
        // The FormLayout splits the tab: the table takes the full width down to ADDBUTTONSIZE
        // pixels above the bottom, and the add label fills that bottom strip on the right.
        Composite parent = (Composite)getControl();

        ////////////////////////////////////////////////////////////////
        // Setting the main UI for the playlist side tab.
        parent.setLayout(new FormLayout());
        // SWT.VIRTUAL means rows have no text until the SetData event asks for them, and
        // setItemCount only reserves rows.
        list = new Table(parent, SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
        Skinner.getInstance().skinThis(".list", list);
        // The horizontal bar is hidden because sizeColumn fits the columns to the client width
        // instead of letting them scroll.
        list.getHorizontalBar().setEnabled( false );
        list.getHorizontalBar().setVisible( false );
        FormData ftp = new FormData();
        ftp.top = new FormAttachment(0);
        ftp.bottom = new FormAttachment(100, -ADDBUTTONSIZE); 
        ftp.left = new FormAttachment(0);
        ftp.right = new FormAttachment(100);
        list.setLayoutData(ftp);
        list.setHeaderVisible(false);
        
        TableColumn column = new TableColumn(list, SWT.NONE);
        column.setMoveable(false);
        column.setResizable(false);
        
        // The TableEditor is created after the title column and is always attached to column 0, so
        // the rename field covers the name.
        treeEditor = new TableEditor(list);
        treeEditor.horizontalAlignment = SWT.LEFT; 
        treeEditor.grabHorizontal = true;

        // The status column takes the sync icon; sizeColumn gives it COLSTATUSWIDTH pixels once
        // the title column is stretched.
        TableColumn statusColumn = new TableColumn(list, SWT.NONE);
        statusColumn.setMoveable(false);
        statusColumn.setResizable(false);
 
        // Button to add a new playlist.
        addPlaylistLabel = new DDCLabel(parent, SWT.NONE);
        Skinner.getInstance().skinThis(".grayed", addPlaylistLabel );
        // A trailing space is added to the localized link text; changeLanguage repeats the same
        // format.
        addPlaylistLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.EmptyPlaylistsLink") + " ");
        addPlaylistLabel.setCursor(CursorStock.getCursor(addPlaylistLabel.getDisplay(), SWT.CURSOR_HAND));
        addPlaylistLabel.setImage(UIUtil.getIcon(addPlaylistLabel.getDisplay(), "16-addplaylist.png"));
        // Clicking the label creates a new playlist in the same way as the context menu's add
        // item.
        addPlaylistLabel.addMouseListener(new MouseAdapter() 
        {
            public void mouseUp( MouseEvent event )
            {
                addNewPlaylist();
            }
        });
        FormData plData = new FormData();
        // The label is anchored ADDBUTTONSIZE pixels above the bottom edge and to the right edge
        // only, so its width follows its content.
        plData.top = new FormAttachment(100, -ADDBUTTONSIZE); 
        plData.bottom = new FormAttachment(100);
        plData.right = new FormAttachment(100);
        addPlaylistLabel.setLayoutData(plData);
            
        
        ////////////////////////////////////////////////////////////////
        // Adding the listeners
        addListeners();
        
        // Files can be dropped on this list.
        if(getMainPaneUI() instanceof MediaLibUI)
        {
            // The drop target is only set up when the main pane is a MediaLibUI; the MediaLibUI
            // creates it and may return null, in which case no drop feedback is added.
            dropTarget = getMediaLibUI().createDropTarget(list, DND.DROP_LINK);
            if(dropTarget != null)
            {
                dropTarget.addDropListener(new DropTargetAdapter()
                {
                    public void dragOver(DropTargetEvent event)
                    {
                        // For file drags the operation is forced to a link and the row under the
                        // cursor is highlighted, with the table scrolling near its edges.
                        if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
                        {
                            event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
                            event.detail = DND.DROP_LINK;
                        }
                    }
                });
            }
        }
    }

    /**
     * Wires resizing, lazy row filling, mouse editing, the context menu and the syncher refresh;
     * createUI calls it once, after list exists.
     */
    private void addListeners()
    {
        // Each resize re-fits the columns to the new client width.
        list.addControlListener(new ControlAdapter() 
        {
            public void controlResized( ControlEvent event )
            {
                // The listener detaches itself while sizeColumn changes column widths, so any
                // resize events raised meanwhile do not re-enter this handler, then attaches
                // again.
                PlaylistTree.this.list.removeControlListener(this);
                PlaylistTree.this.sizeColumn();
                PlaylistTree.this.list.addControlListener(this);
            }
        });

        // Called by SWT for each virtual row as it first becomes visible: the row index picks the
        // name in vPlayList, which is shown as "name (count)" with the playlist icon and the
        // device status.
        list.addListener(SWT.SetData, new Listener() 
        {
            public void handleEvent(Event e) 
            {
                TableItem item = (TableItem)e.item;
                item.setText(generatePlaylistName(vPlayList.get(list.indexOf(item))));
                item.setImage(0, UIUtil.getIcon(PlaylistTree.this.list.getDisplay(), ICONPLAYLIST));
                updateStatus(list.indexOf(item));
            }
        });

        list.addMouseListener(new MouseAdapter() 
        {
            public void mouseDoubleClick(MouseEvent event) 
            {
                // A double click on a row starts the inline rename; a double click on empty space
                // does nothing.
                TableItem item = list.getItem(new Point(event.x, event.y));
                if (item != null && !item.isDisposed())
                    activateTreeEditor(item);
            }

            public void mouseDown(MouseEvent event) 
            {
                // A press on empty space cancels any rename in progress without saving it.
                TableItem item = list.getItem(new Point(event.x, event.y));
                if(item == null)
                    deactivateTreeEditor();
            }
        });
        
        // The menu is parented to the shell and set on both the table and its parent, so
        // right-clicking below the last row also opens it.
        contextMenu = new Menu(list.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter() 
        {
            public void menuShown(MenuEvent event) 
            {
                // The cursor position at showing time, converted to table coordinates, decides
                // which menu is built: only the add item over empty space, or the full set of
                // selection actions over a row.
                clearContextMenu();
                TableItem item = list.getItem(list.toControl(event.display.getCursorLocation()));
                if (item == null)
                    updateContextMenuAdd(); // menu while clicking on nothing
                else
                    updateContextMenu();
            }
            
        });
        // When the shell loses focus the popup is hidden, so it does not stay open over another
        // window.
        list.getShell().addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent arg0)
            {
                contextMenu.setVisible(false);
            }
        });
        list.getParent().setMenu( contextMenu );
        list.setMenu(contextMenu);
        attachFocusListeners(list);

        // When the syncher reports an empty queue, every row's status icon is recomputed, because
        // a finished transfer may have added or removed playlists on the device.
        SyncherAdapter syncherListener = new SyncherAdapter()
        {
            public void syncherEmpty(SyncherEvent syncherEvent)
            {
                if(list.isDisposed()) return;

                // The syncher event may arrive off the UI thread, so the refresh is posted to the
                // display thread instead of touching the table here.
                list.getDisplay().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        for (int i = 0; i < vPlayList.size(); ++i)
                            updateStatus(i);
                    }
                });
            }
        };
        // The listener is registered on the shared syncher copy from SystemProperties and is never
        // removed in this class.
        SystemProperties.getInstance().getSyncherCopy().addEventListener(syncherListener);

    }
    
    /**
     * Puts the sync icon in the status column of row index when the target device holds that
     * playlist, and clears it otherwise; it does nothing if the table is not created or already
     * disposed.
     */
    private void updateStatus(int index)
    {
        if(list == null || list.isDisposed()) return;
        
        TableItem item = list.getItem(index);
        if(item!=null && !item.isDisposed())
        {
            if(hasPlaylistOnDevice(vPlayList.get(index)))
                item.setImage(COLSTATUS, UIUtil.getIcon(getMainPaneUI().getShell().getDisplay(), "16-status-sync.png"));
            else
                item.setImage(COLSTATUS, null);
        }
    }
    
    /**
     * Replaces any existing rename field with a Text over the given row, pre-filled with the bare
     * name and fully selected. Enter commits and Escape or focus loss cancels.
     */
    private void activateTreeEditor(TableItem item) 
    {
        // Clean anything that can be in, just in case ...
        Control old = treeEditor.getEditor();
        // Any leftover editor is disposed first, so at most one rename field exists.
        if (old != null)
            old.dispose();

        if (item == null) return;

        // The bare name, with the " (count)" suffix removed, is kept final, so that on commit the
        // handler can find the old entry in vPlayList and in the directory.
        final String sPlaylistName = getPlaylistName(item);
        final Text text = new Text(list, SWT.NONE);
        Skinner.getInstance().skinThis(null, text);
        text.setText(sPlaylistName);
        // Losing focus discards the edit: nothing is written to the directory.
        text.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent event) 
            {
                ((Text) treeEditor.getEditor()).dispose();
                PlaylistTree.this.deactivateTreeEditor();
            }
        });

        // The editor is read back from treeEditor rather than from the enclosing text variable.
        text.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event) 
            {
                Text text = (Text) treeEditor.getEditor();
                switch (event.keyCode) 
                {
                    case SWT.CR:
                    {                       
                        String name = text.getText();
                        // An empty name is ignored and the field stays open; a non-empty name
                        // replaces the old entry in place, is renamed and saved in the directory,
                        // and then the tree is rebuilt so the sort order and counts are fresh.
                        if (name!= null && name.length() > 0) {
                            // Example: renaming "Rock" at index 3 to "Blues" sets index 3 to
                            // "Blues"; the rebuild then clears and resorts the vector from the
                            // directory anyway.
                            int pos = vPlayList.indexOf(sPlaylistName);
                            vPlayList.set(pos, name);
                            playlistDir.renamePlaylist(sPlaylistName, name);
                            playlistDir.save();

                            deactivateTreeEditor();
                            buildPlaylistTree(playlistDir);
                        }
                        break;
                    }
                    // Escape closes the field without saving.
                    case SWT.ESC:
                        text.dispose();
                        deactivateTreeEditor();
                        break;
                }
            }
        });

        // The limit and the verify listener together keep names short and free of path separators
        // and wildcard characters.
        text.setTextLimit(MAXNAMELENGTH);

        text.addVerifyListener(new VerifyListener() {
            /**
             * Method verifyText.
             * @param event
             */
            public void verifyText(VerifyEvent event) 
            {
                event.doit = true;  // Authorize modifications.

                // Prohibits some characters that can be annoying for some filesystems.
                char c = event.character;
                // Each of these characters typed into the field is rejected; every other character
                // is allowed through.
                if(c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '<' || c == '>' || c == '|')
                    event.doit = false;
            }
        });
        text.selectAll();
        text.setFocus();
        // The editor is attached to column 0 of the row, covering the name while the status icon
        // stays visible.
        treeEditor.setEditor(text, item, 0);
        // The main pane is told the selection changed so it can refresh anything that depends on
        // the editing state.
        getMainPaneUI().selectionChange();
    }

    /**
     * Disposes the rename field, if one exists, and detaches it from the TableEditor; it is safe
     * to call when no edit is active.
     */
    private void deactivateTreeEditor()
    {
        Control old = treeEditor.getEditor();
        if (old != null)
        {
            // Destroy the entry widget.
            old.dispose();
            treeEditor.setEditor(null);
        }
    }
    /**
     * Method initPlaylistTree.
     */
    public void initPlaylistTree()
    {
        // Both the name vector and the rows are cleared together, so the index alignment between
        // them holds even when the table is left empty.
        vPlayList.clear();
        list.removeAll();
    }
    
    /**
     * Method clearContextMenu.
     */
    private void clearContextMenu()
    {
        // Disposing every item leaves the menu empty before it is filled again for this showing.
        if (contextMenu != null && !contextMenu.isDisposed())
        {
            MenuItem[] items = contextMenu.getItems();
            for (int i = 0; i < items.length ; i++)
                items[i].dispose();
        }
    }   

    /**
     * Method updateContextMenuAdd.
     */
    private void updateContextMenuAdd()
    {
        // The menu shown over empty space has a single item, which creates a new playlist.
        MenuItem item1 = new MenuItem(contextMenu, SWT.PUSH);
        item1.setText(LocaleMessageManager.getInstance().getMessage("$ui.Add"));
        item1.setEnabled(true);
        item1.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                addNewPlaylist();
            }
        });
    }

    
    /**
     * Method updateContextMenu.
     */
    private void updateContextMenu()
    {
        // Items are added only when at least one row is selected; otherwise the menu stays empty.
        if(list.getSelectionCount() > 0)
        {
            MainEditorUI mainEditorUI = getMainPaneUI().getTopUI();
            
            MenuItem item1 = new MenuItem(contextMenu, SWT.PUSH);
            item1.setText(LocaleMessageManager.getInstance().getMessage("$ui.Play"));
            item1.setImage(UIUtil.getIcon(mainEditorUI.getShell().getDisplay(), "16-play.png"));
            item1.setEnabled(true);
            item1.addSelectionListener(new SelectionAdapter() 
            {
                public void widgetSelected(SelectionEvent e) 
                {
                    // Each selected playlist is resolved to its media references and passed to
                    // playItems in selection order, one call per playlist.
                    for (int i = 0; i < list.getSelectionCount(); i++)
                    {
                        TableItem item = list.getSelection()[i];
                        String sPlaylistName = getPlaylistName(item);
                        Collection<MediaReference> col = playlistDir.getMediasByPlaylist(sPlaylistName);
                        
                        getMediaLibUI().playItems(col);
                    }
                }
            });
            new MenuItem(contextMenu, SWT.SEPARATOR);

            MenuItem item2 = new MenuItem(contextMenu, SWT.PUSH);
            item2.setText(LocaleMessageManager.getInstance().getMessage("$ui.Synchronize"));
            item2.setImage(UIUtil.getIcon(mainEditorUI.getShell().getDisplay(), "16-sync.png"));
            item2.setEnabled(true);
            item2.addSelectionListener(new SelectionAdapter() 
            {
                public void widgetSelected(SelectionEvent e) 
                {
                    for (int i = 0; i < list.getSelectionCount(); i++)
                    {
                        TableItem item = list.getSelection()[i];
                        String sPlaylistName = getPlaylistName(item);
                        Collection<MediaReference> col = playlistDir.getMediasByPlaylist(sPlaylistName);
                        // Each playlist is sent to the target device on its own transfer, with the
                        // playlist name in the options so the device copy keeps it.
                        TransferOptions transferOptions = new TransferOptions();
                        transferOptions.setPlaylistName(sPlaylistName);
                        getMediaLibUI().transferMediasToTargetDevice(col, transferOptions);
                    }
                }
            });

            new MenuItem(contextMenu, SWT.SEPARATOR);

            MenuItem item3 = new MenuItem(contextMenu, SWT.PUSH);
            UIUtil.setMenuItemTextAccel(item3, "$ui.RenameButton", SWT.F2);        
            // Renaming edits a single row, so the item is disabled unless exactly one row is
            // selected.
            item3.setEnabled(list.getSelectionCount() == 1);
            item3.addSelectionListener(new SelectionAdapter() 
            {
                public void widgetSelected(SelectionEvent arg0) 
                {
                    String playlist = getCurrentPlayList();
                    if(playlist != null) 
                    {
                        rename();
                        updateStatus(list.getSelectionIndex());
                    }
                }
            });

            MenuItem item5 = new MenuItem(contextMenu, SWT.PUSH);
            item5.setText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
            item5.setEnabled(true);
            item5.addSelectionListener(new SelectionAdapter() 
            {
                public void widgetSelected(SelectionEvent arg0) 
                {
                    deleteSelectedPlaylists();
                }
            });

            // The label names the target device when one is present and falls back to a generic
            // label otherwise.
            MenuItem itemRemove = new MenuItem(contextMenu, SWT.PUSH);
            String sRemoveLabel = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFromDevice");
            DeviceInstance deviceInstance = getMediaLibUI().getTargetDeviceInstance();
            if (deviceInstance != null)
                sRemoveLabel = LocaleMessageManager.getInstance().getMessage("$ui.RemoveFrom", new String[]{deviceInstance.getLocalizedBaseName()});
            itemRemove.setText(sRemoveLabel);
            itemRemove.setImage(UIUtil.getIcon(mainEditorUI.getShell().getDisplay(), "16-delete.png"));
            // The item starts disabled and is enabled below only if it can act on something.
            itemRemove.setEnabled(false);
            itemRemove.addSelectionListener(new SelectionAdapter() 
            {
                public void widgetSelected(SelectionEvent arg0) 
                {
                    removeFromDeviceSelectedPlaylists();
                }
            });
            
            // Enabled as soon as one selected playlist exists on the device, and only while no
            // synchronization is running.
            for (int i = 0; i < list.getSelectionCount(); i++)
            {
                String sPlaylistName = getPlaylistName(list.getSelection()[i]);
                if (!mainEditorUI.isSyncing(null) && hasPlaylistOnDevice(sPlaylistName))
                {
                    itemRemove.setEnabled(true);
                    break;
                }
            }
        }
    }

    /**
     * Method hasPlaylistOnDevice.
     * @param sPlaylistName
     * @return boolean
     */
    private boolean hasPlaylistOnDevice(String sPlaylistName)
    {
        // Returns false when there is no target device, so rows then show no status icon.
        return getMediaLibUI().getTargetDeviceInstance() != null
            && getMediaLibUI().getTargetDeviceInstance().hasPlaylistOnDevice(sPlaylistName);
    }
    
    /**
     * Build up the playlist.
     * @param playlistDir the playlists.
     */
    private void buildPlaylistTree(IPlaylistDirectory playlistDir)
    {
        // Rebuild order matters: the selection is saved by name before the rows are erased, and
        // restored by name after the sorted names are reloaded, because row indexes shift when
        // names are added, removed or renamed.
        if(list == null || list.isDisposed()) return;
        saveSelection();
        eraseTree();
        this.playlistDir = playlistDir;
        Set<String> playlistSet = this.playlistDir.getPlaylists();
        if(playlistSet != null && playlistSet.size() > 0) 
        {
            // Names are copied from the directory's set and sorted, so row order is alphabetical
            // whatever the set's order is.
            vPlayList.addAll(playlistSet);
            Collections.sort(vPlayList);
            // Only the count is set here; the SetData listener fills each row when it is first
            // shown.
            list.setItemCount(vPlayList.size());
        }
        // Restoring happens even when the directory is empty, in which case nothing ends up
        // selected.
        restoreSelection();       
    }

    /**
     * Maps each saved name to its new row; a name that no longer exists maps to -1, which
     * Table.select ignores. Example: saved "Jazz", now at row 2 after a rename shifted it, is
     * reselected at row 2.
     */
    private void restoreSelection()
    {
        int[] indices = new int[savedSelection.size()];
        for (int i = 0; i < indices.length; i++)
        {
            String playList = savedSelection.get(i);
            int pos = vPlayList.indexOf(playList);
            if(pos > -1) indices[i] = pos;
            else indices[i] = -1; // out of range, ignored by select
        }
        
        list.select(indices);
    }
    
    /**
     * Forces a playlist to be selected. 
     */
    public void selectPlaylist(String listName)
    {
        // indexOf returns -1 for an unknown name; Table.select ignores an out-of-range index, so
        // the current selection is kept.
        int pos = vPlayList.indexOf(listName);
        list.select(pos);
        notifyIfSelectionChanges();
    }

    /**
     * Sends a synthetic SWT.Selection event to the table's listeners only when the single selected
     * playlist differs from the value cached by the previous getCurrentPlayList call; it handles a
     * change from null to a name and back.
     */
    private void notifyIfSelectionChanges()
    {
        String old = playlist;
        String current = getCurrentPlayList();
        // getCurrentPlayList has already updated the cache by this point, so the next call
        // compares against the new value.
        if((old != null && !old.equals(current)) || (current != null && !current.equals(old)))
        {
            Event e = new Event();
            e.widget = list;
            list.notifyListeners(SWT.Selection, e);
        }
    }
  
    /**
     * Stores the bare names of the selected rows; empty names are skipped, so rows that were never
     * filled are not carried over.
     */
    private void saveSelection()
    {
        savedSelection.clear();
        TableItem[] ti = list.getSelection();
        for (int i = 0; i < ti.length; i++)
        {
            String sPlaylistName = getPlaylistName(ti[i]);
            if(sPlaylistName != null && sPlaylistName.length() > 0)
                savedSelection.add(sPlaylistName);
        }
    }
 
    
    /**
     * Adds a playlist.
     */
    public void addNewPlaylist()
    {
        // Picks the first unused name from the localized base: with base B, the tries are B, then
        // B (2), B (3) and so on until one is not in vPlayList.
        String sPlaylistName = LocaleMessageManager.getInstance().getMessage("$ui.Untitled");
        
        String newPlayList = sPlaylistName;
        int i = 2;
        while(vPlayList.contains(newPlayList))
            newPlayList = sPlaylistName + " (" + (i++) + ")";

        // The new playlist is saved at once and the table rebuilt, so it appears in its sorted
        // position; playlistDir must already have been set by update().
        playlistDir.addPlaylist(newPlayList);
        playlistDir.save();
        buildPlaylistTree(playlistDir);
    }
    /**
     * Returns the list.
     * @return Table
     */
    public Table getList()
    {
        // Exposes the table so other parts of the UI can attach listeners or query it.
        return list;
    }
    
    /**
     * Erases the playlists tree.
     */
    private void eraseTree()
    {
        // Delegates to initPlaylistTree, which clears the vector and the rows together.
        initPlaylistTree();
    }
   
    /**
     * Returns the currently selected playlist or null.
     * @return String
     */    
    public String getCurrentPlayList()
    {
        // A multiple or empty selection counts as no current playlist.
        TableItem[] items = list.getSelection();
        if(items.length == 1)
        {
            playlist = getPlaylistName(items[0]);
            return playlist;
        }
        
        // The cached value is reset as well, so notifyIfSelectionChanges later sees the change to
        // no selection.
        playlist = null;
        return null;
    }
     
    /**
     * @see com.galretia.userinterface.util.SideTabItem#changeLanguage()
     */
    public void changeLanguage()
    {
        // The label text is rebuilt in the new language, then packed and the parent laid out
        // again, because the new text may need a different width.
        addPlaylistLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.EmptyPlaylistsLink") + " ");

        addPlaylistLabel.pack();
        addPlaylistLabel.getParent().layout();
    }

    /**
     * Packs the title column to its content, then stretches it to fill the client width minus
     * COLSTATUSWIDTH and gives the status column that width. Example: client width 200 and packed
     * title 90 give a title of 176 and a status of 24; if the packed title is already 176 or
     * wider, neither width is changed.
     */
    private void sizeColumn()
    {
        list.getColumn(COLTITLE).pack();
        int width = list.getClientArea().width;
        if(list.getColumn(COLTITLE).getWidth() < (width - COLSTATUSWIDTH))
        {
            list.getColumn(COLTITLE).setWidth(width - COLSTATUSWIDTH);
            list.getColumn(COLSTATUS).setWidth(COLSTATUSWIDTH);
        }
    }
    /**
     * deselect all items of the list.
     */
    public void deselectAll()
    {
        // Does nothing before the table exists or after it is disposed; otherwise listeners are
        // notified only if a single selection was actually cleared.
        if(list == null || list.isDisposed()) return;
        list.deselectAll();
        notifyIfSelectionChanges();
    }
    
    /**
     * Gets the playlist name given the position.
     * @param x
     * @param y
     * @return String
     */
    public String getPlaylistName(int x, int y)
    {
        // x and y are display coordinates; they are converted to table coordinates, and the result
        // is null when no row lies there.
        Point p = list.toControl(x, y);
        return getPlaylistName(list.getItem(p));
    }
    
    /**
     * Get playlist name.
     * @param item
     * @return String
     */
    public String getPlaylistName(TableItem item)
    {
        // Returns null for a missing or disposed row, and otherwise the row text without its count
        // suffix.
        if (item != null && !item.isDisposed())
            return getPlaylistName(item.getText());

        return null;
    }
    
    /**
     * Return the playlist name clean of anything else than its name.
     * @param playListName
     * @return String
     */
    public String getPlaylistName(String playListName)
    {
        // Cuts the text before the last opening parenthesis together with the space ahead of it.
        // Example: "Rock (12)" gives "Rock", and "B (2) (0)" gives "B (2)", so generated names
        // that contain parentheses keep them.
        if(playListName != null && playListName.length() > 0)
            return playListName.substring(0, playListName.lastIndexOf("(") - 1);
        else
            return "";
    }
    
    /**
     * Generate the name of the playlist show in the list.
     * @param sPlaylistName
     * @return String
     */
    public String generatePlaylistName(String sPlaylistName)
    {
        // Builds the row text as the name followed by the number of medias in parentheses; the
        // count is read from playlistDir on each call, so it reflects the current contents.
        if(sPlaylistName == null || sPlaylistName.length() == 0)
            return " (0)";
        else
            return sPlaylistName + " (" + playlistDir.getMediasByPlaylist(sPlaylistName).size() + ")";
    }

    /**
     * Update the name of the given playlist.
     * @param sPlaylistName
     */
    public void updatePlaylistName(String sPlaylistName)
    {
        // Refreshes one row's displayed count after its contents change, without rebuilding the
        // table.
        String newName = generatePlaylistName(sPlaylistName);
        // The row is located through vPlayList, relying on the vector and the rows having the same
        // order.
        int pos = vPlayList.indexOf(sPlaylistName);
        TableItem item = list.getItem(pos);
        if (item != null && !item.isDisposed())
            item.setText(newName);
    }

    /**
     * Renames a playlist.
     */
    public void rename()
    {
        // Opens the rename field on the first selected row; with no selection nothing happens.
        if (list.getSelectionCount() > 0) 
        {
            activateTreeEditor(list.getSelection()[0]);
        }
    }
    
   /**
     * Deletes all selected playlists within the tree.
     */
    public void deleteSelectedPlaylists()
    {
        // Nothing is removed unless the user confirms in the modal dialog.
        if (list.getSelectionCount() > 0) 
        {
            MessageBox dialog = new MessageBox(getMainPaneUI().getTopUI().getShell(),  SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
            dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.ConfirmPlaylistDeleteTitle"));
            dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.ConfirmPlaylistDeleteMessage"));

            // The selection is captured once, before any row is disposed, because disposing rows
            // changes the table's selection.
            if(dialog.open() == SWT.OK)
            {
                TableItem[] selection = list.getSelection();
                for (int i = 0; i < selection.length; i++) 
                {
                    TableItem item = selection[i];
                    String sPlaylistName = getPlaylistName(item);

                    // The name is removed from the vector and the directory, and the row is
                    // disposed, so the vector and the rows stay aligned without a rebuild.
                    vPlayList.remove(sPlaylistName);
                    playlistDir.removePlaylist(sPlaylistName);
                    item.dispose();
                }
                // The directory is saved once after all removals, and listeners are told if the
                // single selection is gone.
                playlistDir.save();
                notifyIfSelectionChanges();
            }
        }
    }

    /**
     * Removes the selected playlists from the current device.
     */
    public void removeFromDeviceSelectedPlaylists()
    {
        // Asks for confirmation, with an option to also delete the playlists' medias, then removes
        // each selected playlist from the device and refreshes its status icon.
        if (list.getSelectionCount() <= 0)
            return;
        // CustomDialog supplies an empty content area that is filled below with a two-column grid:
        // an icon spanning two rows, the message, then a checkbox under it.
        CustomDialog dialog = new CustomDialog(getMainPaneUI().getShell(),
                LocaleMessageManager.getInstance().getMessage("$ui.RemovePlaylistFileFromDeviceTitle"), SWT.OK | SWT.CANCEL, SWT.CENTER, false, true, true);

        final Composite dialogContent = dialog.getDialogContent();
        GridLayout glay = new GridLayout(2, false);
        glay.horizontalSpacing = 20;
        glay.verticalSpacing = 0;
        dialogContent.setLayout(glay);

        Label lIcon = new Label(dialogContent, SWT.NONE);
        Skinner.getInstance().skinThis(null, lIcon);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2);
        lIcon.setLayoutData(gridData);
        lIcon.setImage(dialogContent.getDisplay().getSystemImage(SWT.ICON_INFORMATION));

        Label lTitle = new Label(dialogContent, SWT.NONE);
        Skinner.getInstance().skinThis(null, lTitle);
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2);
        lTitle.setLayoutData(gridData);
        lTitle.setText(LocaleMessageManager.getInstance().getMessage("$ui.RemovePlaylistFileFromDeviceMessage"));

        Label lEmpty = new Label(dialogContent, SWT.NONE);
        Skinner.getInstance().skinThis(null, lEmpty);
        gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        lEmpty.setLayoutData(gridData);

        final Button button = new Button(dialogContent, SWT.CHECK);
        Skinner.getInstance().skinThis(null, button);
        gridData = new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1);
        button.setLayoutData(gridData);
        button.setText(LocaleMessageManager.getInstance().getMessage("$ui.PlaylistRemoveMedias"));

        dialog.setCentered(true);
        // A one-element array holds the checkbox state, because the anonymous listener can only
        // capture final variables yet has to update the value.
        final boolean[] bDeleteMedias = { false };
        button.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                bDeleteMedias[0] = button.getSelection();
            }
        } );

        // The checkbox value is read only after the dialog closes with OK; Cancel leaves the
        // device untouched.
        if(dialog.open() == SWT.OK)
        {
            for (int i = 0; i < list.getSelectionCount(); i++)
            {
                TableItem item = list.getSelection()[i];
                String sPlaylistName = getPlaylistName(item);

                removeFromDeviceSelectedPlaylists(sPlaylistName, bDeleteMedias[0]);
                updateStatus(list.indexOf(item));
            }
        }
    }

    /**
     * @param sPlaylistName The playlist to process.
     * @param bDeleteMedias If <code>true</code> the medias of the playlist are also deleted
     * from the device.
     */
    private void removeFromDeviceSelectedPlaylists(String sPlaylistName, boolean bDeleteMedias)
    {
        // Builds a PlayList carrying only the name; medias are attached as tracks only when they
        // should also be deleted, so the device call can tell the two cases apart.
        PlayList playList = new PlayList(sPlaylistName);
        if(bDeleteMedias)
        {
            Collection<MediaReference> col = playlistDir.getMediasByPlaylist(sPlaylistName);
            // Tracks get positions "0", "1", "2" and so on, in the order the directory returns the
            // medias.
            int nPos = 0;
            for(MediaReference mediaRef : col)
            {
                // Each track is identified by the library's wallet id and the media id, with 0 as
                // the third argument.
                ItemIdentifier itemIdentifier = new ItemIdentifier(((MediaLibUI)getMainPaneUI()).getWalletId(), mediaRef.getId(), 0);
                playList.addTrack(new PlayListTrack(String.valueOf(nPos++), mediaRef, itemIdentifier));
            }
        }

        ((MediaLibUI)getMainPaneUI()).removePlaylistFromCurrentDevice(playList);
    }

    /**
     * Exposes the rename editor so callers can check whether an edit is in progress.
     */
    public TableEditor getTreeEditor()
    {
        return treeEditor;
    }

    /**
     * @see com.galretia.userinterface.util.SideTabItem#getTitle()
     */
    public String getTitle()
    {
        // The tab title comes from the locale manager on each call, so it follows language
        // changes.
        return LocaleMessageManager.getInstance().getMessage("$ui.PlaylistTitle");
    }    
    /**
     * @see com.galretia.userinterface.util.SideTabItem#hasFocus()
     */
    public boolean hasFocus()
    {
        // Reports focus only while the table exists and is not disposed.
        if(list != null && !list.isDisposed())
            return list.isFocusControl();

        return false;
    }
    
    /**
     * @see com.galretia.userinterface.util.SideTabItem#update()
     */
    public void update()
    {
        // Reloads from the media library's playlist directory; nothing happens when the main pane
        // is not a MediaLibUI.
        if(getMainPaneUI() instanceof MediaLibUI)
            buildPlaylistTree(getMediaLibUI().getMediaLib().getPlaylistDir());
    }
    /**
     * @see com.galretia.userinterface.util.SideTabItem#getDropTarget()
     */
    public DropTarget getDropTarget()
    {
        // Null until createUI has run, and also when the main pane is not a MediaLibUI or none
        // could be created.
        return dropTarget;
    }
    
    /**
     * Reports true before the table is created or after it is disposed, and otherwise mirrors the
     * table's enabled state.
     */
    public boolean isEnabled()
    { 
        if (list != null && !list.isDisposed())
            return list.isEnabled();

        return true;
    }

    /**
     * The table and the add label are enabled or disabled together, each only if it exists and is
     * not disposed.
     */
    public void setEnabled(boolean bEnabled)
    {
        if (list != null && !list.isDisposed())
            list.setEnabled(bEnabled);
        if (addPlaylistLabel != null && !addPlaylistLabel.isDisposed())
            addPlaylistLabel.setEnabled(bEnabled);
    }

    /**
     * Casts without checking; callers reached outside a MediaLibUI would fail here, so several
     * entry points test with instanceof first.
     */
    private MediaLibUI getMediaLibUI() { return (MediaLibUI)getMainPaneUI(); }
}
