/*
 * Pairs a read-only text box with a push button that opens a directory chooser and shows the
 * chosen path in the box. setParameter supplies the starting text. After each choice made with the
 * button, the path is sent to the parent as event type 300 and written back to the parameter, but
 * only when the parameter has a non-empty linked id. setParameter therefore has to be called
 * before the button is used, because the button listener reads the parameter.
 */
package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.util.InformationEvent;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Class to extends text box by a button. When it is clicked, the user is prompted to choose an existing directory.
 *
 */
public final class BrowseDirUI extends Composite implements IParameterUI {

    /** Width of the text box. */
    private static final int FIELDWIDTH = 120;

    /** Input text box. */
    private Text field;

    /** Parameter related to this element. */
    private IInputParameter param;

    /** Button opening the directory selection box. */
    private Button butSelect;

    /**
     * Constructor.
     *
     * @param parent
     *            parent composite
     * @param repositories
     *            manager of the repositories
     */
    public BrowseDirUI(final Composite parent, final AllRepositories repositories) {
        super(parent, SWT.NONE);
        // Two columns hold the text box and the button side by side, and the zeroed margins keep
        // both flush with this composite's edges.
        final GridLayout layout = new GridLayout(2, false);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);

        // Read-only, so the path changes only through the dialog or setText.
        field = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, field);
        // The box takes spare space in both directions, while widthHint asks for a width of
        // FIELDWIDTH pixels.
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        data.widthHint = FIELDWIDTH;
        field.setLayoutData(data);

        butSelect = new Button(this, SWT.PUSH);
        Skinner.getInstance().skinThis(null, butSelect);
        butSelect.setText(LocaleMessageManager.getInstance().getMessage("$ui.select"));
        butSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                openSelectionBox();
                // This check also runs when the dialog was cancelled, in which case the event
                // carries the previous path unchanged.
                if (getParameter().getLinkedId() != null && getParameter().getLinkedId().length() > 0) {
                    // The parent is notified before the parameter's text value is updated.
                    parent.notifyListeners(300, new InformationEvent(field.getText(), getParameter().getId(),
                                    getParameter().getLinkedId(), getParameter().getDefaultValue()));
                    getParameter().setTextValue(field.getText());
                }
            }
        });
    }

    /** Opens the directory selection box. */
    private void openSelectionBox() {
        final DirectoryDialog directoryDialog = new DirectoryDialog(getParent().getShell(), SWT.OPEN);
        final String result = directoryDialog.open();
        // open returns null when the user cancels, which leaves the current path in place.
        if (result != null) {
            field.setText(result);
        }
    }

    public void setText(final String text) {
        field.setText(text);
    }

    public String getText() {
        return field.getText();
    }

    @Override
    public void addFlowInputListener(final UIFlowInputListener listener) {
    }

    @Override
    public boolean isAutoRun() {
        return false;
    }

    @Override
    public void autoRun() {
        // Opens the chooser without the linked-id notification or the parameter update that the
        // button performs.
        openSelectionBox();
    }

    @Override
    public String getDefaultTitle() {
        return getText();
    }

    @Override
    public void setParameter(final IInputParameter param) {
        this.param = param;
        // SWT's Text.setText rejects null, so the parameter needs a non-null default value.
        setText(param.getDefaultValue());
    }

    @Override
    public IInputParameter getParameter() {
        return param;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only the two children are toggled, and the composite's own enabled state is left as it
        // is.
        butSelect.setEnabled(enabled);
        field.setEnabled(enabled);
    }


    @Override
    public void sendEvent() {
        // nothing to do
    }
}
