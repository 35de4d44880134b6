/*
 * Builds a modal dialog whose content is one column holding a read-only, bordered multi-line text
 * field and an OK button that closes the dialog; the title is looked up through the locale message
 * manager.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PluginsDialog extends ModalDialog {

    public PluginsDialog(Shell parent) {
        super(parent, LocaleMessageManager.getInstance().getMessage("$ui.PluginsDialog"), "dialog.plugins");
    }

    /**
     * Affiche le texte de licence et un bouton de fermeture.
     */
    public final void createDialog(Composite parent) {
        // One column, so the text field and the button are stacked vertically in creation order.
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        parent.setLayout(layout);

        Text tex = new Text(parent, SWT.BORDER | SWT.MULTI);
        tex.setText("License File");
        // Turning off editing makes the field display-only.
        tex.setEditable(false);

        // ---> Bouton de fermeture du dialog.

        final Button ok = new Button(parent, SWT.PUSH);
        Skinner.getInstance().skinThis(null, ok);
        ok.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
        ok.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The call is qualified with PluginsDialog.this so that it plainly targets the
                // dialog rather than the anonymous adapter.
                PluginsDialog.this.close();
            }
        });
    }
}
