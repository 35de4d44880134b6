/*
 * Shows the tab player's play queue in a side tab as a single-column virtual table, and marks the
 * current entry with a play, stop or pause icon. update fetches the queue from the owning
 * TabBrowserPlayerUI and only sets the row count; the SetData listener fills each row when SWT
 * asks for it. For that reason createUI must run before update. Double-click and the context
 * menu's Play item ask the player UI to jump to a row. Delete removes the selected rows from the
 * shared queue and then either advances playback or rebuilds the rows.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class PlayerPlaylist extends SideTabItem
{

    private Table tree;
    private Menu contextMenu;
    /**
     * Queue shared with the TabBrowserPlayerUI, assigned on each rebuild and read by every
     * listener. Table row numbers and queue positions match one to one.
     */
    private PlayQueue<MediaReference> playQueue;

    private static final String ICONPLAY = "16-play.png";
    private static final String ICONPAUSE = "16-pause.png";
    private static final String ICONSTOP = "16-stop.png";

    public PlayerPlaylist(TabBrowserPlayerUI playerUI, SideTab sideTab)
    {
        super(playerUI, sideTab);
    }


    /**
     * panel creation.
     */
    @Override
    public void createUI()
    {
        // Returns without building anything when the control is not a Composite, which leaves tree
        // null. The null checks in deselectAll, hasFocus, isEnabled, setEnabled and eraseTree
        // cover that case.
        if (!(getControl() instanceof Composite))
        {
            return;
        }
        Composite mainComposite = (Composite) getControl();

        FormLayout layoutTop = new FormLayout();
        mainComposite.setLayout(layoutTop);

        // With VIRTUAL, items stay empty until SWT asks for them through SetData. MULTI allows
        // several rows to be deleted at once.
        tree =
            new Table(mainComposite, SWT.VIRTUAL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
        Skinner.getInstance().skinThis(".list", tree);

        // Attaching every side at 0% or 100% makes the table fill the whole composite.
        FormData loFD = new FormData();
        loFD.top = new FormAttachment(0);
        loFD.bottom = new FormAttachment(100);
        loFD.left = new FormAttachment(0);
        loFD.right = new FormAttachment(100);
        tree.setLayoutData(loFD);

        tree.setHeaderVisible(false);

        // main col
        TableColumn mainColumn = new TableColumn(tree, SWT.NONE);
        mainColumn.setMoveable(false);
        mainColumn.setResizable(false);

        addListeners();
    }

    private void addListeners()
    {

        tree.addControlListener(new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                // The listener is detached while the column is sized so that any resize this
                // causes does not re-enter the handler, then it is attached again.
                tree.removeControlListener(this);
                sizeColumn();
                tree.addControlListener(this);
            }
        });

        tree.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
                // Jumps only when exactly one row is selected and that row is not already the
                // current queue entry.
                if (tree.getSelectionCount() == 1)
                {
                    int currentlyPlayed = playQueue.getIndex();
                    int selIndex = tree.indexOf(tree.getSelection()[0]);
                    if (selIndex != currentlyPlayed)
                    {
                        ((TabBrowserPlayerUI) getMainPaneUI()).playerJumpTo(selIndex);

                    }
                }
            }
        });

        // Initial Tree Item Setting
        tree.addListener(SWT.SetData, new Listener()
        {

            public void handleEvent(Event event)
            {
                // event.index is the row SWT needs, which is also the queue position. A null or
                // empty title falls back to the file name taken from the media path.
                TableItem item = (TableItem) event.item;
                String songTitle = playQueue.get(event.index).getTitle();
                if (songTitle == null || songTitle.length() == 0)
                {
                    songTitle = FileHelper.getFileNameFromPath(playQueue.get(event.index).getPath());
                }
                item.setText(songTitle);
                // Set the image if the currently playing song
                if (playQueue.getIndex() == event.index)
                {
                    switch (((TabBrowserPlayerUI) getMainPaneUI()).getStatus())
                    {
                    case 0: // playing
                        item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONPLAY));
                        break;
                    case 1: // stopped
                        item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONSTOP));
                        break;
                    case 2: // paused
                        item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONPAUSE));
                        break;
                    default:
                        break;
                    }
                }
            }});

        // The menu has no fixed items: each time it opens, the old items are disposed and new ones
        // are built from the current selection.
        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        contextMenu.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                clearContextMenu();
                updateContextMenu();
            }
        });

        tree.getShell().addFocusListener(new FocusAdapter()
        {

            @Override
            public void focusLost(FocusEvent e)
            {
                // hide context menu if app is not active
                contextMenu.setVisible(false);
            }
        });

        // The same menu is set on the table and on its parent composite.
        tree.getParent().setMenu(contextMenu);
        tree.setMenu(contextMenu);

        attachFocusListeners(tree);
    }

    /**
     * init player playlist in UI and model when user clear it.
     */
    public void initPlayerPlaylist()
    {
        // Removes only the table rows; the play queue itself is left unchanged.
        tree.removeAll();
    }

    private void clearContextMenu()
    {
        if (contextMenu == null || contextMenu.isDisposed())
        {
            return;
        }

        // Disposing every item empties the menu so that updateContextMenu can refill it.
        MenuItem[] lamItems = contextMenu.getItems();
        for (int i = 0; i < lamItems.length; i++)
        {
            lamItems[i].dispose();
        }
    }

    /**
     * method to fill context menu
     */
    private void updateContextMenu()
    {
        if (tree.getSelectionCount() > 0)
        {
            // selIndex is the first selected row. It is captured as final so that the Play action
            // jumps to the row that was selected when the menu opened.
            final int currentlyPlayed = playQueue.getIndex();
            final int selIndex = tree.indexOf(tree.getSelection()[0]);

            // Play only if one element is selected
            if (selIndex != currentlyPlayed && tree.getSelection().length == 1)
            {
                // Play is also left out when the selected row is already current. The separator is
                // added only together with Play.
                MenuItem play = new MenuItem(contextMenu, SWT.PUSH);
                play.setText(LocaleMessageManager.getInstance().getMessage("$ui.Play"));
                play.setEnabled(true);
                play.setImage(UIUtil.getIcon(contextMenu.getDisplay(), ICONPLAY));
                play.addSelectionListener(new SelectionAdapter()
                {

                    @Override
                    public void widgetSelected(SelectionEvent se)
                    {
                        ((TabBrowserPlayerUI) getMainPaneUI()).playerJumpTo(selIndex);
                    }
                });
                new MenuItem(contextMenu, SWT.SEPARATOR);
            }

            // Delete is offered for any non-empty selection, whether one row or several.
            MenuItem delete = new MenuItem(contextMenu, SWT.PUSH);
            delete.setText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
            delete.setEnabled(true);
            delete.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent se)
                {
                    deleteCurrent();
                }
            });

        }
    }

    /**
     * delete currently selected playlist media.
     */
    public void deleteCurrent()
    {
        // Collects the table row index of each selected item; these double as queue positions.
        Vector<Integer> selectedPlayQueue = new Vector<Integer>();
        for (int i = 0; i < tree.getSelectionCount(); i++)
        {
            selectedPlayQueue.add(tree.indexOf(tree.getSelection()[i]));
        }

        // True means the entry at the queue's current index was among those removed.
        if (removeFromPlayQueue(selectedPlayQueue))
        {
            int status = ((TabBrowserPlayerUI) getMainPaneUI()).getStatus();
            // Status 0 is playing, so if the playing entry was removed the player UI is asked to
            // move to the next one. In any other state, or when the current entry was kept, only
            // the rows are rebuilt from the shortened queue.
            if (status == 0)
            {
                // play next
                ((TabBrowserPlayerUI) getMainPaneUI()).playerNext();
            }
            else
            {
                buildPlaylistPlaylistTree(playQueue);
            }
        }
        else
        {
            buildPlaylistPlaylistTree(playQueue);
        }
    }


    private boolean removeFromPlayQueue(Vector<Integer> selectedPlayQueue)
    {
        // remove from the highest index down so earlier removals don't shift later ones
        Collections.sort(selectedPlayQueue, new Comparator<Integer>()
        {
            public int compare(Integer arg0, Integer arg1)
            {
                // Sorts in descending order. For example, a selection of rows 1, 4 and 2 is
                // removed as 4, 2, 1, so each removal leaves the lower indices still pointing at
                // their entries. Subtraction is enough as a comparison here because row indices
                // are never negative.
                return arg1 - arg0;
            }
        });

        boolean currentRemoved = false;
        for (int toRemove : selectedPlayQueue)
        {
            // The queue's current index is compared before each removal, and |= keeps the flag set
            // once any match is found.
            currentRemoved |= (toRemove == playQueue.getIndex());
            this.playQueue.remove(toRemove);
        }
        return currentRemoved;
    }

    /**
     * Build the playlist tree.
     */
    private void buildPlaylistPlaylistTree(PlayQueue<MediaReference> paramPlaylist)
    {
        // Clears the old rows first. Setting the item count on the virtual table then makes SWT
        // request each visible row through SetData.
        eraseTree();
        this.playQueue = paramPlaylist;
        List<MediaReference> playlist = this.playQueue.getPlaylist();
        tree.setItemCount(playlist.size());
    }

    private void eraseTree()
    {
        // Skips the clear when the table was never built, is disposed or has no rows.
        if (tree != null && !tree.isDisposed() && tree.getItemCount() > 0)
        {
            initPlayerPlaylist();
        }
    }

    /**
     * change language of tree.
     */
    public void changeLanguage()
    {
        // nothing to update.
    }

    private void sizeColumn()
    {
        // pack sizes the column to its widest text, and the column is then widened to the client
        // area if it is narrower. For example, a column packed to 120 px in a 300 px table becomes
        // 300 px, while one packed to 400 px stays 400 px.
        tree.getColumn(0).pack();
        int width = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < width)
        {
            tree.getColumn(0).setWidth(width);
        }
    }

    public void deselectAll()
    {
        if (tree != null && !tree.isDisposed())
        {
            tree.deselectAll();
        }
    }

    public int getSelectionCount()
    {
        return tree.getSelectionCount();
    }


    public String getTitle()
    {
        return LocaleMessageManager.getInstance().getMessage("$ui.CurrentlyPlaying");
    }


    public boolean hasFocus()
    {
        if (tree != null && !tree.isDisposed())
        {
            return tree.isFocusControl();
        }
        return false;
    }


    public Table getTree()
    {
        return tree;
    }


    public void update()
    {
        // Only a TabBrowserPlayerUI supplies a play queue; with any other owner the rows are left
        // as they are.
        if (getMainPaneUI() instanceof TabBrowserPlayerUI)
        {
            buildPlaylistPlaylistTree(((TabBrowserPlayerUI) getMainPaneUI()).getPlayQueue());
        }
    }



    public DropTarget getDropTarget()
    {
        return null;
    }

    public boolean isEnabled()
    {
        // Reports enabled when the table has not been built or is disposed.
        if (tree != null && !tree.isDisposed())
        {
            return tree.isEnabled();
        }
        return true;
    }

    public void setEnabled(boolean value)
    {
        if (tree != null && !tree.isDisposed())
        {
            tree.setEnabled(value);
        }
    }

}
