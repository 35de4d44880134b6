/*
 * Asks the user what to do about a file that already exists, with overwrite, skip and cancel
 * buttons, plus overwrite-all and skip-all when requested. The constructor registers the buttons
 * with the inherited multi-button dialog in display order. createDialog then shows a localized
 * description built from the filename. It also gives each registered button a listener that
 * records that button's ID with setAction and closes the dialog.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class PromptOverwriteDialog extends MultiButtonDialog {
    private String filename;

    /**
     * The five IDs are 32, 1, 2, 3 and 256, all different, so each one names a single button; 3
     * shares bits with 1 and 2, so the IDs work as distinct values rather than as independent
     * flags.
     */
    public static final int BUTTONID_OVERWRITE = 1 << 5;
    public static final int BUTTONID_OVERWRITEALL = 1;
    public static final int BUTTONID_SKIP = 1 << 1;
    public static final int BUTTONID_SKIPALL = 3;
    public static final int BUTTONID_CANCEL = 1 << 8;

    public PromptOverwriteDialog(final Shell parent, final String filename, boolean showAll) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.PromptOverwriteTitle"), null);
        this.filename = filename;
        setCentered(true);

        // idx gives each button its position. With showAll the order is overwrite 0, overwrite-all
        // 1, skip 2, skip-all 3, cancel 4; without it the order is overwrite 0, skip 1, cancel 2.
        int idx = 0;
        // Only the overwrite button is registered with the last argument true; all the others pass
        // false.
        addDialogButtons(BUTTONID_OVERWRITE, LocaleMessageManager.getInstance().getMessage("$ui.Overwrite"), idx++, true);

        if (showAll) {
            addDialogButtons(BUTTONID_OVERWRITEALL, LocaleMessageManager.getInstance().getMessage("$ui.OverwriteAll"), idx++, false);
        }

        addDialogButtons(BUTTONID_SKIP, LocaleMessageManager.getInstance().getMessage("$ui.Skip"), idx++, false);

        if (showAll) {
            addDialogButtons(BUTTONID_SKIPALL, LocaleMessageManager.getInstance().getMessage("$ui.SkipAll"), idx++, false);
        }

        addDialogButtons(BUTTONID_CANCEL, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"), idx++, false);
    }

    /**
     * @see com.galretia.userinterface.dialogs.MultiButtonDialog#createDialog
     */
    protected final void createDialog(Composite parent) {
        Skinner.getInstance().skinThis("dialog.", parent.getShell());

        Skinner.getInstance().skinThis(null, parent);

        GridLayout layout1 = new GridLayout();
        layout1.numColumns = 1;
        layout1.verticalSpacing = 10;
        parent.setLayout(layout1);

        Label label = new Label(parent, SWT.NONE);

        Skinner.getInstance().skinThis(null, label);

        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
        // The filename is passed as the only argument substituted into the localized description.
        label.setText(LocaleMessageManager.getInstance().getMessage("$ui.PromptOverwriteDesc", new String[]{filename}));

        // Each listener sits behind a null check, so IDs the constructor did not register, such as
        // the two "all" buttons when showAll is false, get no listener.
        if (getButton(BUTTONID_OVERWRITE) != null) {
            getButton(BUTTONID_OVERWRITE).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The choice is stored before close() is called, so the action is already set
                    // once the dialog has closed.
                    setAction(BUTTONID_OVERWRITE);
                    PromptOverwriteDialog.this.close();
                }
            });
        }

        if (getButton(BUTTONID_OVERWRITEALL) != null) {
            getButton(BUTTONID_OVERWRITEALL).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setAction(BUTTONID_OVERWRITEALL);
                    PromptOverwriteDialog.this.close();
                }
            });
        }

        if (getButton(BUTTONID_SKIP) != null) {
            getButton(BUTTONID_SKIP).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setAction(BUTTONID_SKIP);
                    PromptOverwriteDialog.this.close();
                }
            });
        }

        if (getButton(BUTTONID_SKIPALL) != null) {
            getButton(BUTTONID_SKIPALL).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setAction(BUTTONID_SKIPALL);
                    PromptOverwriteDialog.this.close();
                }
            });
        }

        if (getButton(BUTTONID_CANCEL) != null) {
            getButton(BUTTONID_CANCEL).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setAction(BUTTONID_CANCEL);
                    PromptOverwriteDialog.this.close();
                }
            });
        }
    }

    /**
     * No work is needed after creation, so this override is empty.
     */
    protected final void dialogCreated() {
    }
}
