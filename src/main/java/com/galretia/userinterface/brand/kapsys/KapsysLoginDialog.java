/*
 * Builds a password prompt with a masked text field and a "save password" checkbox, and accepts
 * the entry only when it is 1 to 10 characters long. The OK button listener copies the typed text
 * into the password field, records SWT.OK as the action and calls close; a rejected entry clears
 * the field and close is not called. The checkbox listener mirrors its state into a flag. Callers
 * read that flag through haveToSavePassword, and the accepted text through getPassword, after open
 * returns.
 */
package com.galretia.userinterface.brand.kapsys;

import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.Skinner;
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
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Dialog asking the user for the password
 * </p>
 */
public final class KapsysLoginDialog extends OKCancelDialog {

  /**
   * Only the OK listener sets this, after a valid entry, so it stays null when the dialog is
   * cancelled.
   */
  private String password; // The current password

  private Text passwordText; // Password input field

  private Button saveButton; // Save bouton to force saving password

  /**
   * Rewritten on every checkbox toggle; it stays false unless the user ticks the box.
   */
  private boolean bSavePass = false; // user want to save password or not

  /**
   * Inclusive upper bound on the password length: 10 characters are accepted, 11 are rejected.
   */
  private static final int MAXPASSWORDSIZE = 10;

  private static final int ELEMVSPACING = 10;

  /**
   * Constructor
   * 
   * @param newShell
   *          Parent shell
   */
  public KapsysLoginDialog(Shell newShell) {
    super(newShell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.LoginTitle"), "dialog.changepassword"); //$NON-NLS-1$
    setCentered(true);
  }

  public String getPassword() {
    return this.password;
  }

  private void setPassword(String newpwd) {
    this.password = newpwd;
  }

  @Override
  protected void createDialog(Composite parent) {

    // --------------------------------------------------------------------
    // Panel construction
    // --------------------------------------------------------------------
    GridLayout gl = new GridLayout();
    // Two columns let the prompt label span the whole width (span 2 below), while the password
    // composite takes the first cell of the next row.
    gl.numColumns = 2;
    gl.verticalSpacing = ELEMVSPACING;
    parent.setLayout(gl);

    // --------------------------------------------------------------------
    // Master password part
    // --------------------------------------------------------------------
    Label masterPwdLabel = new Label(parent, SWT.NONE);
    Skinner.getInstance().skinThis(null, masterPwdLabel);
    masterPwdLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 2, 1));
    masterPwdLabel.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.PasswordMsg"));

    // --------------------------------------------------------------------
    // Password
    // --------------------------------------------------------------------
    // Composite used to organize the button and the text input field

    Composite compoPwd = new Composite(parent, SWT.NONE);
    Skinner.getInstance().skinThis(null, compoPwd);
    compoPwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The inner two-column grid puts the label and the text field on one row and an empty label
    // with the checkbox on the next, so the checkbox lines up under the field.
    compoPwd.setLayout(new GridLayout(2, false));

    // -- password
    Label oldPasswordLabel = new Label(compoPwd, SWT.NONE);
    Skinner.getInstance().skinThis(null, oldPasswordLabel);
    oldPasswordLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
    oldPasswordLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.Password"));

    // Text field to input the password
    passwordText = new Text(compoPwd, SWT.BORDER | SWT.PASSWORD);
    Skinner.getInstance().skinThis(null, passwordText);
    passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    passwordText.setText(""); //$NON-NLS-1$
    
    // Check to save the password
    Label savePasswordLabel = new Label(compoPwd, SWT.NONE );
    Skinner.getInstance().skinThis(null, savePasswordLabel);
    // This label has no text; it only fills the first column so the checkbox lands in the second.
    savePasswordLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

    saveButton = new Button(compoPwd, SWT.CHECK);
    Skinner.getInstance().skinThis(null, saveButton);
    saveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    saveButton.setText(LocaleMessageManager.getInstance().getMessage("$mfkapsys.SavePass"));
    saveButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        
        // Reading the widget's selection, rather than toggling the flag, keeps the flag equal to
        // what is shown.
        bSavePass = saveButton.getSelection();

      }
    });
    
    // --------------------------------------------------------------------
    // Listener to the OK button
    // --------------------------------------------------------------------
    getOkButton().addSelectionListener(new SelectionAdapter() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        
        // Example: "abc" (length 3) is accepted; an empty entry or an 11-character entry goes to
        // the else branch.
        if ((passwordText.getText().length() > 0) && (passwordText.getText().length() <= MAXPASSWORDSIZE)) {

          // Give the data
          setPassword(passwordText.getText());
          // KapsysUIUtils.readPassword treats a result of SWT.OK from open as acceptance and then
          // reads getPassword.
          setAction(SWT.OK);

          // Close the dialog
          close();
        } else {
          
          if (passwordText.getText().length() == 0 || (passwordText.getText().length() > MAXPASSWORDSIZE)) {
            passwordText.setText("");
          }
          
          // Every rejected entry clears the field, whether or not the check above matched, so the
          // user types again from empty.
          passwordText.setText("");
          
        }
      }
      
    });
  }
  
  public boolean haveToSavePassword() {
    return bSavePass;
  }
}
