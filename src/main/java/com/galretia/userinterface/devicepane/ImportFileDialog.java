/*
 * Asks the user how files should be imported: a sync radio with an indented checkbox to also copy
 * unsupported files, or a copy radio. The choice made last time is read from ApplicationProperties
 * under DEVICEPANELIMPORTCHOICE and used to preselect the controls. The OK listener turns the
 * controls into one of three choice strings, saves it and closes with SWT.OK, and callers then
 * read getImportChoice. When the files are only of unknown media types, the sync options are
 * disabled.
 */
package com.galretia.userinterface.devicepane;

import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class implements a dialog asking the user how files should be imported.
 */
public final class ImportFileDialog extends OKCancelDialog {

    /**
     * Property key under which the last import choice is saved.
     */
    public final static String DEVICEPANELIMPORTCHOICE = "DEVICEPANELIMPORTCHOICE";
    /**
     * The three values stored under that key, one for each combination of radio and checkbox.
     */
    public final static String IMPORTCHOICESYNC = "sync";
    public final static String IMPORTCHOICESYNCANDCOPY = "syncandcopy";
    public final static String IMPORTCHOICECOPY = "copy";

    private final static int INDENT = 20;

    private Button syncBut;
    private Button copyBut;
    private Button unsupportedBut;

    private boolean containsOnlyUnknownMedia = false;
    /**
     * Starts as sync, and remains sync if the dialog closes without OK being pressed.
     */
    private String choice = IMPORTCHOICESYNC;

    /**
     * Creates a new dialog box.
     */
    public ImportFileDialog(Shell parent, boolean containsOnlyUnknownMedia) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.ImportFileDialogTitle"), "dialog.importfileprompt");
        this.containsOnlyUnknownMedia = containsOnlyUnknownMedia;
        this.setCentered(true);
    }

    /**
     * Creates the dialog box layout and fill it with widgets
     *
     * @param c For the dialog to be put in
     */
    @Override
    protected void createDialog(Composite c) {

        c.setLayout(new GridLayout(1, false));

        Label label1 = new Label(c, SWT.NONE);
        Skinner.getInstance().skinThis(null, label1);
        label1.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileDialogMessage"));

        syncBut = new Button(c, SWT.RADIO);
        Skinner.getInstance().skinThis(null, syncBut);
        syncBut.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileDialogSync"));

        unsupportedBut = new Button(c, SWT.CHECK);
        Skinner.getInstance().skinThis(null, unsupportedBut);
        unsupportedBut.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileDialogUnsupportedFiles"));
        GridData gd = new GridData();
        gd.horizontalIndent = INDENT;
        unsupportedBut.setLayoutData(gd);

        copyBut = new Button(c, SWT.RADIO);
        Skinner.getInstance().skinThis(null, copyBut);
        copyBut.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportFileDialogCopy"));

        // Passes the current choice, which is sync at this point, together with the key; the
        // result must not be null, because equals is called on it below.
        String saved = ApplicationProperties.getInstance().getValue(choice, DEVICEPANELIMPORTCHOICE);
        // With only unknown media, no saved choice is restored, so no radio is preselected; if OK
        // is pressed as is, sync is not selected and the result is copy.
        if (containsOnlyUnknownMedia) {
            syncBut.setEnabled(false);
            unsupportedBut.setEnabled(false);
        } else {
            // These two listeners keep the checkbox enabled only while sync is the selected radio.
            syncBut.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    if (syncBut.getSelection()) {
                        unsupportedBut.setEnabled(true);
                    }
                }
            });
            copyBut.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    if (copyBut.getSelection()) {
                        unsupportedBut.setEnabled(false);
                    }
                }
            });

            // A saved value that matches none of the three constants leaves both radios
            // unselected.
            if (saved.equals(IMPORTCHOICESYNC)) {
                syncBut.setSelection(true);
                unsupportedBut.setSelection(false);
            } else if (saved.equals(IMPORTCHOICESYNCANDCOPY)) {
                syncBut.setSelection(true);
                unsupportedBut.setSelection(true);
            } else if (saved.equals(IMPORTCHOICECOPY)) {
                copyBut.setSelection(true);
                // The checkbox is disabled here to match what the copy listener does.
                unsupportedBut.setEnabled(false);
            }
        }

        // Sync with the checkbox ticked gives syncandcopy, sync alone gives sync, and anything
        // else, including no radio selected, gives copy.
        this.getOkButton().addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if (syncBut.getSelection()) {
                    if (unsupportedBut.getSelection()) {
                        choice = IMPORTCHOICESYNCANDCOPY;
                    } else {
                        choice = IMPORTCHOICESYNC;
                    }
                } else {
                    choice = IMPORTCHOICECOPY;
                }

                // The choice is saved before closing so that the next dialog preselects it.
                ApplicationProperties.getInstance().setValue(DEVICEPANELIMPORTCHOICE, choice);
                setAction(SWT.OK);
                close();
            }
        });
    }

    public String getImportChoice() {
        // Holds the value chosen by OK, or sync if OK was never pressed.
        return choice;
    }
}
