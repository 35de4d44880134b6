package com.galretia.userinterface.dialogs;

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
 * Standard confirmation dialog box
 */
public class ConfirmDialog extends OKCancelDialog {

    /**
     * Shown once when the content is created, so setText must be called before that.
     */
    private String text = ""; //$NON-NLS-1$
    private Label textLabel;
    private Button doNotAskAgainButton;

    private String promptId = null;
    private boolean promptNextTime = true;
    private boolean showPromptNextTime = true;

    /**
     * A standard confirmation dialog box
     * @param shell the eclipse shell
     * @param title the title to display
     * @param promptIdLabel the label of the allowPrompNextTime property
     */
    public ConfirmDialog(final Shell shell, final String title, final String promptIdLabel) {
        super(shell, title, "dialog.confirm");

        promptId = promptIdLabel;
        // Reads the stored preference under promptId, defaulting to true when it is absent.
        promptNextTime = ApplicationProperties.getInstance().getBooleanValue(true, promptId);
    }

    @Override
    protected void createDialog(final Composite parent) {
        final GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 10;
        parent.setLayout(layout);

        textLabel = new Label(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, textLabel);
        textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
        textLabel.setText(text);

        // When false, the checkbox is never created. The OK handler checks this flag first so it
        // never touches the null button.
        if (showPromptNextTime) {
            doNotAskAgainButton = new Button(parent, SWT.CHECK);
            Skinner.getInstance().skinThis(null, doNotAskAgainButton);
            doNotAskAgainButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.DoNotAskAgain"));
            doNotAskAgainButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
        }

        getOkButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The "do not ask again" choice is persisted only on OK. The promptNextTime field
                // itself is not changed here.
                if (showPromptNextTime && doNotAskAgainButton.getSelection()) {
                    ApplicationProperties.getInstance().setValue(promptId, Boolean.toString(false));
                    ApplicationProperties.getInstance().save();
                }

                setAction(SWT.OK);
                close();
            }
        });

    }

    /**
     * @return the promptNextTime
     */
    public final boolean isPromptNextTime() {
        return promptNextTime;
    }

    /**
     * @param allowed set to true if the dialog should appear next time
     */
    public final void setPromptNextTime(final boolean allowed) {
        promptNextTime = allowed;
    }

    /**
     * Sets the text to display
     * @param text the text to display
     */
    public final void setText(final String text) {
        this.text = text;
    }

    /**
     * Should the checkbox be shown
     * @param show true if the checkbox is to be shown
     */
    public final void setShowPromptNextTime(final boolean show) {
        // Has effect only when called before the dialog content is created.
        showPromptNextTime = show;
    }
}
