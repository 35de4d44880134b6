/*
 * Asks the user for an activation code, checks it against the stored user info, and confirms it
 * with the registration server before storing it. createDialog builds the widgets and wires the OK
 * button to applyActivationCode. That method builds the request URL, parses the first line of the
 * server's reply, and either stores the key through the register manager or shows an error box.
 * The Change Registration button closes the dialog with FORCE_REGISTRATION_DIALOG instead. The
 * activationCode field only seeds the text box; the code that is sent is read from the widget when
 * OK is pressed.
 */
package com.galretia.userinterface.register;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Activation Dialog Box
 */
public class RegisterActivationDialog extends OKCancelDialog {
	/** Dialog width and height in pixels */
	private static final int DIALOGWIDTH = 400;
	/**
	 * Together with DIALOGWIDTH this sets the shell's minimum size, so the dialog can grow but
	 * cannot shrink below 400 by 100 pixels.
	 */
	private static final int DIALOGHEIGHT = 100;

	private static final int HMARGIN = 10;

	/** Action code to force activation */
	public static final int FORCE_REGISTRATION_DIALOG = 123;

	/** image for lock */
	private static final String LOCK_ICON = "64-lock.png";

	/* registration server response validation values */
	private static final String RESPSTARTTOKEN = "GALRETIA";
	/**
	 * A valid reply starts with the token and this delimiter, for example a first line
	 * GALRETIA,1,text, and only the second field is read as the result code.
	 */
	private static final String RESPDELIMITER = ",";
	private static final int REGFAILURECODE = 0;
	/**
	 * Only code 1 stores the key; a negative code reports an incorrect activation code.
	 */
	private static final int REGVALIDOKCODE = 1;

	/** Activation Code */
	private String activationCode = "";

	/** Activation Code text field */
	private Text activationCodeText;

	/**
	 * Constructor
	 * 
	 * @param shell
	 *            parent window
	 */
	public RegisterActivationDialog(Shell shell) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"),
				"dialog.regactivate");
	}

	/**
	 * Creates the content of the dialog
	 * 
	 * @param composite
	 *            main window
	 */
	@Override
	protected final void createDialog(Composite composite) {
		getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);

		// Main layout
		GridLayout gl = new GridLayout();
		// With four columns, the lock icon takes column one over two rows and the message spans
		// the other three. On the second row the label, text field and button therefore fill
		// columns two to four.
		gl.numColumns = 4;
		gl.horizontalSpacing = HMARGIN;
		gl.verticalSpacing = HMARGIN;
		composite.setLayout(gl);

		Label lockIcon = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, lockIcon);
		lockIcon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true, 1, 2));
		lockIcon.setImage(UIUtil.getIcon(composite.getDisplay(), LOCK_ICON));

		Label message = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, message);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 3, 1));
		message.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCodeMessage"));

		Label userNameLabel = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, userNameLabel);
		userNameLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"));

		activationCodeText = new Text(composite, SWT.BORDER);
		Skinner.getInstance().skinThis(null, activationCodeText);
		activationCodeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Shows whatever setActivationCode stored, so that call only has an effect if it is made
		// before createDialog runs.
		activationCodeText.setText(activationCode);

		Button changeRegistration = new Button(composite, SWT.PUSH);
		Skinner.getInstance().skinThis(null, changeRegistration);
		changeRegistration.setText(LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration"));
		changeRegistration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes without applying any code, and the distinct action value lets the caller
				// tell this exit apart from OK.
				setAction(FORCE_REGISTRATION_DIALOG);
				close();
			}
		});

		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// OK of dialog pressed
				String activationCode = activationCodeText.getText().trim();
				// The dialog stays open when activation fails, because applyActivationCode has
				// already shown its error box and returned false. Trimming keeps stray spaces from
				// failing the check.
				if (applyActivationCode(activationCode)) {
					// save registration in properties
					SystemProperties.getInstance().save();
					// notify the player
					MessageInfo messageInfo = new MessageInfo(1, "OK-DD-REG001",
							"$ui.reg_activationOK");
					if (messageInfo != null) {
						(new MessageInfoDialog(getShell(), messageInfo)).showDialog();
					}
					setAction(SWT.OK);
					close();
				}
			}

		});

		return;
	}

	/** @return the activation code */
	public final String getActivationCode() {
		return activationCode;
	}

	/**
	 * Set the activation code
	 * 
	 * @param activationCode
	 */
	public final void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * Try to activate the code on the server
	 * 
	 * @param activationCode
	 *            activation code
	 */
	private boolean applyActivationCode(String activationCode) {
		String errorMessage = null;
		String userInfoStr = BrandElementFactory.getRegisterManager().getUserInfo();
		// With no stored user info there is no id to send, so no request is made and the method
		// goes straight to the error box and returns false.
		if ((userInfoStr != null) && (userInfoStr.length() > 0)) {
			UserInfo userInfo = UserInfo.newFromQueryString(userInfoStr);

			// A code rejected by this local check never reaches the server.
			if (userInfo.isValidActivationKey(activationCode)) {
				String langCode = LocaleMessageManager.getInstance().getLangCode();
				// For example, language en, id 42 and code AB12 give
				// lang=en&id=42&activation=AB12&cmd=activate, and a code length of 8 appends
				// &cl=8.
				String regParams = "lang=" + langCode + "&id=" + userInfo.getId() + "&activation=" + activationCode
						+ "&cmd=activate";
				// add code length
				if (SystemProperties.getInstance().getCodeLength() > 0) {
					regParams += "&cl=" + SystemProperties.getInstance().getCodeLength();
				}

				String urlStr = Brand.getInstance().getRegisterURL() + "?" + regParams;
				try {
					byte[] contentBytes = DownloadFileFromURL.download(urlStr);
					String content;
					// A null or empty body gets the same server-error message as a reply without
					// the leading token.
					if ((contentBytes != null) && contentBytes.length > 0) {
						content = new String(contentBytes);

						// check if response is correct
						if (content.indexOf(RESPSTARTTOKEN + ",") == 0) {
							String[] response = content.split("\n");
							// The limit of 3 keeps any commas after the code inside the third
							// piece. For GALRETIA,-1,bad code the pieces are GALRETIA, -1 and bad
							// code, so the code is -1.
							String[] responseFirstLine = response[0].split(RESPDELIMITER, 3);
							int regResponseCode = Integer.parseInt(responseFirstLine[1]);
							if (regResponseCode == REGVALIDOKCODE) {
								// store the key
								userInfo.setActivationKey(activationCode);
								BrandElementFactory.getRegisterManager()
										.applyUserInfo(userInfo.getAsQueryString());
								return true;
							} else if (regResponseCode < 0) {
								errorMessage = LocaleMessageManager.getInstance().getMessage(
										"$err.reg_incorrectActivationCode");
							}

						} else {
							errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
									new String[] { SystemProperties.getInstance().getProductName() });
						}
					} else {
						errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
								new String[] { SystemProperties.getInstance().getProductName() });
					}
				} catch (ExceptionCantDownloadFile e) {
					// A failed download shows the same product-named server-error message as a
					// malformed reply.
					errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
							new String[] { SystemProperties.getInstance().getProductName() });
				}
			} else {
				errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectActivationCode");
			}
		}

		// display the error
		MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
		// Every unsuccessful path reaches this modal box, and returning false keeps the dialog
		// open.
		errorBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
		errorBox.setMessage(errorMessage);
		errorBox.open();
		return false;
	}
}
