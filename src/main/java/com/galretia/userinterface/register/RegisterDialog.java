/*
 * Serves as the base dialog for user registration. createDialog lays out a two-column grid and
 * calls the subclass hooks in a fixed order, and subclasses also supply field validation and the
 * activation dialog. A UserInfo is parsed from the register manager's stored string at
 * construction and serves as the baseline for later email comparisons. sendUserRegistration sends
 * a UserInfo to the registration server and reads the result code from the first response line. It
 * may set the server-given id or clear the activation key on the info it was passed, then shows an
 * information box and returns true, or shows an error box and returns false.
 */
package com.galretia.userinterface.register;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.MultiButtonDialog;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.utils.Brand;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Generic Dialog Box for the registration of a user
 */

public abstract class RegisterDialog extends MultiButtonDialog {
    /* registration server response validation values */
    protected static final String RESPSTARTTOKEN = "GALRETIA";
    /**
     * The first response line is split on this delimiter into at most three fields: token, result
     * code and any remaining text.
     */
    protected static final String RESPDELIMITER = ",";
    protected static final int REGFAILURECODE = 0;
    protected static final int REGOKCODE = 1;
    /**
     * Codes 1 to 4 are the success outcomes that show an information box and return true, while -1
     * to -3 each map to a specific error message.
     */
    protected static final int REGUPDATEOKCODE = 2;
    protected static final int REGRESENTKEYCODE = 3;
    protected static final int NEWREGRESENTKEYCODE = 4;
    protected static final int REGEMAILUSED = -1;
    protected static final int REGINVALIDFIELDS = -2;
    protected static final int REGINCORRECTACTKEY = -3;
    /* Debug */
    protected static final boolean DEBUG = false;

    /** Button Code */
    public static final int BUTTONID_ENTERCODE = 1234;

    /* userInfo structure */
    private UserInfo userInfo = UserInfo.newFromQueryString(BrandElementFactory.getRegisterManager().getUserInfo());

    /**
     * Constructor
     * 
     * @param shell
     *            parent windows
     */
    protected RegisterDialog(Shell shell) {
	super(shell, LocaleMessageManager.getInstance().getMessage("$ui.RegisterUser"), "dialog.register");
	setCentered(true);
    }

    /**
     * Event called to create the dialog
     * 
     * @param parent
     *            parent object
     */
    @Override
    protected final void createDialog(Composite parent) {
	parent.setLayout(new GridLayout(2, false));
	// The grid fills cells in creation order, so reordering these calls moves the groups on
	// screen. setButtonSpecific runs last, after all groups exist.
	createLogoBar(parent);
	createMandatoryGroup(parent);
	createOptionalGroup(parent);
	createInfoGroup(parent);
	setButtonSpecific();
    }

    /**
     * Create composite for images
     * 
     * @param parent
     */
    protected abstract void createLogoBar(Composite parent);

    /**
     * Set specific buttons
     */
    protected abstract void setButtonSpecific();

    /**
     * Get UserInfos from UI
     * 
     * @return the user information entered in the UI
     */
    protected abstract UserInfo getUserInfoFromUI();

    /**
     * Create composite group mandatory
     */
    protected abstract void createMandatoryGroup(Composite composite);

    /**
     * Create composite group optional
     * 
     * @param composite
     */
    protected abstract void createOptionalGroup(Composite composite);

    /**
     * Create composite group for info
     * 
     * @param composite
     */
    protected abstract void createInfoGroup(Composite composite);

    /**
     * Validate
     * 
     * @return validation of Fields
     */
    protected abstract boolean validateUserInfos();

    public abstract void setExpiresIn(int period);

    /**
     * @return a specific Dialog for Activation
     */
    public abstract OKCancelDialog getActivationDialog(Shell parent);

    /**
     * Validate an email
     * 
     * @param mail
     * @return true if the mail is correctly formated
     */
    protected final boolean validateEmail(String mail) {
	String emailPattern = ".+@.+\\.[a-z]{2,6}";
	String m = mail.toLowerCase();
	boolean matches = m.matches(emailPattern);
	return matches;
    }

    /**
     * @return user information
     */
    public final UserInfo getUserInfo() {
	// Holds the info parsed at construction unless it is replaced, and sendUserRegistration reads
	// its email as the value from before the update.
	return userInfo;
    }

    /**
     * @param userInfo
     *            the userInfo to set
     */
    public final void setUserInfo(UserInfo userInfo) {
	this.userInfo = userInfo;
    }

    /**
     * Send the user information to the registration server
     * 
     * @param userInfo
     * @return true if the server accepted the request
     */
    protected final boolean sendUserRegistration(UserInfo userInfo) {
	String errorMessage = null;
	String content = null;

	String lang = LocaleMessageManager.getInstance().getLangCode();
	// Everything getAsQueryString returns follows the language parameter, and the whole string
	// goes after a question mark on the brand's register URL.
	String regParams = "lang=" + lang + "&" + userInfo.getAsQueryString();
	String urlStr = Brand.getInstance().getRegisterURL() + "?" + regParams;
	try {
	    byte[] contentBytes = DownloadFileFromURL.download(urlStr);
	    // A null or empty body yields the product-named server-error message, as a reply without
	    // the leading token does.
	    if ((contentBytes != null) && (contentBytes.length > 0)) {
		content = new String(contentBytes);

		// check if response is correct
		if (content.indexOf(RESPSTARTTOKEN + ",") == 0) {
		    String[] response = content.split("\n");
		    // For GALRETIA,2,updated the code is 2, and the limit of 3 keeps commas in the
		    // trailing text out of the code field.
		    String[] responseFirstLine = response[0].split(RESPDELIMITER, 3);
		    int regResponseCode = Integer.parseInt(responseFirstLine[1]);

		    // Registration Ok
		    if (regResponseCode == REGOKCODE) {
			// A second line, if present, carries the id the server assigned. It is trimmed and set
			// on the passed info, not on the stored baseline unless both are the same object.
			if (response.length > 1) {
			    /* ID number provided by the server */
			    String id = response[1].trim();
			    userInfo.setId(id);
			}
			MessageBox okBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
			okBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
			okBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_registrationOK"));
			okBox.open();
			return true;
		    }
		    // Registration update Ok
		    else if (regResponseCode == REGUPDATEOKCODE) {
			// old email versus new
			String emailBefore = getUserInfo().getEmail();
			String emailNow = userInfo.getEmail();

			String messageUpdate = null;
			if ((emailBefore != null) && (emailNow != null) && (emailBefore.compareTo(emailNow) == 0)) {
			    messageUpdate = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateOK");
			} else {
			    messageUpdate = LocaleMessageManager.getInstance().getMessage("$ui.reg_updateEmailOK");
			    userInfo.setActivationKey(null);
			}
			MessageBox okBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
			okBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
			okBox.setMessage(messageUpdate);
			okBox.open();
			
			return true;

		    } else if (regResponseCode == REGRESENTKEYCODE) {
			// Resent the key
			MessageBox okBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
			// Resending a key changes nothing on the info; only the message differs.
			okBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
			okBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_resentKey"));
			okBox.open();
			return true;
		    } else if (regResponseCode == NEWREGRESENTKEYCODE) {
			// New Id resent key
			if (response.length > 1) {
			    /* ID number provided by the server */
			    String id = response[1].trim();
			    userInfo.setId(id);
			}
			// old email versus new
			String emailBefore = getUserInfo().getEmail();
			String emailNow = userInfo.getEmail();
			// Unlike the update branch, the message here does not depend on the email, and the
			// comparison only decides whether the activation key is cleared.
			if ((emailBefore == null) || (emailNow == null) || (emailBefore.compareTo(emailNow) != 0)) {
			    userInfo.setActivationKey(null);
			}

			MessageBox okBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
			okBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.reg_information"));
			okBox.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.reg_newResentKey"));
			okBox.open();
			return true;
		    } else if (regResponseCode == REGEMAILUSED) {
			errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectEmail");
		    } else if (regResponseCode == REGINVALIDFIELDS) {
			errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectFields");
		    } else if (regResponseCode == REGINCORRECTACTKEY) {
			errorMessage = LocaleMessageManager.getInstance()
				.getMessage("$err.reg_incorrectActivationCode");
		    } else if (regResponseCode == REGFAILURECODE) {
			// Code 0 and any other negative code share the generic incorrect message with the code
			// inserted, so -7 gives that message with -7.
			errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect",
				new String[] { "0" });
		    } else if (regResponseCode < 0) {
			errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrect",
				new String[] { String.valueOf(regResponseCode) });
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
	    // The download exception is also recorded in the MessageStack before the user sees the
	    // error.
	    MessageStack.getInstance().addException(e);
	    errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_errorserver",
		    new String[] { SystemProperties.getInstance().getProductName() });
	}

	// error case
	MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
	// Every non-success path ends here with a modal error box and false, leaving the submitted
	// info's id and key untouched.
	errorBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
	errorBox.setMessage(errorMessage);
	errorBox.open();

	return false;
    }
}
