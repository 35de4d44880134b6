package com.galretia.userinterface.inputplugins;

import com.galretia.interfaces.IInputParameter;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.dialogs.IParameterUI;
import com.galretia.userinterface.dialogs.PasswordManagerDialog;
import com.galretia.userinterface.dialogs.UIFlowInputListener;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Class to extends text box by a button. When it is clicked, the user is prompted to choose an username or create one if it doesn't exists.
 *
 */
public final class UserSelectionUI extends Composite implements IParameterUI {

    /** Input text box. */
    private Text field;

    /** Manager of the repositories. */
    private AllRepositories allRepo;

    /** Parameter related to this element. */
    private IInputParameter param;

    /**
     * Constructor.
     *
     *
     * @param parent
     *            parent composite
     * @param allRepositories
     *            manager of the repositories
     */
    public UserSelectionUI(final Composite parent, final AllRepositories allRepositories) {
        super(parent, SWT.NONE);
       // Kept to open the password repository when the user picks a user.
       this.allRepo = allRepositories;
        final GridLayout layout = new GridLayout(2, false);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        // Read-only, so the user name changes only through the selector or setText.
        field = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        Skinner.getInstance().skinThis(null, field);

        // The field fills the first column and the button takes its natural size in the second.
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        field.setLayoutData(data);

        final Button button = new Button(this, SWT.PUSH);
        Skinner.getInstance().skinThis(null, button);
        button.setText(LocaleMessageManager.getInstance().getMessage("$ui.select"));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                openUserSelector();
            }
        });
    }

    /** Opens the selection box and sets the text value with the selected user. */
    private void openUserSelector() {
        // The dialog opens with the current user preselected, and only an OK result replaces the
        // text; any other result keeps it.
        final PasswordManagerDialog pwm = new PasswordManagerDialog(getParent().getShell(), allRepo.getPasswordRepository());
        pwm.select(getText());
        if (pwm.open() == SWT.OK) {
            field.setText(pwm.getSelectedUser());
        }
    }

    /**
     * Text.setText rejects null.
     */
    public void setText(final String text) {
        field.setText(text);
    }

    public String getText() {
        return field.getText();
    }

    @Override
    public void addFlowInputListener(final UIFlowInputListener listener) {
    }

    /** This component is not executed automatically. */
    @Override
    public boolean isAutoRun() {
        return false;
    }

    /**
     * Opens the selector directly, even though isAutoRun reports false.
     */
    @Override
    public void autoRun() {
        openUserSelector();
    }

    /** Returns the current text as the default title. */
    @Override
    public String getDefaultTitle() {
        return getText();
    }

    /**
     * The parameter is stored before its default fills the field, and a null default is rejected
     * by Text.setText.
     */
    @Override
    public void setParameter(final IInputParameter inputParameter) {
        this.param = inputParameter;
        setText(param.getDefaultValue());
    }

    @Override
    public IInputParameter getParameter() {
        return param;
    }


    @Override
    public void sendEvent() {
        // nothing to do
    }
}
