package com.galretia.userinterface.sendto;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.Base64;
import com.galretia.utils.Crypter;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implement a generic dialog give the user the opportunity to enter a
 * login and password. Implements a generic checkbox to store those values
 * over time.
 */
public abstract class SendToDialogGeneric extends OKCancelDialog {
	/** Minimum size of the dialog. */
	private static final int DIALOGMINWIDTH = 400;
	private static final int DIALOGMINHEIGHT = 250;
	/** Separator and key material for the stored credentials. */
	private static final String SALT = "_$" + SystemProperties.getInstance().getProductID() + "$_";
	/**
	 * Only the first 16 characters of the SHA-1 of SALT form the Crypter key, so saveUser and
	 * loadUser always derive the same key. SALT also separates the name from the password in the
	 * stored plaintext.
	 */
	private static final int KEYLENGTH = 16;

	/** Text for user entry. */
	private Text userText;
	/** Text for password entry. */
	private Text passwordText;
	/** Determines if this dialog is in configuration mode. */
	private boolean configMode = false;

	/** User name. */
	private String userName;
	/** User password. */
	private String userPassword;
	/** Checkbox button for rememberMe option. */
	private Button checkRemind;
	/** Link for service registration. */
	private Link registerToService;
	/** Checkbox button to accept the service agreement. */
	private Button checkNotice;

	/**
	 * Generic constructor for the dialog.
	 * @param shell Parent shell.
	 * @param title Dialog title.
	 * @param icon Dialog icon.
	 */
	public SendToDialogGeneric(final Shell shell, final String title, final String icon) {
		super(shell, title, icon);
		// Not resizable, and the minimum size is set in createDialog.
		setResizable(false);
	}

	/*
	 * ********************************************
	 * Abstract methods.
	 * ********************************************
	 */

	/**
	 * Gets the service name.
	 *
	 * @return Service name.
	 */
	protected abstract String getServiceName();

	/**
	 * Gets the link msg for the register in a service.
	 * If no links for a register in that service should return <b>null</b>.
	 *
	 * @return Service register link msg or this null if no link needed.
	 */
	protected abstract String getServiceRegisterMessage();

	/**
	 * Gets a message disclaiming the use of a service.
	 *
	 * @return Service disclaimer msg or null if no msg needed.
	 */
	protected abstract String getServiceDisclaimerMessage();

	/**
	 * Gets the agreement message the user must accept for the service.
	 *
	 * @return Agreement msg or null if no agreement needed.
	 */
	protected abstract String getServiceAgrementMessage();

	/**
	 * Gets the service call UPLOAD image as a banner.
	 *
	 * @return An image that can be used as upload banner.
	 */
	protected abstract Image getServiceUploadBanner();

	/**
	 * Called from the OK handler: true saves the credentials and closes, false shows an error and
	 * keeps the dialog open.
	 */
	protected abstract boolean checkUserPass(final String user, String pass);

	/**
	 * Creates the content of the dialog.
	 */
	@Override
	protected void createDialog(final Composite dialogcontent) {
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);
		int skinstyle = 0;

		GridLayout layout = new GridLayout();

		// Two columns hold label and field pairs, and full-width widgets span both columns.
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		dialogcontent.setLayout(layout);

		// Start with a launch banner
		skinstyle = Skinner.getInstance().getStyleBits(".logo", dialogcontent, SWT.BORDER);
		Label banner = new Label(dialogcontent, skinstyle);
		GridData gridDataO = new GridData(SWT.FILL, SWT.TOP, true,
				false, 2, 1);
		banner.setLayoutData(gridDataO);
		Skinner.getInstance().skinThis(".logo", banner);
		banner.setImage(getServiceUploadBanner());

		// User text label
		Label userlabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".label", userlabel);
		userlabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.username"));

		// Create the event generic listener
		final ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				updateOKButtonState();
			}
		};

		// User text box
		userText = new Text(dialogcontent, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Skinner.getInstance().skinThis(".input", userText);
		userText.setText("");
		userText.addModifyListener(modifyListener);

		// Password text label
		Label passwordlabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".label", passwordlabel);
		passwordlabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.Password"));
		// Password text box
		passwordText = new Text(dialogcontent, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Skinner.getInstance().skinThis(".input", passwordText);
		passwordText.setText("");
		passwordText.addModifyListener(modifyListener);

		// A spacer
		Label nolabel = new Label(dialogcontent, SWT.NONE);
		// The empty label fills the first column, so the remember-me checkbox lines up under the
		// fields in the second.
		Skinner.getInstance().skinThis(null, nolabel);
		nolabel.setText("");

		// Remember me CheckBox
		checkRemind = new Button(dialogcontent, SWT.CHECK);
		checkRemind.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Skinner.getInstance().skinThis(".input", checkRemind);
		checkRemind.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.RememberMe"));

		// Add listener
		checkRemind.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Unticking clears the fields and immediately persists an empty value, because
				// saveUser sees the box unselected. Ticking saves nothing; saving happens on a
				// successful OK.
				if (checkRemind.getSelection() == false) {
					String value = ApplicationProperties.getInstance().getValue(getUserStoreKey());
					if (value != null && value.length() > 0) {
						userName = "";
						userPassword = "";
						userText.setText(userName);
						passwordText.setText(userPassword);
						updateOKButtonState();

						saveUser();
					}
				}
			}
		});

		// Link to the service register
		final String serviceRegMessage = getServiceRegisterMessage();
		// A null message means no register link is created, and registerToService stays null.
		if (serviceRegMessage != null) {
			registerToService = new Link(dialogcontent, SWT.WRAP | SWT.MULTI);
			Skinner.getInstance().skinThis(null, registerToService);
			final GridData rts = new GridData(SWT.FILL, SWT.FILL, true, true,
					2, 1);
			registerToService.setLayoutData(rts);
			registerToService.setText(serviceRegMessage);
			registerToService.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					try {
						// event.text is the target of the clicked anchor. A browser failure is
						// shown in a dialog rather than propagated.
						UIUtil.openBrowser(event.text);
					} catch (ExceptionCantOpenBrowser e) {
						MessageInfoDialog infoDialog = new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo());
						infoDialog.showDialog();
					}
				}
			});
		}

		// Disclaimer and agreement messages.
		String disclaimerMsg = getServiceDisclaimerMessage();
		String agreementMsg = getServiceAgrementMessage();
		GroupDD agreementGroup = null;

		// The group is created whenever a disclaimer or a non-config agreement will be shown. The
		// two blocks below use the same conditions and rely on it being non-null.
		if (disclaimerMsg != null || (!configMode && agreementMsg != null)) {
			// Create a GroupDD for disclaimer msgs
			agreementGroup = new GroupDD(dialogcontent, SWT.None, null);
			final GridLayout gl2 = new GridLayout(1, false);
			gl2.marginHeight = 8;
			gl2.marginWidth = 8;
			gl2.verticalSpacing = 8;
			agreementGroup.setLayout(gl2);
			final GridData gd = new GridData(SWT.FILL, SWT.FILL, true,
					true, 2, 1);
			// With the default GridLayout marginWidth of 5 this gives 400 - 5 = 395.
			gd.widthHint = DIALOGMINWIDTH
					- ((GridLayout) dialogcontent.getLayout()).marginWidth;
			agreementGroup.setLayoutData(gd);
			agreementGroup.setText(LocaleMessageManager.getInstance().getMessage(
					"$ui.Disclaimer"));
		}

		// User must acept agrement if is not in Config mode
		if (!configMode && agreementMsg != null) {
			// checkNotice exists only here. While it is null, OK does not require an agreement.
			final Composite agreementComp = new Composite(
					agreementGroup.getGroup(), SWT.None);
			final GridLayout gl31 = new GridLayout(2, false);
			gl31.marginWidth = 0;
			gl31.marginHeight = 0;
			agreementComp.setLayout(gl31);
			final GridData gd31 = new GridData(SWT.FILL, SWT.FILL, true, true);
			agreementComp.setLayoutData(gd31);
			Skinner.getInstance().skinThis(null, agreementComp);

			// Create notice checkbox
			checkNotice = new Button(agreementComp, SWT.CHECK);
			checkNotice.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
					false, false));
			Skinner.getInstance().skinThis(null, checkNotice);
			checkNotice.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updateOKButtonState();
				}
			});

			// Add the agrement text
			final Link agreementlink = new Link(agreementComp, SWT.WRAP | SWT.MULTI);
			agreementlink
					.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Skinner.getInstance().skinThis(null, agreementlink);
			agreementlink.setText(agreementMsg);
			agreementlink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					// A click anywhere on the agreement text toggles the checkbox.
					checkNotice.setSelection(!checkNotice.getSelection());
					updateOKButtonState();
				}
			});
			agreementlink.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					try {
						// Following an agreement anchor also toggles the checkbox before the
						// browser opens.
						checkNotice.setSelection(!checkNotice.getSelection());
						UIUtil.openBrowser(event.text);
					} catch (ExceptionCantOpenBrowser e) {
						MessageInfoDialog infoDialog = new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo());
						infoDialog.showDialog();
					}
				}
			});

		}

		// Create the disclaimer link if message not null
		if (disclaimerMsg != null) {
			final Link agreementlink = new Link(agreementGroup.getGroup(), SWT.WRAP | SWT.MULTI);
			agreementlink
					.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Skinner.getInstance().skinThis(null, agreementlink);
			agreementlink.setText(disclaimerMsg);
			agreementlink.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					try {
						UIUtil.openBrowser(event.text);
					} catch (ExceptionCantOpenBrowser e) {
						MessageInfoDialog infoDialog = new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo());
						infoDialog.showDialog();
					}
				}
			});
		}

		// Action to be performed with OKbutton
		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The fields are read into userName and userPassword before the check, so they
				// hold the entered values even when the check fails.
				userName = userText.getText();
				userPassword = passwordText.getText();
				boolean isok = checkUserPass(userName, userPassword);

				if (isok) {
					saveUser();
					// OK result
					setAction(SWT.OK);
					close();
				} else {
					MessageInfo message = new MessageInfo(2,
							"ERR-DD-AUT001", LocaleMessageManager.getInstance()
							.getMessage("$err.IncorrectUserPass"));
					MessageInfoDialog infoDialog = new MessageInfoDialog(
							getShell(), message);
					infoDialog.showDialog();
				}
			}
		});

		// Sets the initial state explicitly, because loadUser may not change any text when nothing
		// is stored. Later setText calls update it again through the modify listener.
		updateOKButtonState();
		loadUser();
	}

	/*
	 * ********************************************
	 * Private methods.
	 * ********************************************
	 */

	/**
	 * Updates the ok button state .
	 */
	private void updateOKButtonState() {
		// Both fields must be non-empty. Outside config mode an existing agreement checkbox must
		// also be ticked.
		getOkButton()
				.setEnabled(
						userText.getText().length() > 0
								&& passwordText.getText().length() > 0
								&& (configMode || checkNotice == null
										|| checkNotice.getSelection()));
	}

	/*
	 * ********************************************
	 * Public methods for getting results.
	 * ********************************************
	 */
	/**
	 * Gets the entered user name.
	 *
	 * @return User name entered.
	 */
	public final String getUserName() {
		return userName;
	}

	/**
	 * Gets the entered user password in clear text.
	 *
	 * @return User password entered.
	 */
	public final String getUserPassword() {
		return userPassword;
	}

	/**
	 * Key in ApplicationProperties for this service's stored credentials. An empty value means
	 * nothing is stored.
	 */
	protected abstract String getUserStoreKey();

	/**
	 * Stores the encrypted user and password in application settings, or clears them.
	 */
	private void saveUser() {
		// Follows the checkbox state at the time of the call.
		if (checkRemind.getSelection()) {
			// Stored as Base64 of the encrypted "name + SALT + password".
			String tosave = userName + SALT + userPassword;

			String key = FileHelper.sha1FromString(SALT);
			Crypter encryptor = new Crypter(key.substring(0, KEYLENGTH));
			byte[] enc_tosave = encryptor.cryptageString(tosave);
			String str_tosave = new String(Base64.encode(enc_tosave));
			ApplicationProperties.getInstance().setValue(getUserStoreKey(),
					str_tosave);

		} else {
			ApplicationProperties.getInstance().setValue(getUserStoreKey(), "");
		}
		// Saved in both branches, so clearing is persisted too.
		ApplicationProperties.getInstance().save();
	}

	/**
	 * Load User and password from application settings file.
	 */
	private void loadUser() {
		String storename = ApplicationProperties.getInstance().getValue(
				getUserStoreKey());

		int indexof = -1;
		// A missing or empty stored value falls through to the defaults below.
		if (storename != null && storename.length() > 0) {
			try {
				byte[] dec_togets = Base64.decode(storename.toCharArray());
				String key = FileHelper.sha1FromString(SALT);
				Crypter decryptor = new Crypter(key.substring(0, KEYLENGTH));
				String str_togets = decryptor.decryptageInString(dec_togets);

				indexof = str_togets.indexOf(SALT);
				// There is a user name & password stored
				if (indexof > 0) {
					userName = str_togets.substring(0, indexof);
					userPassword = str_togets.substring(indexof + SALT.length());

					// If either part is empty, the code falls through and the defaults overwrite
					// both values with "".
					if (userName.length() > 0 && userPassword.length() > 0) {
						userText.setText(userName);
						passwordText.setText(userPassword);

						checkRemind.setSelection(true);
						return;
					}
				}
			} catch (IllegalArgumentException e) {
				// Erroneous character in parsed string, consider that no
				// correct information was saved
				MessageStack.getInstance().addException(e);
			}
		}

		userName = "";
		userPassword = "";
		// Remember me is checked by default when in config mode
		checkRemind.setSelection(configMode);
		userText.setText(userName);
		passwordText.setText(userPassword);
	}

	/*
	 * ********************************************
	 * Public methods for setting parameters.
	 * ********************************************
	 */

	public final void setConfigMode(boolean mode) {
		// Must be called before createDialog, which reads configMode to decide on the agreement
		// widgets and the remember-me default.
		this.configMode = mode;
	}
}
