package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Design of a favorite / shortcut UI
 */
public abstract class AbstractShortPane {
    /**
     * SHORTCUT
     */
    static protected final String SHORTCUT = "SHORTCUT";
    /**
     * SPACING
     */
    static protected final int SPACING = 4;
    private Composite extPane;
    private Composite flowPane;
    private Vector<Label> labels = null;
    private int selectedLabel = 0;
    private MainEditorUI parentUI;
    private boolean hideable = true;
    private boolean resizable = true;
    /**
     * The default limit is 74, and both constructors raise it to 80 on Mac. setSizeLimit can
     * override it afterwards.
     */
    private int sizeLimit = 74;

    /**
     * Sets sizeLimit parameter to 80 for mac
     */
    public AbstractShortPane() {
        if (SystemProperties.isMac()) {
            sizeLimit = 80;
        }
    }

    /**
     * Creates the pane given a <code>MainEditorUI</code>.
     * @param parentUI The parent user interface
     */
    public AbstractShortPane(MainEditorUI parentUI) {
        if (SystemProperties.isMac()) {
            sizeLimit = 80;
        }
        this.parentUI = parentUI;
    }

    /**
     * @return the pane
     */
    public final Composite getPane() {
        return extPane;
    }

    /**
     * Initializes the pane.
     * @param shell parent window.
     */
    public final void initPane(Shell shell) {
        // Until initPane runs, getPane returns null. The fill layout gives extPane margins of 2
        // vertically and 1 horizontally around the single flowPane it holds.
        extPane = new Composite(shell, SWT.NONE);
        Skinner.getInstance().skinThis(null, extPane);

        FillLayout flowLayout = new FillLayout();
        flowLayout.marginHeight = 2;
        flowLayout.marginWidth = 1;
        extPane.setLayout(flowLayout);

        // The style bits for the inner pane come from the skin entry "favoritepane", with
        // SWT.BORDER passed along to that lookup.
        int extra = Skinner.getInstance().getStyleBits("favoritepane", extPane, SWT.BORDER);
        flowPane = new Composite(extPane, extra);
        Skinner.getInstance().skinThis("favoritepane", flowPane);
        // Key handling is attached to the flow pane before populatePane adds any labels to it.
        doTraverse(flowPane);

        RowLayout layout = new RowLayout();
        flowPane.setLayout(layout);
        populatePane(flowPane);

    }

    /**
     * Create the favorite / shortcut which will be in the main panel
     * @param parent parent group
     */
    protected abstract void populatePane(Composite parent);

    /**
     * Find which favorite is selected
     * @param selection selected item
     * @return the selected favorite
     */
    protected final int findSelected(Widget selection) {
        for (int i = 0; i < labels.size(); i++) {
            if (selection == labels.get(i)) {
                return i;
            }
        }
        // A widget that is not in the list falls back to index 0. That is the same result as a
        // match on the first label, so callers cannot tell the two apart.
        return 0;
    }

    /**
     * Set the source of the Drag'n'Drop processing for the current card.
     * This needs to be operated on every card in the bar.
     * @param label the label to link as source
     */
    protected final void setDragSrc(final Control label) {
        Transfer[] transfers = new Transfer[] { TextTransfer.getInstance()};

        // Each label needs its own DragSource, so this must be called once per label. Copy, move
        // and link are all offered, and the drop target picks among them.
        DragSource ds = new DragSource(label, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        ds.setTransfer(transfers);

        ds.addDragListener(new DragSourceListener() {

            /**
             * {@inheritDoc}
             */
            public void dragStart(DragSourceEvent event) {
                event.doit = true;

            }

            /**
             * {@inheritDoc}
             */
            public void dragSetData(DragSourceEvent event) {
                // Provide the data of the requested type.
                //
                if (TextTransfer.getInstance()
                                .isSupportedType(event.dataType)) {
                    // Only text is offered. The payload is whatever was stored on the label under
                    // SHORTCUT, and it is null if nothing was stored.
                    event.data = label.getData(AbstractShortPane.SHORTCUT);
                }
            }

            /**
             * {@inheritDoc}
             */
            public void dragFinished(DragSourceEvent event) {
            }
        });
    }

    /**
     * Need to reset the favorite pane
     */
    public final void changeLanguage() {
        // This re-runs populatePane on the same flowPane. Nothing here disposes the existing
        // children or resets selectedLabel.
        populatePane(flowPane);
    }

    /**
     * setup listener for keys Up/Down,UpAlt/DownAlt, RETURN and Space.
     * @param parent ui parent of the listener
     */
    protected final void doTraverse(Control parent) {
        Control ctrl = parent;
        ctrl.addListener(SWT.Traverse, new Listener() {
            /**
             * {@inheritDoc}
             */
            public void handleEvent(Event event) {
                // Enter launches the selected label and then falls through into default, so
                // traversal still proceeds. The arrow keys wrap around: with 3 labels, next from
                // index 2 goes to 0, and previous from 0 goes to 2.
                switch (event.detail) {
                    case SWT.TRAVERSE_RETURN: // Enter
                        // setLabels must have been called before any key event reaches this pane.
                        // selectedLabel must also be a valid index, and setSelectedLabel does not
                        // check its range.
                        launchLabel(labels.get(selectedLabel));
                    default:
                        event.doit = true;
                        break;

                    case SWT.TRAVERSE_ARROW_PREVIOUS: {
                        selectedLabel--;
                        if (selectedLabel < 0) {
                            // With an empty label list this gives -1, and the following launch
                            // would index outside the list.
                            selectedLabel = labels.size() - 1;
                        }
                        event.doit = true;
                        break;
                    }
                    case SWT.TRAVERSE_ARROW_NEXT: {
                        selectedLabel++;
                        if (selectedLabel >= labels.size()) {
                            selectedLabel = 0;
                        }
                        event.doit = true;
                        break;
                    }
                }
            }
        });
        ctrl.addListener(SWT.FocusIn, new Listener() {
            /**
             * {@inheritDoc}
             */
            public void handleEvent(Event event) {}
        });
        ctrl.addListener(SWT.FocusOut, new Listener() {
            /**
             * {@inheritDoc}
             */
            public void handleEvent(Event event) {}
        });
        ctrl.addListener(SWT.KeyDown, new Listener() {
            /**
             * {@inheritDoc}
             */
            public void handleEvent(Event event) {
                switch (event.character) {
                    case ' ': // Space
                        launchLabel(labels.get(selectedLabel));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * @return Returns the labels.
     */
    public final Vector<Label> getLabels() {
        return labels;
    }

    /**
     * @param labels The labels to set.
     */
    public final void setLabels(Vector<Label> labels) {
        this.labels = labels;
    }

    /**
     * @return Returns the selectedLabel.
     */
    public final int getSelectedLabel() {
        return selectedLabel;
    }

    /**
     * @param selectedLabel The selectedLabel to set.
     */
    public final void setSelectedLabel(int selectedLabel) {
        this.selectedLabel = selectedLabel;
    }

    /**
     *
     * @return the top UI
     */
    public final MainEditorUI getParentUI() {
        return parentUI;
    }

    /**
     *
     * @param parentUI change top UI
     */
    public final void setParentUI(MainEditorUI parentUI) {
        this.parentUI = parentUI;
    }

    /**
     * @return Returns the hideable.
     */
    public final boolean isHideable() {
        return hideable;
    }

    /**
     * @param hideable The hideable to set.
     */
    public final void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /**
     * @return Returns the sizeLimit.
     */
    public final int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * @param sizeLimit The sizeLimit to set.
     */
    public final void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }


    /**
     * Launch the editor or tab available for a label in the bar
     * @param label favorite to launch
     */
    protected abstract void launchLabel(Label label);


    /**
     * @return Returns the resizable.
     */
    public final boolean isResizable() {
        return resizable;
    }


    /**
     * @param resizable The resizable to set.
     */
    public final void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
