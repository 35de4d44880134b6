/*
 * Shows the transfer queue as an SWT tree with name and status columns, with a status label above
 * it and an overall progress bar and cancel-all button below. init builds the widgets, creates the
 * listener adapters and fills the tree from the element map shared by MainProgress;
 * registerListeners then subscribes those adapters so that queue, per-item progress and overall
 * progress events keep the view current. Each TreeItem carries its QueueElement under
 * QUEUEELEMENTID, and lookup, sorting, refresh and summary code all read it back from there. Queue
 * and overall progress events are passed to the display thread with syncExec or asyncExec before
 * they touch widgets. The chosen sort column and direction are stored in ApplicationProperties, so
 * they are restored when the next instance is constructed.
 */
package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.QueueAdapter;
import com.galretia.events.QueueEvent;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public final class MainProgressUI implements IMainProgressUI {

    private static final String SORTCOLATTNAME = "MP_SORTCOL";
    private static final String SORTDIRATTNAME = "MP_SORTDIR";
    private static final int COLTITLE = 0;
    private static final int COLSTATUS = 1;
    private static final int COLTITLEDEFAULTWIDTH = 220;
    private static final int COLSTATUSDEFAULTWIDTH = 80;
    private MainEditorUI topUI;
    private Tree tree;
    private ProgressBar progressBar;
    private Button cancelButton;
    private TreeColumn titleColumn;
    private TreeColumn statusColumn;
    private Label statusLabel;
    /**
     * Read once at construction from the stored properties, defaulting to ascending;
     * onColumnSelection writes it back as a string each time it changes.
     */
    private int sortDir = ApplicationProperties.getInstance().getIntValue(SWT.UP, SORTDIRATTNAME);
    /**
     * Index of the sorted column, COLTITLE or COLSTATUS, defaulting to the title column; sortItems
     * ignores any other value.
     */
    private int sortColumn = ApplicationProperties.getInstance().getIntValue(COLTITLE, SORTCOLATTNAME);
    private ControlAdapter resizeListener;
    private com.galretia.events.ProgressAdapter progressAdapter;
    private com.galretia.events.QueueAdapter queueAdapter;
    private com.galretia.events.MainProgressAdapter mainProgressAdapter;
    /**
     * Starts empty and is replaced during init by the map owned by MainProgress, so the tree and
     * the cancel and error counts read the same live elements.
     */
    private Hashtable<ItemIdentifier, QueueElement> elements = new Hashtable<ItemIdentifier, QueueElement>();
    /**
     * Last value pushed to the progress bar; updateProgressBar compares against this and the
     * maximum below to skip widget calls when nothing changed.
     */
    private long mainProgressValue = 0L;
    private long mainProgressMaxValue = 0L;
    private static final String ICONAMEUNKNOWN = "16-item-other.png";
    private static final String ICONAMEAUDIO = "16-item-audio.png";
    private static final String ICONAMEVIDEO = "16-item-video.png";
    private static final String ICONAMEPHOTO = "16-item-image.png";
    private static final String ICONAMEPODCAST = "16-podcast.png";

    /**
     * Maps the value returned by QueueElement.getType() to an icon file name; it is static but is
     * filled by init() on every instance, which only rewrites the same five keys.
     */
    private static final HashMap <Integer, String> ICONAMES = new HashMap <Integer, String>();

    /**
     * Data key under which every TreeItem in this tree stores its QueueElement.
     */
    protected static final String QUEUEELEMENTID = "QueueElement";
    private Composite compProgress;

    /**
     * Initialize the current UI
     *
     * @param top
     *            The main editor owning this UI
     * @param parent
     *            The parent of the UI
     */
    @Override
    public void init(MainEditorUI top, Composite parent) {
        topUI = top;
        // Fills the icon table before any item is created, because updateItem looks icons up in
        // it.
        init();
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 8;
        parent.setLayout(layout);
        final ToolTipTracker toolTipTracker = ToolTipTracker.getInstance(parent.getShell());

        statusLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, statusLabel);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        int styleBits = Skinner.getInstance().getStyleBits(".list", parent.getShell(), SWT.NONE);
        // Skin style bits for ".list" are combined with full-row selection, a vertical scrollbar
        // and a border.
        tree = new Tree(parent, styleBits | SWT.FULL_SELECTION | SWT.V_SCROLL | 0x40000 | SWT.BORDER);
        Skinner.getInstance().skinThis(".list", tree);
        tree.setHeaderVisible(true);
        GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd2.minimumHeight = 150;
        tree.setLayoutData(gd2);

        // A mouse press moves keyboard focus into the tree.
        tree.addListener(SWT.MouseDown, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                tree.setFocus();
            }

        });
        // Kept in a field so sizeCategColumns and initTree can detach it and attach it again.
        resizeListener = new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent e) {
                sizeCategColumns();
            }
        };
        tree.addControlListener(resizeListener);

        titleColumn = new TreeColumn(tree, SWT.LEFT);
        titleColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
        titleColumn.setWidth(COLTITLEDEFAULTWIDTH);
        // Columns cannot be resized by the user; their widths come from sizeCategColumns whenever
        // the tree is resized.
        titleColumn.setResizable(false);

        statusColumn = new TreeColumn(tree, SWT.LEFT);
        statusColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.Status"));
        statusColumn.setResizable(false);

        // Every column gets the same selection listener, and onColumnSelection tells them apart by
        // their index in the tree.
        for (int i = 0; i < tree.getColumnCount(); i++) {
            final TreeColumn col = tree.getColumn(i);
            col.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final Event e) {
                    TreeColumn c = (TreeColumn) e.widget;
                    onColumnSelection(c);
                }
            });
        }
        tree.setSortColumn(titleColumn);
        tree.setSortDirection(sortDir);

        compProgress = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, compProgress);
        compProgress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Two grid columns: the progress bar takes the spare width and the cancel button sits at
        // the right end.
        compProgress.setLayout(new GridLayout(2, false));
        progressBar = new ProgressBar(compProgress, SWT.NONE);
        Skinner.getInstance().skinThis(null, progressBar);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancelButton = new Button(compProgress, SWT.PUSH);
        Skinner.getInstance().skinThis(null, cancelButton);
        cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CancelAll"));
        cancelButton.setImage(UIUtil.getIcon(tree.getDisplay(), "16-stop-refresh.png"));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // The existing elements are snapshotted into a vector first, so the loop over the
                // shared map is finished before any stopSync call runs.
                if (elements != null && elements.size() > 0) {
                    // collect the unfinished elements first, then cancel them
                    Vector<QueueElement> elemCollection = new Vector<QueueElement>();
                    for (QueueElement e : elements.values()) {
                        if (e != null && !e.isFinished()) {
                            elemCollection.add(e);
                        }
                    }
                    cancelElements(elemCollection);
                }
            }
        });

        // Hover help is attached through the tracker shared by this shell.
        toolTipTracker.activateHoverHelp(tree);
        // Adapters must exist before registerListeners is called, so they are created here during
        // init.
        createListeners();

        // Init queueElementsMap
        elements = MainProgress.getInstance().getElementsMap();

        // Builds the items only after the shared map has been taken over, so the tree starts with
        // every element already queued.
        initTree();

    }

    /**
     * Cancel downloads in the transfer popup
     * 
     * @param collection
     *            the elements to cancel
     */
    private void cancelElements(Collection<QueueElement> collection) {
        // collect the identifiers first, then stop each synchronization
        Vector<ItemIdentifier> elemIdCollection = new Vector<ItemIdentifier>();
        // Elements that finished after the button was pressed are filtered again here, so only
        // identifiers of unfinished work reach stopSync.
        for (QueueElement e : collection) {
            if (e != null && !e.isFinished()) {
                elemIdCollection.add(e.getItemIdentifier());
            }
        }
        for (ItemIdentifier id : elemIdCollection) {
            // The owning editor does the actual stopping; this view is updated later by the queue
            // events that follow.
            topUI.stopSync(id);
        }
    }

    /**
     * Clicking the current sort column flips its direction; clicking another column makes it the
     * sort column in ascending order. Example: sorted ascending by title, clicking title gives
     * descending; clicking status then gives status ascending.
     */
    private void onColumnSelection(final TreeColumn column) {
        int idx = tree.indexOf(column);
        if (sortColumn == idx) {
            if (sortDir == SWT.UP) {
                sortDir = SWT.DOWN;
            } else {
                sortDir = SWT.UP;
            }
        } else {
            sortColumn = idx;
            sortDir = SWT.UP;
        }
        tree.setSortColumn(column);
        tree.setSortDirection(sortDir);
        // Both values are stored as strings and read back as ints at the next construction.
        ApplicationProperties.getInstance().setValue(SORTCOLATTNAME, String.valueOf(sortColumn));
        ApplicationProperties.getInstance().setValue(SORTDIRATTNAME, String.valueOf(sortDir));
        sortItems();
    }

    private void sortItems() {
        if (sortColumn == COLTITLE) {
            sortItemsByTitle(sortDir);
        } else if (sortColumn == COLSTATUS) {
            sortItemsByStatus(sortDir);
        }
    }

    /**
     * Insertion-style sort that reorders by disposing an item and recreating it at its new index,
     * since SWT tree items cannot be moved. Example with titles B, A ascending: for i = 1, A
     * compares below B at j = 0, so the item at 1 is disposed and recreated at 0, giving A, B.
     */
    private void sortItemsByTitle(final int direction) {
        TreeItem[] items = tree.getItems();
        if (items == null || items.length < 1) {
            return;
        }
        for (int i = 1; i < items.length; i++) {
            QueueElement elemI = (QueueElement) items[i].getData(QUEUEELEMENTID);
            for (int j = 0; j < i; j++) {
                QueueElement elemJ = (QueueElement) items[j].getData(QUEUEELEMENTID);
                int titleCompare = elemI.getTitle().compareTo(elemJ.getTitle());
                // if item i < item j in current sort
                if ((direction == SWT.UP && titleCompare < 0) || (direction == SWT.DOWN && titleCompare > 0)) {
                    // move item i before item j
                    items[i].dispose();
                    TreeItem item = new TreeItem(tree, SWT.NONE, j);
                    item.setData(QUEUEELEMENTID, elemI);
                    updateItem(item, elemI);
                    // The array is read again after each move because disposing and inserting
                    // shifts every later index.
                    items = tree.getItems();
                    // Stops at the first earlier item that i must precede, which is its insertion
                    // point, since items before i are already in order.
                    break;
                }
            }
        }
    }

    /**
     * Same disposal-and-reinsert sort as sortItemsByTitle, ordering by the progress value of each
     * element instead of its title.
     */
    private void sortItemsByStatus(final int direction) {

        TreeItem[] items = tree.getItems();
        if (items == null || items.length < 1) {
            return;
        }
        for (int i = 1; i < items.length; i++) {
            QueueElement elemI = (QueueElement) items[i].getData(QUEUEELEMENTID);
            for (int j = 0; j < i; j++) {
                QueueElement elemJ = (QueueElement) items[j].getData(QUEUEELEMENTID);
                // Subtracting the two progress values gives the order: below zero means i has less
                // progress than j.
                long reverseComparison = elemI.getProgress() - elemJ.getProgress();
                // if item i < item j in current sort
                if ((direction == SWT.UP && reverseComparison < 0) || (direction == SWT.DOWN && reverseComparison > 0)) {
                    // move item i before item j
                    items[i].dispose();
                    TreeItem item = new TreeItem(tree, SWT.NONE, j);
                    item.setData(QUEUEELEMENTID, elemI);
                    updateItem(item, elemI);
                    items = tree.getItems();
                    break;
                }
            }
        }
    }

    /**
     * Init statics attributes
     */
    private void init() {

        ICONAMES.put(1, ICONAMEAUDIO);
        ICONAMES.put(2, ICONAMEVIDEO);
        ICONAMES.put(3, ICONAMEPHOTO);
        ICONAMES.put(0, ICONAMEUNKNOWN);
        ICONAMES.put(4, ICONAMEPODCAST);

    }

    /**
     * Returns false and changes nothing when the item is missing or disposed or there is no
     * element; otherwise sets title, type icon and status column.
     */
    private boolean updateItem(final TreeItem item, final QueueElement element) {
        if (item == null || item.isDisposed() || element == null) {
            return false;
        }
        item.setText(element.getTitle());
        StatusInfo statInfo = element.getStatusInfo();
        String statusMsg = "";
        // A status code of 4 shows the localized Waiting text; any other status passes an empty
        // message to the status column.
        if (statInfo.getStatus() == 4) {
            statusMsg = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
        }
        item.setImage(0, UIUtil.getIcon(tree.getDisplay(), ICONAMES.get(element.getType())));

        UIUtil.updateStatusColumn(item, COLSTATUS, statInfo, statusMsg);
        return true;
    }

    private void updateProgressBar(final long progress, final long progressMax) {
        // Each half updates only when its own value changed, and the cached value is stored even
        // when the bar is already disposed. Values are cast to int for the widget.
        if (mainProgressMaxValue != progressMax || mainProgressValue != progress) {
            if (mainProgressMaxValue != progressMax) {
                mainProgressMaxValue = progressMax;
                if (progressBar != null && !progressBar.isDisposed()) {
                    progressBar.setMaximum((int) progressMax);
                }
            }
            if (mainProgressValue != progress) {
                mainProgressValue = progress;
                if (progressBar != null && !progressBar.isDisposed()) {
                    progressBar.setSelection((int) progress);
                }
            }
        }
    }

    /**
     * Scans the items for the one whose element holds this exact ItemIdentifier instance, compared
     * with ==, not equals. Disposed items are skipped; the first live item with no attached
     * element ends the scan with null.
     */
    private TreeItem getTreeItemFromItemIdentifier(final ItemIdentifier id) {
        if (tree.isDisposed()) {
            return null;
        }
        TreeItem[] items = tree.getItems();
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && !items[i].isDisposed()) {
                    QueueElement elem = (QueueElement) items[i].getData(QUEUEELEMENTID);
                    if (elem == null) {
                        return null;
                    } else if (id == elem.getItemIdentifier()) {
                        return items[i];
                    }
                }
            }
        }
        return null;
    }

    private void createListeners() {
        progressAdapter = new com.galretia.events.ProgressAdapter() {

            @Override
            public void progress(final ProgressEvent event) {
                // Per-item progress is written straight into the status column, using the event's
                // progress description as the message.
                if (tree.isDisposed()) {
                    return;
                }
                // Events whose execution context carries no item id have no row in the tree and
                // are ignored.
                ItemIdentifier id = ((IExecutionContext) event.getExecCtx()).getItemId();
                if (id == null) {
                    return;
                }
                TreeItem item = getTreeItemFromItemIdentifier(id);
                if (item != null && !item.isDisposed()) {
                    QueueElement element = (QueueElement) item.getData(QUEUEELEMENTID);
                    UIUtil.updateStatusColumn(item, COLSTATUS, element.getStatusInfo(), event.getProgressDescription());
                }
            }

        };
        queueAdapter = new QueueAdapter() {

            @Override
            public void add(final QueueEvent e) {
                if (tree.isDisposed()) {
                    return;
                }
                // syncExec keeps the notifying thread waiting until the new row is in the tree;
                // the remove and finished handlers use asyncExec and return at once.
                tree.getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        addElement((QueueElement) e.getSource());
                        updateUI();
                    }
                });
            }

            @Override
            public void remove(final QueueEvent e) {
                if (tree.isDisposed()) {
                    return;
                }
                tree.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        removeElement((QueueElement) e.getSource());
                        updateUI();
                    }
                });
            }

            @Override
            public void finished(final QueueEvent e) {
                if (tree.isDisposed()) {
                    return;
                }
                tree.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        refreshItem((QueueElement) e.getSource());
                        updateUI();
                    }
                });
            }
        };
        mainProgressAdapter = new MainProgressAdapter() {

            @Override
            public void progress(final MainProgressEvent e) {
                if (tree.isDisposed()) {
                    return;
                }
                tree.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The progress area is made visible before its values are set, because
                        // updateUI hides it once nothing is active.
                        showProgress();
                        updateProgressBar(e.getProgress(), e.getProgressMax());
                    }
                });
            }

            @Override
            public void allJobFinished(final MainProgressEvent event) {
                if (tree.isDisposed()) {
                    return;
                }
                tree.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Recomputes the button state, progress area and status label from the
                        // items that remain.
                        updateUI();
                    }
                });

            }

        };
    }

    /**
     * Enables cancel while any item is still unfinished; once none are, it disables cancel, resets
     * the bar and hides the progress area. An empty tree counts as nothing active.
     */
    private void updateUI() {
        if (tree.isDisposed()) {
            return;
        }
        boolean stillActiveElements = false;
        boolean somethingFinished = false;
        TreeItem[] items = tree.getItems();
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                QueueElement elem = (QueueElement) items[i].getData(QUEUEELEMENTID);
                if (elem == null) {
                    continue;
                }

                stillActiveElements |= (!elem.isFinished());
                somethingFinished |= elem.isFinished();
            }
        }
        if (stillActiveElements) {
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(false);
            // Resetting to 0 and 0 also clears the cached values, so the next progress event with
            // nonzero numbers is pushed to the bar again.
            updateProgressBar(0L, 0L);
            hideProgress();
        }

        updateStatusLabel();

    }

    /**
     * Shows the active job count from MainProgress while jobs run; otherwise, if MainProgress
     * reports an error, the number of elements neither successful nor canceled; otherwise the
     * no-jobs message.
     */
    private void updateStatusLabel() {
        if (statusLabel != null && !statusLabel.isDisposed()) {
            long activeJobs = MainProgress.getInstance().getActiveJobs();
            if (activeJobs > 0) {
                statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ItemsLeft",
                    new String[] { String.valueOf(activeJobs) }));
            } else if (MainProgress.getInstance().hasError()) {
                Vector<ItemIdentifier> itemIdentifiers = new Vector<ItemIdentifier>();
                int errorcount = 0;
                for (QueueElement element : elements.values()) {
                    if (element != null) {
                        if (!element.isSuccess() && !element.isCanceled()) {
                            errorcount++;
                            itemIdentifiers.add(element.getItemIdentifier());
                        }
                    }
                }
                // Exactly one failure uses the singular message; any other count, zero included,
                // goes into the plural message with the number filled in.
                if (errorcount == 1) {
                    statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.QueueDialogErrorJob"));
                } else {
                    statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.QueueDialogErrorJobs", new String[] {String.valueOf(errorcount)}));
                }
            } else {
                statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.QueueDialogNoJob"));
            }

        }
    }

    /**
     * The listener is detached while widths change and reattached afterwards, so width changes
     * made here do not call back into this method. Example: a client width of 400 gives the title
     * column 320 and the status column 80; a width of 80 or less keeps the packed status width.
     */
    private synchronized void sizeCategColumns() {
        tree.removeControlListener(resizeListener);
        tree.getColumn(COLSTATUS).pack();
        int width = tree.getClientArea().width;
        if (COLSTATUSDEFAULTWIDTH < width) {
            tree.getColumn(COLTITLE).setWidth(width - COLSTATUSDEFAULTWIDTH);
            tree.getColumn(COLSTATUS).setWidth(COLSTATUSDEFAULTWIDTH);
        }
        tree.addControlListener(resizeListener);
    }

    /**
     * New items go in at the top and are then sorted into place; a tree that was empty before
     * needs no sort.
     */
    private void addElement(final QueueElement element) {
        if (element == null) {
            return;
        }
        int size = tree.getItemCount();
        TreeItem item = new TreeItem(tree, SWT.NONE, 0);
        item.setData(QUEUEELEMENTID, element);
        updateItem(item, element);
        // don't sort only one item
        if (size > 0) {
            sortItems();
        }
        cancelButton.setEnabled(true);
    }

    private void removeElement(final QueueElement element) {
        if (element == null) {
            return;
        }
        // Finds the row by identifier and disposes it; the element in the shared map is not
        // touched here.
        TreeItem item = getTreeItemFromItemIdentifier(element.getItemIdentifier());
        if (item != null) {
            item.dispose();
        }

    }

    /**
     * Redraws an existing row from its element, for example after it finishes; unknown or disposed
     * rows are ignored.
     */
    private void refreshItem(final QueueElement element) {
        if (element != null) {
            TreeItem item = getTreeItemFromItemIdentifier(element.getItemIdentifier());
            if (item != null && !item.isDisposed()) {
                updateItem(item, element);
            }
        }

    }

    /**
     * Rebuilds all rows from the shared map in its iteration order, then sorts them, with the
     * resize listener detached while items are added.
     */
    private void initTree() {
        tree.removeControlListener(resizeListener);
        tree.removeAll();
        int i = 0;
        for (QueueElement element : elements.values()) {
            TreeItem item = new TreeItem(tree, SWT.NONE, i);
            item.setData(QUEUEELEMENTID, element);
            updateItem(item, element);
            i++;
        }
        sortItems();
        tree.addControlListener(resizeListener);
        // updateUI is queued to run after the current UI work, so the cancel button, progress area
        // and label reflect the rebuilt tree.
        tree.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Clearing the exclude flag and laying out the parent again gives the progress row back its
     * space in the grid; hideProgress sets it so a hidden row takes no room.
     */
    private void showProgress() {
        if (compProgress != null && !compProgress.isDisposed()) {
            compProgress.setVisible(true);
            ((GridData) compProgress.getLayoutData()).exclude = false;
            compProgress.getParent().layout();
        }
    }

    private void hideProgress() {
        if (compProgress != null && !compProgress.isDisposed()) {
            compProgress.setVisible(false);
            ((GridData) compProgress.getLayoutData()).exclude = true;
            compProgress.getParent().layout();
        }
    }

    @Override
    public void registerListeners() {
        // Subscribes the three adapters created in init, so this must run after init;
        // unregisterListeners removes the same instances.
        MainProgress.getInstance().addProgressListener(progressAdapter);
        MainProgress.getInstance().addQueueListener(queueAdapter);
        MainProgress.getInstance().addMainProgressListener(mainProgressAdapter);
    }

    @Override
    public void unregisterListeners() {
        MainProgress.getInstance().removeProgressListener(progressAdapter);
        MainProgress.getInstance().removeQueueListener(queueAdapter);
        MainProgress.getInstance().removeMainProgressListener(mainProgressAdapter);
    }

}
