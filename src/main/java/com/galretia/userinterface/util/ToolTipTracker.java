package com.galretia.userinterface.util;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * One ToolTipTracker exists per shell and is obtained by calling getInstance.
 *
 * It displays tooltips for the widgets of that shell set up with hover help.
 *
 */
public final class ToolTipTracker {

    /** The x and y shift in pixels of the tool tip shell from mouse position */
    private static final int XYSHIFT = 16;

    /** Maximum width of the tool tip shell */
    private static final int MAXWIDTH = 300;

    /** Maximum height of the tool tip shell */
    private static final int MAXHEIGHT = 200;

    /** Margin between tool tip shell edge and label in pixels */
    private static final int MARGIN = 2;

    /** Delay before displaying tooltip in ms */
    protected static final int TOOLTIPDELAY = 400;

    /** Tool Tip shell */
    private Shell tipShell;

    /** Tool Tip label */
    private Label tipLabelText;

    /** Tool Tip text */
    private String text;

    /** Widget the tool tip belongs to */
    private Widget tipWidget;

    /** Tool Tip location */
    private Point tipPosition;

    /** Data key for accessing tool tip string */
    private String dataKey;

    /** The tracker of each shell */
    private static HashMap<Shell, ToolTipTracker> instances = new HashMap<Shell, ToolTipTracker>();

    /**
     * Constructs the tracker of a shell.
     *
     * @param parent The parent shell associated with the tool tip tracked.
     */
    private ToolTipTracker(final Shell parent) {

        // Cache display for later
        final Display display = parent.getDisplay();

        // Create tool tip text shell
        tipShell = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
        // Two-pixel margins on every side; resize adds 2 * MARGIN to the label size to match.
        GridLayout layout = new GridLayout();
        layout.marginHeight = MARGIN;
        layout.marginWidth = MARGIN;
        tipShell.setLayout(layout);
        // Shell and label both use the system info colors, so the margin around the label blends
        // with it.
        tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        // Create tool tip text label
        tipLabelText = new Label(tipShell, SWT.WRAP);
        tipLabelText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        tipLabelText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        tipLabelText.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
    }

    /**
     * Gets the tracker of the given shell, creating it if needed.
     *
     * @param parent The parent shell associated with the tool tip tracked.
     * @return The ToolTipTracker of the shell
     */
    public static ToolTipTracker getInstance(final Shell parent) {

        // We already have one
        if (instances.containsKey(parent)) {
            // One tracker per shell; the listeners below are added only when the tracker is first
            // created, so repeated calls do not stack them.
            return instances.get(parent);
        }

        // Create new instance
        final ToolTipTracker ttracker = new ToolTipTracker(parent);

        instances.put(parent, ttracker);

        // Hook to parent dispose to remove index
        parent.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Drops the entry for a disposed shell so the static map no longer holds it.
                instances.remove((Shell) e.getSource());
            }
        });

        // If the focus leaves the shell, hide the tooltip if displayed.
        parent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                ttracker.hideTooltip();
            }
        });

        return ttracker;
    }

    /**
     * Hides the Tool Tip
     */
    public void hideTooltip() {

        if (tipShell != null && !tipShell.isDisposed()) {
            tipShell.setVisible(false);
        }

        // Clearing tipWidget lets the next hover over the same widget show the tip again, since
        // mouseHover skips a widget equal to tipWidget; clearing text makes a pending delayed
        // showTooltip do nothing.
        text = null;
        tipWidget = null;
    }

    /**
     * Sets up the given control so that when the user's mouse is hovering over it, a
     * pop-up will be shown with the text stored in the widget's data under the tip key.
     *
     * @param control The control to set up
     */
    public void activateHoverHelp(final Control control) {

        // Hide tip if any mouse down occurs
        control.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent event) {
                // tipShell is created in the constructor and never replaced, so it is not null
                // here.
                if (tipShell.isVisible()) {
                    tipShell.setVisible(false);
                }
            }
        });

        control.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                // Moves only matter while the tip is showing; they update it when the pointer
                // leaves the tree row or enters another column.
                if (tipShell.isVisible()) {

                    Point eventPt = new Point(e.x, e.y);

                    if (tipWidget == null || tipWidget.isDisposed()) {
                        hideTooltip();
                        return;
                    }

                    String key = "TIP_TEXT";

                    if (tipWidget instanceof TreeItem) {
                        TreeItem item = (TreeItem) tipWidget;
                        // Tree rows are looked up at the fixed x ITEMTREEX, so any point in the
                        // row finds the item; a different row hides the tip.
                        if (item != item.getParent().getItem(new Point(UIConstant.ITEMTREEX, eventPt.y))) {
                            hideTooltip();
                            return;
                        }
                        key = getDataKey(item, eventPt);

                    } else if (tipWidget instanceof TableItem) {
                        TableItem item = (TableItem) tipWidget;
                        key = getDataKey(item, eventPt);
                    }

                    // Is it changed?
                    if (!key.equals(dataKey)) {
                        dataKey = key;
                        text = (String) tipWidget.getData(dataKey);

                        // A cell without its own tip text hides the tip instead of keeping the
                        // previous text.
                        if (text == null) {
                            hideTooltip();
                            return;
                        }

                        tipLabelText.setText(text);
                        resize();
                        tipPosition = control.toDisplay(eventPt);
                        setHoverLocation(tipShell, tipPosition);
                    }
                }
            }
        });

        // Finally to the tooltips themselves
        control.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseExit(MouseEvent e) {
                hideTooltip();
            }

            @Override
            public void mouseHover(MouseEvent e) {
                // Widgets other than tables and trees always use the plain "TIP_TEXT" key.
                dataKey = "TIP_TEXT";

                Point p = new Point(e.x, e.y);
                Widget w = e.widget;

                if (w instanceof ToolBar) {
                    // For a tool bar the tip belongs to the item under the pointer, not to the
                    // bar; a gap between items yields null and hides the tip.
                    w = ((ToolBar) w).getItem(p);
                }

                if (w instanceof Table) {
                    // The table lookup uses the real point, so a point below the last row gives a
                    // null item, which hides the tip.
                    w = ((Table) w).getItem(p);
                    dataKey = getDataKey((TableItem) w, p);
                }

                if (w instanceof Tree) {
                    w = ((Tree) w).getItem(new Point(UIConstant.ITEMTREEX, p.y));
                    dataKey = getDataKey((TreeItem) w, p);
                }

                if (w == null) {
                    hideTooltip();
                    return;
                }

                // Hovering again over the widget already tracked neither restarts the delay nor
                // changes the tip.
                if (w == tipWidget) {
                    return;
                }

                // tipWidget and tipPosition are set even when no text follows, so later hovers
                // over the same widget stay silent until hideTooltip clears them.
                tipWidget = w;
                tipPosition = control.toDisplay(p);
                text = (String) w.getData(dataKey);

                if (text != null && text.length() > 0) {
                    // showTooltip is scheduled on the tip shell with the 400 ms TOOLTIPDELAY and
                    // reads text and tipPosition only when it runs, so a hide in between stops it.
                    UIUtil.latchedExec(tipShell, TOOLTIPDELAY, new Runnable() {
                        public void run() {
                            showTooltip();
                        }
                    });
                }
            }
        });
    }

    /**
     * Display tool tip containing the text, at the current mouse position
     */
    private void showTooltip() {

        // Does nothing once the text was cleared or the shell disposed.
        if (text != null && tipShell != null && !tipShell.isDisposed()) {
            tipLabelText.setText(text);
            resize();
            setHoverLocation(tipShell, tipPosition);
            tipShell.setVisible(true);
        }
    }

    /**
     * Returns the data key for the column of a tree item under the location
     */
    private String getDataKey(TreeItem item, Point location) {

        // Column 0 and a point outside all columns both give "TIP_TEXT", while column 2 gives
        // "TIP_TEXT2"; a tree without columns always gives "TIP_TEXT".
        String text = "TIP_TEXT";

        if (item != null) {
            for (int i = 0; i < item.getParent().getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if (rect.contains(location)) {
                    if (i > 0) {
                        text += Integer.toString(i);
                    }
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Returns the data key for the column of a table item under the location
     */
    private String getDataKey(TableItem item, Point location) {

        // Unlike the tree version, column 0 gives "TIP_TEXT0"; only a null item, a table without
        // columns or a point outside all columns gives "TIP_TEXT".
        String text = "TIP_TEXT";

        if (item != null) {
            for (int i = 0; i < item.getParent().getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if (rect.contains(location)) {
                    text += Integer.toString(i);
                    break;
                }
            }
        }

        return text;
    }

    /**
     * Offsets tooltip shell from mouse position.
     */
    private void setHoverLocation(Shell shell, Point position) {

        Rectangle displayBounds = shell.getDisplay().getBounds();
        Rectangle shellBounds = shell.getBounds();

        // Shifts the tip 16 pixels right and down from the pointer, then keeps it on screen: with
        // a 1920-pixel display, a 200-pixel tip and the pointer at x 1800, x becomes min(1816,
        // 1720) = 1720; a negative result is raised to 0.
        shellBounds.x = Math.max(Math.min(position.x + XYSHIFT, displayBounds.width - shellBounds.width), 0);
        shellBounds.y = Math.max(Math.min(position.y + XYSHIFT, displayBounds.height - shellBounds.height), 0);

        shell.setBounds(shellBounds);
    }

    /**
     * Resize the tooltip to fit its contained text.
     */
    private void resize() {

        // Resize to fit text.
        tipShell.pack();

        // Text no wider than MAXWIDTH keeps the packed size.
        if (tipLabelText.getSize().x > MAXWIDTH) {

            // Constrain to the maximum size.
            tipShell.setSize(MAXWIDTH, MAXHEIGHT);

            // Fit the shell to the label, within the maximums.
            int x = tipLabelText.getSize().x + 2 * MARGIN;
            // If the label then measures 296 by 150, x is 300 and y is 154, and the shell becomes
            // 300 by 158; y is capped at 200 before the final 2 * MARGIN is added.
            int y = tipLabelText.getSize().y + 2 * MARGIN;

            if (x > MAXWIDTH) {
                x = MAXWIDTH;
            }
            if (y > MAXHEIGHT) {
                y = MAXHEIGHT;
            }

            tipShell.setSize(x, y + 2 * MARGIN);
        }
    }

    /**
     * Interface for controls that supply their tooltip text dynamically
     */
    protected static interface ToolTipHelpTextHandler {

        /**
         * Allows dynamic tool tip text
         *
         * @param widget The tool tip widget
         *
         * @return The tool tip text or null if there is none.
         */
        String getHelpText(Widget widget);
    }
}
