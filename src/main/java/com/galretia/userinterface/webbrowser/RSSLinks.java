/*
 * Shows a feed's entries as a list in a browser side tab and opens the clicked entry in the owning
 * browser pane. createUI reads the feed address from the tab parameters, loads the feed through
 * loadRSS, then adds one tree row per entry and stores each entry's link on its row. The selection
 * listener reads that link back and sends it to the WebBrowserUI found through getBrowserUI. The
 * tree field is shared by every method, and until createUI has run the state methods fall back to
 * defaults.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.RSSItem;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public final class RSSLinks extends SideTabItem {
    /**
     * Parameter key holding the feed address. Without it createUI builds an empty tree and never
     * loads anything.
     */
    private static final String PARAMURL = "rssURL";
    
    private Tree tree;
    
    /**
     * Set only by loadRSS, and left null when the parameter exists but its value is null.
     */
    private RSSChannel rss;

    public RSSLinks(WebBrowserUI mainUI, SideTab modelTab) {
        super(mainUI, modelTab);
    }
      
    private WebBrowserUI getBrowserUI() {
        return (WebBrowserUI) getMainPaneUI();
    }
    public RSSLinks() {
    }
    

    public void changeLanguage() {
    }

    public void createUI() {
        // The tab's control must be a Composite to host the tree. Otherwise the tab stays empty
        // and tree remains null, which the state methods below allow for.
        if (!(getControl() instanceof Composite)) 
            return;
        
        Composite paneContent = (Composite) getControl();
        paneContent.setLayout(new FillLayout());
        
        tree = new Tree(paneContent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        Skinner.getInstance().skinThis(".links", tree);        
        tree.setHeaderVisible(false);
        // The tree has a single hidden-header column, widened by sizeColumn to fill the tab.
        TreeColumn column = new TreeColumn(tree, SWT.NONE, 0);
        column.setMoveable(false);
        column.setResizable(false);        
        
        if (getParameters() != null && getParameters().containsKey(PARAMURL)) {
            TreeItem loading = new TreeItem(tree, SWT.NONE);
            loading.setText("Loading...");
            
            // The feed loads synchronously on the calling thread, so the placeholder row stays on
            // screen until this call returns.
            loadRSS();
            
            // On failure, meaning no channel or an error flagged by the channel, the placeholder
            // row stays and no listeners are attached, so the tab does nothing when clicked.
            if (rss != null && !rss.isError()) {
                loading.dispose();
                for (RSSItem item : rss.getRssItems()) {
                    TreeItem leaf = new TreeItem(tree, SWT.NONE);
                    leaf.setText(item.getTitle());
                    // The link is kept as item data so the selection listener can navigate without
                    // going back to the feed.
                    leaf.setData(item.getLinkURL());                    
                }
                addListeners();
            }            
        }            
        
    }
    
    private void loadRSS() {
        String feedURL = (String) getParameters().get(PARAMURL);
        if (feedURL != null) {
            this.rss = new RSSChannel();
            try {
                // A load failure is only printed; the channel is kept and createUI decides through
                // isError whether to list it.
                rss.load(feedURL);
            } catch (ExceptionCantLoadFlowHistory e) {
                e.printStackTrace();
            }
        }
    }
    
    private void addListeners() {
        tree.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                // The listener removes itself while sizeColumn runs, so column and scrollbar
                // changes made there cannot re-enter this handler.
                tree.removeControlListener(this);
                sizeColumn();
                tree.addControlListener(this);
            }

        });
        
        tree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                final TreeItem item = (TreeItem) ev.item;
                WebBrowserUI browserUI = getBrowserUI();
                // The data is the link URL stored in createUI, and the browser pane navigates to
                // it.
                browserUI.getBrowser().setUrl((String) item.getData());
            }
        });

        attachFocusListeners(tree);

    }      
    
    private synchronized void sizeColumn() {
        // The column is packed to its text width and then stretched to the visible width if
        // narrower. With 120 px of text in a 200 px tree it becomes 200. With 300 px of text it
        // stays 300 and the tree scrolls horizontally.
        tree.getColumn(0).pack();
        int treeWidth = tree.getClientArea().width;
        if (tree.getColumn(0).getWidth() < treeWidth)
            tree.getColumn(0).setWidth(treeWidth);
    }

    public String getTitle() {
        return LocaleMessageManager.getInstance().getMessage("$ui.Links"); 
    }

    public boolean hasFocus() {
        // Reports no focus before createUI has built the tree or after it is disposed.
        if (tree != null && !tree.isDisposed()) {
            return tree.isFocusControl();
        } else
            return false;
    }

    public void update() {

    }

    public DropTarget getDropTarget() {
        return null;
    }

    public boolean isEnabled() {
        // With no live tree the tab reports itself enabled.
        if (tree != null && !tree.isDisposed())
            return tree.isEnabled();
 
        return true;
    }

    public void setEnabled(boolean enabled) {
       if (tree != null && !tree.isDisposed()) {
           tree.setEnabled(enabled);
       }
    }




     
}
