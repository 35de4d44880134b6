package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a basic info dialog.
 */
public final class FirmwareDetailsDialog extends CloseDialog {

    private static final int DIALOGMINWIDTH = 280;
    private static final int DIALOGMINHEIGHT = 200;
    /**
     * Static, so each new dialog replaces the array for every instance, and createDialog shows
     * whatever array was passed last.
     */
    private static String[] strings = null;

    /**
     * Creates a new dialog box.
     */
    public FirmwareDetailsDialog(Shell parent, String[] strs) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareDetails"), "dialog.firmwaredetails");
        FirmwareDetailsDialog.strings = strs;
        this.setCentered(true);
    }

    /**
     * Creates the dialog box layout and fill it with widgets
     *
     * @param c For the dialog to be put in
     */
    @Override
    protected void createDialog(Composite c) {
        c.setLayout(new GridLayout(2, false));

        // Entries are read as label/value pairs. For example, 5 entries give 2 rows and the fifth
        // is ignored; fewer than 2 entries give no rows.
        if (strings != null && strings.length > 1) {
            GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);

            for (int i = 0; i < strings.length / 2; i++) {
                Label l1 = new Label(c, SWT.NONE);

                String text = "";
                // A null entry is shown as empty text.
                if (strings[2 * i] != null) text = strings[2 * i].trim();
                l1.setText(text);

                Text text1 = new Text(c, SWT.BORDER);
                text1.setLayoutData(gd);

                String s2 = "";
                if (strings[2 * i + 1] != null) s2 = strings[2 * i + 1].trim();
                text1.setText(s2);

                // The value field is read-only, but its text can still be selected.
                text1.setEditable(false);
            }
        }
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
    }

    /**
     * Nothing to do once the dialog is created.
     */
    @Override
    protected void dialogCreated() {
    }

    /**
     * Nothing to do when the dialog closes.
     */
    @Override
    protected void specificClose(ShellEvent e) {
    }
}
