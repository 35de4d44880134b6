/*
 * Adds previous and next buttons to the player's toolbar and keeps their enabled state in step
 * with the player. Clicking a button's body calls the player UI directly. Its drop-down arrow
 * instead opens a menu of play-queue entries, rebuilt from the queue each time, and picking an
 * entry jumps to that position. selectionChange enables or disables the buttons from a
 * TabBrowserPlayerActiveAction raised by this player and always passes the action on to the shared
 * toolbar handling.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Create toolbar for player
 * 
 */
public final class TabBrowserPlayerToolBarUI extends AbstractToolBarUI
{

    private ToolItem itemNext;
    private ToolItem itemPrevious;
    private ToolItem itemPlaylist;
    private Menu nextMenu;
    private Menu previousMenu;
    private TabBrowserPlayerUI playerUI;

    /**
     * ctor
     * @param editorUI
     * @param playerui
     */
    public TabBrowserPlayerToolBarUI(MainEditorUI editorUI, TabBrowserPlayerUI playerui )
    {
        super(editorUI, playerui);
        this.playerUI = playerui;
        
        // player controls -> true
        setPlayerControls(true);
    }

    @Override
    public void populateToolBar(ToolBar toolBar)
    {
        // A DROP_DOWN item reports a click on its arrow with event.detail set to SWT.ARROW, which
        // is how the handlers tell a menu request from a plain press.
        itemPrevious = new ToolItem(toolBar, SWT.DROP_DOWN);
        itemPrevious.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-back.png"));
        itemPrevious.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-back-disabled.png"));
        UIUtil.setHotImage(toolBar, itemPrevious, "24-back-hot.png");
        itemPrevious.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Previous"));
        itemPrevious.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent event)
            {
                if (event.detail != SWT.ARROW)
                {
                    playerUI.playerPrevious();
                }
                else
                {
                    showPreviousMenu();
                }
            }
        });

        itemNext = new ToolItem(toolBar, SWT.DROP_DOWN);
        itemNext.setImage(UIUtil.getIcon(toolBar.getDisplay(), "24-forward.png"));
        itemNext.setDisabledImage(UIUtil.getIcon(toolBar.getDisplay(), "24-forward-disabled.png"));
        UIUtil.setHotImage(toolBar, itemNext, "24-forward-hot.png");
        itemNext.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.Next"));
        itemNext.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                if (event.detail != SWT.ARROW)
                {
                    playerUI.playerNext();
                }
                else
                {
                    showNextMenu();
                }

            }
        });

    }


    private void showNextMenu()
    {
        // Any earlier menu is disposed before the new one is built, so only one of them exists at
        // a time.
        if (nextMenu != null)
        {
            nextMenu.dispose();
        }
        ToolBar bar = itemNext.getParent();
        nextMenu = new Menu(bar);
        PlayQueue playQueue = playerUI.getPlayQueue();

        // Lists entries from the current index to the end, starting at 0 when the index is
        // negative. For example, with five entries, index 2 gives rows 2, 3 and 4, and index -1
        // gives all five.
        for (int i = Math.max(playQueue.getIndex(), 0); i < playQueue.size(); i++)
        {
            final MediaReference mediaRef = (MediaReference) playQueue.get(i);
            // Entries are labelled with their media path.
            String songtitle = mediaRef.getPath();
            MenuItem smi = new MenuItem(nextMenu, SWT.CHECK);
            smi.setText(songtitle);
            // The queue position is stored on the item and read back from the event's widget when
            // the item is chosen.
            smi.setData(Integer.valueOf(i));
            smi.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    int i = ((Integer) ((MenuItem) event.widget).getData()).intValue();
                    playerUI.playerJumpTo(i);
                }
            });
            // The current entry, which is listed first, is shown checked.
            smi.setSelection(i == playerUI.getPlayQueue().getIndex());
        }
        // Opens the menu just below the button: the item's bottom-left corner is mapped from
        // toolbar coordinates to display coordinates, which is what Menu.setLocation takes.
        Rectangle ir = itemNext.getBounds();
        int x = ir.x;
        int y = ir.y + ir.height;
        Point mappedPosition = bar.getDisplay().map(bar, null, x, y);
        nextMenu.setLocation(mappedPosition.x, mappedPosition.y);
        nextMenu.setVisible(true);
    }

    private void showPreviousMenu()
    {
        if (previousMenu != null)
        {
            previousMenu.dispose();
        }
        ToolBar bar = itemPrevious.getParent();
        previousMenu = new Menu(bar);
        // The loop walks from the current index back to 0, so the current entry comes first. With
        // index 2 the rows are 2, 1 and 0, and a negative index gives an empty menu.
        PlayQueue playQueue = playerUI.getPlayQueue();

        // build elements
        for (int i = playQueue.getIndex(); i >= 0; i--)
        {
            final MediaReference mediaRef = (MediaReference) playQueue.get(i);
            String songtitle = mediaRef.getPath();
            MenuItem smi = new MenuItem(previousMenu, SWT.CHECK);
            smi.setText(songtitle);
            smi.setData(Integer.valueOf(i));
            smi.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    int i = ((Integer) ((MenuItem) event.widget).getData()).intValue();
                    playerUI.playerJumpTo(i);
                }
            });
            smi.setSelection(i == playerUI.getPlayQueue().getIndex());
        }

        // show the menu
        Rectangle ir = itemPrevious.getBounds();
        int x = ir.x;
        int y = ir.y + ir.height;
        Point mappedPosition = bar.getDisplay().map(bar, null, x, y);
        previousMenu.setLocation(mappedPosition.x, mappedPosition.y);
        previousMenu.setVisible(true);

    }

    @Override
    public void selectionChange(AbstractActiveAction sselection)
    {

        // Only actions of this type raised by this toolbar's own player UI change the button
        // states; actions from any other source are ignored here.
        if (sselection instanceof TabBrowserPlayerActiveAction
            && sselection.getSourceTab() == playerUI)
        {
            selectionChange((TabBrowserPlayerActiveAction) sselection);
        }

        // button specific to the toolbar is up to this method
        // here we call the global
        selectionChangeCommonBar(sselection);

    }


    private void selectionChange(TabBrowserPlayerActiveAction player)
    {

        // Each item is updated only if it exists and is not disposed. A call made before
        // populateToolBar, or after disposal, leaves that item untouched.
        if (itemNext != null && !itemNext.isDisposed())
        {
            itemNext.setEnabled(player.isNextEnabled());
        }
        if (itemPrevious != null && !itemPrevious.isDisposed())
        {
            itemPrevious.setEnabled(player.isPreviousEnabled());
        }

        if (itemPlaylist != null && !itemPlaylist.isDisposed())
        {
            itemPlaylist.setEnabled(player.isShowPlaylistEnabled());
        }

    }
    
}
