package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.MessageInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Input dialog box
 * 
 */
public class TextInputDialog extends OKCancelDialog {
  /**
   * Minimum shell size in pixels: 400 wide, 100 high.
   */
  private static final int DIALOGWIDTH = 400;
  private static final int DIALOGHEIGHT = 100;

  private String text = "";
  private String label = ""; //$NON-NLS-1$
  private Text textText;
  private boolean validateURL = false;

  /**
   * Constructor
   * 
   * @param parent
   *        parent shell
   * @param title
   *        dialog title
   */
  public TextInputDialog(Shell parent, String title) {
    super(parent, title, "dialog.textinput"); //$NON-NLS-1$
  }

  @Override
  protected final void createDialog(Composite parent) {
    getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);
    final GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.verticalSpacing = 10;
    parent.setLayout(gridLayout);

    // label
    final Label labelLabel = new Label(parent, SWT.NONE);
    Skinner.getInstance().skinThis(".label", labelLabel); //$NON-NLS-1$
    labelLabel.setText(label);

    // text
    textText = new Text(parent, SWT.BORDER);
    Skinner.getInstance().skinThis(".input", textText); //$NON-NLS-1$
    textText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The field is pre-filled from the value given to setText(). Calls made after the dialog is
    // built do not update the widget.
    textText.setText(text);

    // add listeners
    getOkButton().addSelectionListener(new SelectionAdapter() {
      // If URL validation is on and the text fails it, an error is shown and the dialog stays open
      // so the user can correct the input. The check runs on the untrimmed text.
      public void widgetSelected(SelectionEvent e) {
        boolean ok = true;
        if (validateURL) {
          if (!HTTPUtils.isValidURL(textText.getText())) {
            ok = false;
            MessageInfo mi = new MessageInfo(2, "ERR-DD-URL001", //$NON-NLS-1$
              "$err.MalformedURL", textText.getText()); //$NON-NLS-1$
            MessageInfoDialog newDialog = (mi != null) ? new MessageInfoDialog(getShell(), mi) : null;
            if (newDialog != null) {
              newDialog.showDialog();
            }
          }
        }
        if (ok) {
          // The value is trimmed only when the dialog is accepted. After a cancel, getText() still
          // returns the initial value.
          text = textText.getText().trim();
          setAction(32);
          close();
        }
      }
    });
  }

  /**
   * Get the text value
   * 
   * @return the text value
   */
  public final String getText() {
    return text;
  }

  /**
   * Set the initial text value
   * 
   * @param text
   *        the text value
   */
  public final void setText(String text) {
    // This must be called before the dialog is created to appear in the field. After OK it is
    // replaced by the trimmed input.
    this.text = text;
  }

  /**
   * Get the label value
   * 
   * @return the label value
   */
  public final String getLabel() {
    return label;
  }

  /**
   * Set the initial label value
   * 
   * @param label
   *        the label value
   */
  public final void setLabel(String label) {
    this.label = label;
  }

  /**
   * Check the validity of the supplied URL
   * 
   * @param bool
   *        true to check URL validity
   */
  public final void setValidateURL(boolean bool) {
    // The flag is read when OK is pressed, so it can change at any point before then.
    validateURL = bool;
  }

  /**
   * Test whether this text input dialog is to validate a URL
   * 
   * @return true if it is
   */
  public final boolean isValidateURL() {
    return validateURL;
  }
}
