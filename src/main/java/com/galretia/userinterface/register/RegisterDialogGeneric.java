/*
 * Collects a first name, a last name, an e-mail address typed twice and an optional device, then
 * turns them into a registration record. When the dialog opens, dialogCreated fills the fields
 * from the current record. Send validates the fields, rebuilds the record from a query string and
 * passes it to sendUserRegistration; only if that returns true is the record applied to the
 * register manager, stored, and the dialog closed with SWT.OK. The other two buttons store their
 * id as the action and close without validating. setExpiresIn only has an effect if it is called
 * before createInfoGroup builds the info text.
 */
package com.galretia.userinterface.register;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.dialogs.OKCancelDialog;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Generic registration dialog: the user gives a name and an e-mail address, which are sent to the
 * registration server; the server sends back an id and e-mails an activation code, entered in the
 * activation dialog. The dialog itself never makes a registration valid.
 */
public final class RegisterDialogGeneric extends RegisterDialog {
	/** Width of the text fields */
	private static final int FIELDWIDTH = 250;

	/** Fields of the registration record set by this dialog */
	private static final String FIRSTNAMEKEY = "firstname";
	private static final String LASTNAMEKEY = "lastname";
	private static final String EMAILKEY = "email";
	/**
	 * The device key is added only when a real device is chosen, never for the blank first entry
	 * of the combo.
	 */
	private static final String DEVICEKEY = "device";

	/** The devices the user can choose from */
	private DeviceRepository deviceRepository;

	/** The ids of the devices of the combo */
	private Vector<String> deviceIds = new Vector<String>();

	/** Number of days before the registration expires, -1 when it does not */
	private int expiresIn = -1;

	/**
	 * The labels are kept as fields so that validateUserInfos can flag each one whose value is
	 * wrong.
	 */
	private Label firstNameLabel;
	private Label lastNameLabel;
	private Label emailLabel;
	private Label emailConfirmLabel;
	private Text firstNameText;
	private Text lastNameText;
	private Text emailText;
	private Text emailConfirmText;
	private Combo deviceCombo;

	/**
	 * Constructor
	 * 
	 * @param shell
	 *            parent window
	 * @param deviceRepository
	 *            the devices the user can choose from
	 */
	public RegisterDialogGeneric(Shell shell, DeviceRepository deviceRepository) {
		super(shell);
		this.deviceRepository = deviceRepository;
		// setButtonSpecific looks the buttons up by these ids (SWT.OK, BUTTONID_ENTERCODE,
		// SWT.CANCEL), so an id changed here must also change there.
		addDialogButtons(SWT.OK, LocaleMessageManager.getInstance().getMessage("$ui.reg_send"), 0, true);
		addDialogButtons(BUTTONID_ENTERCODE,
				LocaleMessageManager.getInstance().getMessage("$ui.reg_enterActivationCode"), 1, false);
		addDialogButtons(SWT.CANCEL, LocaleMessageManager.getInstance().getMessage("$ui.Cancel"), 2, false);
	}

	@Override
	protected void createLogoBar(Composite parent) {
		Label logo = new Label(parent, SWT.NONE);
		Skinner.getInstance().skinThis(".logo", logo);
		// Spans two columns, like the groups, so the logo sits on its own row above them.
		logo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		logo.setImage(UIUtil.getIcon(parent.getDisplay(), Brand.getInstance().getIconName()));
	}

	/**
	 * Each group is a two-column grid that spans both parent columns, so every label sits to the
	 * left of its field.
	 */
	private Group newGroup(Composite composite, String key) {
		Group group = new Group(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, group);
		group.setText(LocaleMessageManager.getInstance().getMessage(key));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		group.setLayout(new GridLayout(2, false));
		return group;
	}

	private Label newLabel(Composite composite, String key) {
		Label label = new Label(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setText(LocaleMessageManager.getInstance().getMessage(key));
		return label;
	}

	private Text newText(Composite composite) {
		Text text = new Text(composite, SWT.BORDER);
		Skinner.getInstance().skinThis(null, text);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = FIELDWIDTH;
		text.setLayoutData(data);
		return text;
	}

	@Override
	protected void createMandatoryGroup(Composite composite) {
		// The order of creation sets the layout: each label followed by its text fills one row of
		// the two-column grid.
		Group group = newGroup(composite, "$ui.reg_mandatory");
		firstNameLabel = newLabel(group, "$ui.reg_firstname");
		firstNameText = newText(group);
		lastNameLabel = newLabel(group, "$ui.reg_lastname");
		lastNameText = newText(group);
		emailLabel = newLabel(group, "$ui.EmailWithConfirm1");
		emailText = newText(group);
		emailConfirmLabel = newLabel(group, "$ui.EmailWithConfirm2");
		emailConfirmText = newText(group);
	}

	@Override
	protected void createOptionalGroup(Composite composite) {
		Group group = newGroup(composite, "$ui.reg_optional");
		newLabel(group, "$ui.reg_device");
		deviceCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, deviceCombo);
		// The blank entry at index 0 and its null id keep deviceIds aligned index for index with
		// the combo items. Hidden devices are skipped in both lists, so the alignment holds:
		// visible A, hidden B and visible C give ["", A, C] and [null, idA, idC].
		deviceCombo.add("");
		deviceIds.add(null);
		Iterator<String> names = deviceRepository.getKeyIterator();
		while (names.hasNext()) {
			DeviceFormat device = deviceRepository.getDeviceByName(names.next());
			if (!device.isHidden()) {
				deviceCombo.add(device.getLocalizedName());
				deviceIds.add(device.getId());
			}
		}
		// The dialog starts with no device chosen.
		deviceCombo.select(0);
	}

	@Override
	protected void createInfoGroup(Composite composite) {
		Label info = new Label(composite, SWT.WRAP);
		Skinner.getInstance().skinThis(null, info);
		info.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		String text = LocaleMessageManager.getInstance().getMessage("$ui.reg_activationInfo");
		// With the default of -1 the expiry line is left out, but a value of 0 still shows it.
		if (expiresIn >= 0) {
			String[] args = { SystemProperties.getInstance().getProductName(), String.valueOf(expiresIn) };
			text += "\n" + LocaleMessageManager.getInstance().getMessage("$ui.reg_expiresIn", args);
		}
		info.setText(text);
	}

	@Override
	protected void setButtonSpecific() {
		getButton(SWT.OK).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// validateUserInfos shows its own error box, so a failure here just leaves the
				// dialog open for correction.
				if (!validateUserInfos()) {
					return;
				}
				UserInfo info = getUserInfoFromUI();
				// If sending fails, nothing is applied or stored and the dialog stays open.
				if (sendUserRegistration(info)) {
					BrandElementFactory.getRegisterManager().applyUserInfo(info.getAsQueryString());
					setUserInfo(info);
					setAction(SWT.OK);
					close();
				}
			}
		});
		getButton(BUTTONID_ENTERCODE).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes without validating or sending; the caller reads the action to decide
				// whether to open the activation dialog.
				setAction(BUTTONID_ENTERCODE);
				close();
			}
		});
		getButton(SWT.CANCEL).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAction(SWT.CANCEL);
				close();
			}
		});
	}

	@Override
	protected void dialogCreated() {
		UserInfo info = getUserInfo();
		// SWT Text rejects a null string, so valueOf turns missing fields into empty ones. The
		// confirmation field gets the same address, so an unchanged record passes the confirmation
		// check.
		firstNameText.setText(valueOf(info.getFirstName()));
		lastNameText.setText(valueOf(info.getLastName()));
		emailText.setText(valueOf(info.getEmail()));
		emailConfirmText.setText(valueOf(info.getEmail()));
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The current record, with the fields of the dialog. The fields this dialog does not edit (the id
	 * and the activation key given by the server) are kept.
	 */
	@Override
	protected UserInfo getUserInfoFromUI() {
		// The new pairs are appended after the existing record's query string, trimmed and
		// URL-encoded so that a name containing & or = cannot break the query.
		String query = getUserInfo().getAsQueryString();
		query += "&" + FIRSTNAMEKEY + "=" + HTTPUtils.urlEncode(firstNameText.getText().trim());
		query += "&" + LASTNAMEKEY + "=" + HTTPUtils.urlEncode(lastNameText.getText().trim());
		query += "&" + EMAILKEY + "=" + HTTPUtils.urlEncode(emailText.getText().trim());
		// If nothing is selected the index is -1; Math.max maps it to 0, whose id is null, so no
		// device key is sent.
		String deviceId = deviceIds.get(Math.max(deviceCombo.getSelectionIndex(), 0));
		if (deviceId != null) {
			query += "&" + DEVICEKEY + "=" + HTTPUtils.urlEncode(deviceId);
		}
		return UserInfo.newFromQueryString(query);
	}

	@Override
	protected boolean validateUserInfos() {
		// Every check is computed before any label is flagged, so all faulty fields are marked at
		// once, not just the first.
		boolean firstNameOk = firstNameText.getText().trim().length() > 0;
		boolean lastNameOk = lastNameText.getText().trim().length() > 0;
		boolean emailOk = validateEmail(emailText.getText().trim());
		boolean confirmOk = emailText.getText().trim().equals(emailConfirmText.getText().trim());
		flagErrorLabel(firstNameLabel, !firstNameOk);
		flagErrorLabel(lastNameLabel, !lastNameOk);
		flagErrorLabel(emailLabel, !emailOk);
		flagErrorLabel(emailConfirmLabel, !confirmOk);

		// The same generic message goes to the checker and is always the text of the error box.
		String errorMessage = LocaleMessageManager.getInstance().getMessage("$err.reg_incorrectFields");
		boolean valid = firstNameOk && lastNameOk && emailOk && confirmOk;
		IregChecker checker = BrandElementFactory.getRegisterManager().getRegChecker();
		// The brand checker is consulted only when all local checks have passed, and it gets the
		// record as it would be sent.
		if (valid && checker != null) {
			valid = checker.check(getUserInfoFromUI(), errorMessage);
		}
		if (!valid) {
			MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
			errorBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			errorBox.setMessage(errorMessage);
			errorBox.open();
		}
		return valid;
	}

	@Override
	public void setExpiresIn(int period) {
		// Only stored; it is read when createInfoGroup builds the text.
		this.expiresIn = period;
	}

	@Override
	public OKCancelDialog getActivationDialog(Shell parent) {
		// Each call returns a new activation dialog.
		return new RegisterActivationDialog(parent);
	}
}
