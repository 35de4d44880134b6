package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.persistentmodel.UserInfo;
import com.galretia.userinterface.MainSWTUI;
import com.galretia.userinterface.register.RegisterWorkflow;
import com.galretia.userinterface.uimain.BrandElementFactory;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.Brand;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.version.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public final class AboutDialog extends ModalDialog {

	/**
	 * Pixel gap between the stacked rows of the single-column grid.
	 */
	private final static int ELEMVSPACING = 10;

	private MainEditorUI parentUI;
	/**
	 * Set in the constructor and refreshed after a successful registration workflow; it decides
	 * whether the register button exists and which texts it and the license label carry.
	 */
	private boolean registered = false;

	public AboutDialog(Shell parent, MainEditorUI parentUI) {
		super(parent, getDialogTitle(), "dialog.about");
		this.parentUI = parentUI;
		registered = BrandElementFactory.getRegisterManager().isUserRegistered();
		setCentered(true);
	}

	/**
	 * Static because the constructor must pass the title to super(), where instance methods cannot
	 * yet be called; the product name fills the message's single argument.
	 */
	public static String getDialogTitle() {
		String[] args = new String[1];
		args[0] = SystemProperties.getInstance().getProductName();
		return LocaleMessageManager.getInstance().getMessage("$ui.AboutDialog", args);
	}

	private void createCopyrightLink(final Composite dialogcontent) {

		// Copyright
		Label copyright = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".copyright", copyright);
		copyright.setText(LocaleMessageManager.getInstance().getMessage("$ui.Copyright"));

		// Copyright clickable website
		Link link = new Link(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(".link", link);
		// The brand name is compared ignoring case: the first brand builds its anchor from the
		// configured site URL, and every other brand gets a fixed anchor.
		if (Brand.getInstance().getName().equalsIgnoreCase("djix")) {
			String url = Brand.getInstance().getSiteURL();
			link.setText("<A href=\"" + url + "\">" + url + "</A>.");
		}
		// FIXME: Test for brand here is a bit sloppy
		else if (Brand.getInstance().getName().equalsIgnoreCase("dmailer")) {
			link.setText("<A href=\"http://www.dmailer.com\">www.dmailer.com</A>.");
		} else
			link.setText("<A href=\"http://www.galretia.com\">www.galretia.com</A>.");
		// On a Link selection event, SWT puts the clicked anchor's href in event.text. If the
		// browser cannot be opened, the exception's info is shown in a message dialog instead of
		// propagating.
		link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					UIUtil.openBrowser(event.text);
				} catch (ExceptionCantOpenBrowser e) {
					new MessageInfoDialog(dialogcontent.getShell(), e.getMessageInfo()).showDialog();
				}
			}
		});
	}

	private void createAboutLogo(Composite dialogcontent) {

		// Compute style for the label
		int stylecss = Skinner.getInstance().getStyleBits(".logo", dialogcontent, SWT.BORDER);

		Label image = new Label(dialogcontent, stylecss);
		Skinner.getInstance().skinThis(".logo", image);
		image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		String logoName = null;
		// The logo file name is the prefix plus the lower-cased product ID plus ".png"; for
		// example, ID "ABC" gives "300-about-abc.png". With no ID, a fixed default suffix is used.
		String name = "300-about-";
		if (SystemProperties.getInstance().getProductID() != null)
			logoName = name + SystemProperties.getInstance().getProductID().toLowerCase();
		else
			logoName = name + "galretia";
		logoName += ".png";
		image.setImage(UIUtil.getIcon(dialogcontent.getDisplay(), logoName));
	}

	protected void createDialog(final Composite dialogcontent) {

		// *** Layout
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(layout);
		// *** Layout

		createCopyrightLink(dialogcontent);

		// ***Bmp logo***//
		createAboutLogo(dialogcontent);

		String message;
		// If the Version class cannot be loaded at runtime, the error is caught and the version
		// text becomes empty, so the line shows only the localized label.
		try {
			message = Version.VERSION;
		} catch (NoClassDefFoundError e) {
			message = ""; // fallback
		}
		Link versionLink = new Link(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, versionLink);
		// Do we want to display the link to the html change-log file
		String strVersion = LocaleMessageManager.getInstance().getMessage("$ui.Version") + " " + message;
		// The readme anchor has no href and its listener ignores event.text. setText is called
		// only after this block, so the appended markup is included in the link text.
		if (MainSWTUI.isShowReadMe(false)) {
			strVersion = strVersion + " (<A>" + LocaleMessageManager.getInstance().getMessage("$ui.ReadMeLink")
					+ "</A>)";
			versionLink.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					MainSWTUI.showReadMe(getShell());
				}
			});
		}

		versionLink.setText(strVersion);
		if (SystemProperties.getInstance().isRegisterRequired()) {
			addRegisterInfos(dialogcontent);
		}

		// Buttons
		Composite buttonPanel = new Composite(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonPanel);
		// END/BOTTOM alignment with grab in both directions pushes the button row to the lower
		// right. FillLayout gives both buttons equal size with a 10-pixel gap.
		buttonPanel.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, true, 1, 1));
		FillLayout flay = new FillLayout();
		flay.spacing = 10;
		buttonPanel.setLayout(flay);

		Button btDetails = new Button(buttonPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, btDetails);
		btDetails.setText(LocaleMessageManager.getInstance().getMessage("$ui.License"));
		btDetails.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				LicenseDialog licenseDialog = new LicenseDialog(dialogcontent.getShell());
				licenseDialog.open();
			}
		});

		Button btClose = new Button(buttonPanel, SWT.PUSH);
		Skinner.getInstance().skinThis(null, btClose);
		btClose.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
		btClose.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
	}

	/**
	 * The license label is always created. Its text is "not registered" or "evaluation"
	 * (registration type 1) when unregistered, or the registered user's name otherwise.
	 */
	private void addRegisterInfos(final Composite dialogcontent) {

		final Label lb_LicenseName = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, lb_LicenseName);

		// The registration button is shown unless the user is registered with registration type 1
		if (!registered || BrandElementFactory.getRegisterManager().getRegType() != 1) {

			// Registration button
			final Button registerButton = new Button(dialogcontent, SWT.PUSH);
			Skinner.getInstance().skinThis(null, registerButton);
			registerButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					RegisterWorkflow registerWorkflow = BrandElementFactory.getRegisterManager().newRegisterWorkflow();
					registerWorkflow.setExecOnSuccess(new Runnable() {
						public void run() {
							// test if it's ok now
							registered = BrandElementFactory.getRegisterManager().isUserRegistered();
							if (registered) {
								// Fetch the user name
								String queryString = BrandElementFactory.getRegisterManager().getUserInfo();
								UserInfo info = UserInfo.newFromQueryString(queryString);
								String[] args = new String[2];
								args[0] = info.getFirstName();
								args[1] = info.getLastName();
								String title = LocaleMessageManager.getInstance().getMessage("$ui.ProdReg", args);
								// Set the authentication name title
								registerButton.setText(LocaleMessageManager.getInstance().getMessage(
										"$ui.ChangeRegistration"));
								lb_LicenseName.setText(title);
								registerButton.pack(true);
								lb_LicenseName.pack(true);

								// Call language change method
								parentUI.getMenuBar().changeLanguage();
							}
						}
					});
					// The wait cursor stays on the dialog's shell until execute returns.
					CursorStock.startWaitCursor(dialogcontent.getShell());
					registerWorkflow.execute(getShell(), parentUI.getAllRepo(), true);
					CursorStock.stopWaitCursor(dialogcontent.getShell());
				}
			});
			String title = "";
			// Unregistered users with type 1 see the buy text and other unregistered users see the
			// register text. Registered users only reach here with a type other than 1, and they
			// see the change-registration text.
			if (!registered) {
				if (BrandElementFactory.getRegisterManager().getRegType() == 1)
					title = LocaleMessageManager.getInstance().getMessage("$ui.buy_button");
				else
					title = LocaleMessageManager.getInstance().getMessage("$ui.Register");
			} else {
				title = LocaleMessageManager.getInstance().getMessage("$ui.ChangeRegistration");
			}
			registerButton.setText(title);
		}
		String message = null;
		if (!registered) {
			if (BrandElementFactory.getRegisterManager().getRegType() == 1)
				message = LocaleMessageManager.getInstance().getMessage("$ui.NotRegisteredEvaluation");
			else
				message = LocaleMessageManager.getInstance().getMessage("$ui.NotRegistered");
		} else {
			// Fetch the user name
			String queryString = BrandElementFactory.getRegisterManager().getUserInfo();
			UserInfo info = UserInfo.newFromQueryString(queryString);
			String[] args = new String[2];
			args[0] = info.getFirstName();
			args[1] = info.getLastName();
			// When both names are null or empty, the arguments become "" and the email address, so
			// the message names the user by email instead.
			if ((info.getFirstName() == null || info.getFirstName().length() == 0)
					&& (info.getLastName() == null || info.getLastName().length() == 0)) {
				args[0] = "";
				args[1] = info.getEmail();
			}
			message = LocaleMessageManager.getInstance().getMessage("$ui.ProdReg", args);
		}
		lb_LicenseName.setText(message);
	}
}
