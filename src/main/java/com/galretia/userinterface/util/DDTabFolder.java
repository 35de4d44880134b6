/*
 * Wraps either a native SWT TabFolder or a CTabFolderBG behind one interface, chosen by tabStyle:
 * 0 gives the classic folder and any positive value the alternative one. Each call that touches
 * the widget branches on tabStyle, and the DDTabItem list is kept parallel to the widget's items
 * so that positions match. Listeners registered through addSelectionListener are remembered, so
 * changeTabStyle can rebuild the folder and reattach them when switching between classic and
 * alternative; switching between two alternative styles only reconfigures the existing folder. An
 * internal listener tracks the selected index and makes the old and new items refresh their title
 * and icon.
 */
package com.galretia.userinterface.util;

import com.galretia.userinterface.uimain.UIRepository;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolderBG;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;

/**
 * This class enable to return object DDtab folder when requested, acts like a SWT TabFolder
 */
public final class DDTabFolder  {
    /**
     * Only the widget matching tabStyle is in use; after a rebuild the other reference may be null
     * or point to a disposed widget.
     */
    private TabFolder tabFolderClassic;
    private CTabFolderBG tabFolderAlternative;
    /**
     * 0 means the classic TabFolder and any positive value means CTabFolderBG; leaving style 3
     * also makes changeTabStyle dispose the item images.
     */
    private int tabStyle = 0;
    /**
     * Positions must match the widget's item indexes, because lookups translate between the two by
     * index.
     */
    private Vector<DDTabItem> items = new Vector<DDTabItem>();
    private Composite parent;
    private int style;
    /**
     * Holds only listeners added through addSelectionListener; these are reattached after the
     * widget is rebuilt.
     */
    private Vector <SelectionListener> listeners = new Vector <SelectionListener> ();
    /**
     * Updated only by the internal selection listener, so it knows which item to refresh when the
     * selection moves.
     */
    private int selectionIndex = 0;
    
    public DDTabFolder(Composite parent, int style, int tabStyle) {
        this.parent = parent;
        this.tabStyle = tabStyle;
        this.style = style;
        createTabFolder();
    }

    /** 
     * MUST correctly skin the tabFolder (classic or alternative)
     */
    private void createTabFolder() {
        // Disposing any previous widget lets changeTabStyle call this method again to rebuild.
        if (tabFolderClassic != null) {
            tabFolderClassic.dispose();
        }
        if (tabFolderAlternative != null) {
            tabFolderAlternative.dispose();
        }
        if (tabStyle > 0) {
            // Style 4 uses FLAT instead of BORDER, ORed into the constructor's style bits.
            int addStyle = SWT.BORDER; 
            if (tabStyle == 4) {
                addStyle = SWT.FLAT; 
            }
            tabFolderAlternative = new CTabFolderBG(parent, style | addStyle);
            tabFolderAlternative.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    int idx = tabFolderAlternative.indexOf((CTabItem)e.item);
                    if (idx >=0) {
                        // When the selection moves, the previously selected item and the new one
                        // refresh their title and icon before the index is updated.
                        if (selectionIndex  != idx) {
                            ((DDTabItem)items.get(selectionIndex)).updateTabTitleAndIcon(false);
                            ((DDTabItem)items.get(idx)).updateTabTitleAndIcon(false);
                            selectionIndex = idx;
                        }
                    }
                }
            });
                 
            if (tabStyle == 2) {
                tabFolderAlternative.setSimple(false);
            }
            if (tabStyle == 4) {
                tabFolderAlternative.setSimple(true);
                tabFolderAlternative.setTabHeight(0);
            }
            
            // Selected-tab colours and gradient come from the skin style main.selectedtab, and the
            // folder's own gradient comes from main; each part is applied only when it is defined.
            final Skinner skinner = Skinner.getInstance();
            
            Skinner.SkinStyle formSS = skinner.getStyleFromId("main.selectedtab");
            if (formSS != null) {
                if (formSS.getForegroundColor() != null) {
                    tabFolderAlternative.setSelectionForeground(formSS.getForegroundColor());
                }
                if (formSS.getBackgroundColor() != null) {
                    tabFolderAlternative.setSelectionBackground(formSS.getBackgroundColor());
                }
                String msgId = formSS.getGradientId();
                if (msgId != null) {
                    final UIRepository repository = UIRepository.getInstance();
                    Gradient g = (Gradient) repository.getGradients().get(msgId);
                    if (g != null) {
                        g.drawTo(tabFolderAlternative, true);
                    }
                }
            }
            
            formSS = skinner.getStyleFromId("main");
            if (formSS != null) {
                String msgId = formSS.getGradientId();
                if (msgId != null) {
                    final UIRepository repository = UIRepository.getInstance();
                    Gradient g = (Gradient) repository.getGradients().get(msgId);
                    if (g != null) {
                        g.drawTo(tabFolderAlternative, false);
                    }
                }
            }
            
        } else {
            tabFolderClassic = new TabFolder(parent, style);
            // The classic folder is skinned as a whole by the Skinner instead of through per-style
            // lookups.
            Skinner.getInstance().skinThis(null,tabFolderClassic);
            tabFolderClassic.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    int idx = tabFolderClassic.indexOf((TabItem)e.item);
                    if (idx >=0) {
                        // Same bookkeeping as the alternative folder's listener.
                        if (selectionIndex  != idx) {
                            ((DDTabItem)items.get(selectionIndex)).updateTabTitleAndIcon(false);
                            ((DDTabItem)items.get(idx)).updateTabTitleAndIcon(false);
                            selectionIndex = idx;
                        }
                    }
                }
            });
        }
    }

    public TabFolder getTabFolderClassic() {
        return tabFolderClassic;
    }
    
    public CTabFolderBG getTabFolderAlternative() {
        return tabFolderAlternative;
    }
    
    public DDTabItem getItem(int index) {
        return (DDTabItem)items.get(index);
    }

    /**
     * Returns whichever widget matches the current tabStyle; getComposite returns the same object
     * typed as a Composite.
     */
    public Control getControl() {
        if (tabStyle > 0) {
            return tabFolderAlternative;
        } else {
            return tabFolderClassic;
        }
    }
    
    public Composite getComposite() {
        if (tabStyle > 0) {
            return tabFolderAlternative;
        } else {
            return tabFolderClassic;
        }
    }

    /**
     * Same method as {@link #addSelectionListener} but don't add the listener to the
     * list of listeners that has to be re-added when call to {@link #changeTabStyle}.
     * @param listener
     */
    public void addListener(SelectionListener listener) {
        // Attaches only to the widget that is live now, so the listener is lost when
        // changeTabStyle rebuilds the folder.
        if (tabStyle > 0) {
            tabFolderAlternative.addSelectionListener(listener);
        } else {
          tabFolderClassic.addSelectionListener(listener);
        }
    }
    
    public void addSelectionListener(SelectionListener listener) {
        // Recorded first so that the listener survives a rebuild, then attached to the current
        // widget.
        listeners.add(listener);
        addListener(listener);
    }

    public int indexOf(DDTabItem item) {
        return items.indexOf(item);
    }

    public void setSelection(int index) {
        if (tabStyle > 0) {
            tabFolderAlternative.setSelection(index);
        } else {
            tabFolderClassic.setSelection(index);
        }
    }

    public int getSelectionIndex() {
        if (tabStyle > 0) {
            return tabFolderAlternative.getSelectionIndex();
        } else {
            return tabFolderClassic.getSelectionIndex();
        }
    }

    /**
     * Maps a widget item back to its DDTabItem through the item's index in the folder; returns
     * null when the index is -1 or the item is neither a CTabItem nor a TabItem.
     */
    public DDTabItem getTabItem(Widget item) {
        int idx = -1;
        if (tabStyle > 0 && item instanceof CTabItem) {
            CTabItem cTabItem = (CTabItem)item;
            idx = tabFolderAlternative.indexOf(cTabItem);
        } else if (item instanceof TabItem){
            TabItem tabItem = (TabItem)item;
            idx = tabFolderClassic.indexOf(tabItem);
        }
        if (idx >-1) {
            return items.get(idx);
        }
        return null;
    }

    /**
     * If changed, it reconstruct everything and update the appearance.  
     * @param newTabStyle
     */
    public void changeTabStyle(int newTabStyle) {
        if (tabStyle == newTabStyle) {
            return;
        } else {
            // Leaving style 3 disposes and clears each item's image, which requires that every
            // item has one.
            if (tabStyle == 3) {
                Iterator <DDTabItem> it = items.iterator();
                while(it.hasNext()) {
                    DDTabItem s = it.next();
                    s.getImage().dispose();
                    s.setImage(null);
                }
            }
        }
        // Moving between classic and alternative needs a new widget: the selection is read from
        // the old one, the folder is rebuilt, stored listeners are reattached, each item rebuilds
        // itself and the selection is restored. For example, going from 0 to 2 with tab 1 selected
        // ends with tab 1 selected in a non-simple CTabFolderBG.
        if (tabStyle == 0 || newTabStyle == 0) {
            int selectionIndex = getSelectionIndex();
            // Must be set before createTabFolder, which picks the kind of widget from it.
            tabStyle = newTabStyle;
            createTabFolder();
            for (SelectionListener selectionListener : listeners) {
                addListener(selectionListener);
            }
            for (DDTabItem s : items) {
                s.changeTabStyle();
            }
            setSelection(selectionIndex);
        } else {
            // Between two alternative styles the widget is kept: 2 turns simple tabs off, 1 and 3
            // turn them on, other values leave the setting unchanged, and then each item
            // refreshes.
            if (newTabStyle == 2) {
                tabFolderAlternative.setSimple(false);
            } else if (newTabStyle == 1 ||newTabStyle == 3 ) {
                tabFolderAlternative.setSimple(true);
            }
            for (DDTabItem s : items) {
                s.updateTabTitleAndIcon(false);
            }
            
        }
        // On the rebuild path this repeats the assignment; on the other path it is where the new
        // style takes effect.
        tabStyle = newTabStyle;
    }
    
    public void addTab(DDTabItem item) {
        // Inserts at the item's own index, so that index must be no larger than the current size,
        // or Vector throws; this keeps the list aligned with widget positions.
        items.add(item.getIndex(), item);
    }

    public int getTabStyle() {
        return tabStyle;
    }

}
