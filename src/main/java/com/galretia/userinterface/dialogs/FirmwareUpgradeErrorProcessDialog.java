/*
 * Shows a modal dialog after a failed firmware upgrade. It takes the source and target versions
 * from the error report's file name and the report's body from the file itself. The constructor
 * parses the versions before any widget exists. createDialog then stacks the version info, an
 * editable copy of the report and an action panel; a hidden email panel can take the action
 * panel's place. Every exit sets clickedButton before close(), so a caller reads getClickedButton,
 * and getEmail after a successful send, once the dialog has closed.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class FirmwareUpgradeErrorProcessDialog extends NoButtonDialog {

	/**
	 * Minimum and initial sizes. The MAC pair is the minimum on every system other than Windows,
	 * while the final setSize in createDialog uses the Windows pair on all systems.
	 */
	private static final int DIALOGWIDTH = 500;
	private static final int DIALOGWIDTHMAC = 600;
	private static final int DIALOGHEIGHT = 400;
	private static final int DIALOGHEIGHTMAC = 450;
	private static final int MARGIN = 30;

	/**
	 * Versions in dotted form, filled by computeVersions from the report's file name and shown in
	 * read-only fields.
	 */
	private String fwSource;
	private String fwDest;

	// filepath to the error report
	private String errorFilePath;

	// the button that has been clicked by the user
	private int clickedButton = SWT.OK;

	/**
	 * The action panel and the email panel share one slot below the overview. Only one is visible
	 * and laid out at a time, switched through the exclude flags in actionGridData and
	 * emailGridData.
	 */
	private Composite actionComp;
	private Composite emailComp;
	private Text email1Text;
	private Text email2Text;

	private GridData actionGridData;
	private GridData emailGridData;

	/**
	 * Stays null until Send passes checkEmail, so getEmail returns null after every other exit.
	 */
	private String email;

	/**
	 * Support page title from the UI properties, passed as the message argument of the hotline
	 * button's text.
	 */
	private String webTitle;

	public FirmwareUpgradeErrorProcessDialog(Shell parent, String errorFilePath) {
		super(parent, LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessTitle"), null);
		this.errorFilePath = errorFilePath;
		this.webTitle = UIProperties.getInstance().getValue("firmwareUpgradeErrorSupportWebPageTitle");
		// Application modal with title and resize trim only; no SWT.CLOSE flag is requested.
		// Together with the Escape block in createDialog, this leaves the dialog's own buttons as
		// the exits that set clickedButton.
		setModality(SWT.APPLICATION_MODAL);
		setWindowTrim(SWT.TITLE | SWT.RESIZE);
		setNoTopWindow(false);
		// margin is managed in the create method
		margin = 0;
		// Runs in the constructor so that fwSource and fwDest are ready before createDialog writes
		// them into the text fields. A malformed file name therefore throws here, before any
		// widget is built.
		computeVersions(errorFilePath);
	}

	private void computeVersions(String errorFilePath2) {
		String fileName = FileHelper.getFileNameFromPath(errorFilePath2);
		// replace removes every occurrence of .err in the name, not only a trailing extension.
		fileName = fileName.replace(".err", "");
		fwSource = fileName.substring(0, fileName.indexOf("_"));
		// Everything after the first underscore becomes the destination, so any further
		// underscores stay part of it.
		fwDest = fileName.substring(fileName.indexOf("_") + 1);
		fwSource = fwSource.substring(0, 2) + "." + fwSource.substring(2, 4) + "." + fwSource.substring(4, 6) + "."
				+ fwSource.substring(6);
		fwDest = fwDest.substring(0, 2) + "." + fwDest.substring(2, 4) + "." + fwDest.substring(4, 6) + "."
				+ fwDest.substring(6);
	}

	@Override
	protected void createDialog(Composite dialogContent) {
		if (SystemProperties.isWindows()) {
			getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);
		} else {
			// other systems need a larger minimum size
			getShell().setMinimumSize(DIALOGWIDTHMAC, DIALOGHEIGHTMAC);
		}

		// prevent closing the dialog with the Escape key
		getShell().addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				// Only the Escape traversal is cancelled; other traversals such as Tab still move
				// focus as usual.
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
				}
			}
		});

		dialogContent.setLayout(new GridLayout());

		// information on versions
		Composite c1 = new Composite(dialogContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, c1);
		c1.setLayout(new GridLayout(2, false));
		Label infoLabel = new Label(c1, SWT.NONE);
		Skinner.getInstance().skinThis(null, infoLabel);
		infoLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessIntro"));
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label sourceLabel = new Label(c1, SWT.NONE);
		Skinner.getInstance().skinThis(null, sourceLabel);
		sourceLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessSource"));
		Text sourceText = new Text(c1, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, sourceText);
		sourceText.setText(fwSource);

		Label DestinationLabel = new Label(c1, SWT.NONE);
		Skinner.getInstance().skinThis(null, DestinationLabel);
		DestinationLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessDest"));
		Text destinationText = new Text(c1, SWT.READ_ONLY);
		Skinner.getInstance().skinThis(null, destinationText);
		destinationText.setText(fwDest);

		// overview
		Composite c2 = new Composite(dialogContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, c2);
		c2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c2.setLayout(new GridLayout());
		Label overviewLabel = new Label(c2, SWT.NONE);
		Skinner.getInstance().skinThis(null, overviewLabel);
		overviewLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessOverview"));
		// Editable, unlike the two version fields. It stays empty when the report could not be
		// read or has no text.
		Text overviewText = new Text(c2, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Skinner.getInstance().skinThis(null, overviewText);
		overviewText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fillOverwiewText(overviewText);

		// actions
		Label actionsLabel = new Label(dialogContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, actionsLabel);
		actionsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		actionsLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessWhat"));
		// Kept in a field because the Send-support and Previous listeners toggle it after
		// createDialog has returned.
		actionComp = new Composite(dialogContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, actionComp);
		actionGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		actionComp.setLayoutData(actionGridData);
		GridLayout gl = new GridLayout(2, false);
		// Only the action panel gets a side margin, since the constructor sets the inherited
		// margin to zero.
		gl.marginWidth = MARGIN;
		actionComp.setLayout(gl);
		GridData labelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridData buttonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonGD.minimumWidth = 80;
		GridData buttonGDlarge = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonGDlarge.minimumWidth = 150;
		// retry
		Label retryLabel = new Label(actionComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, retryLabel);
		retryLabel.setLayoutData(labelGD);
		retryLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessRetry"));
		Button retryButton = new Button(actionComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, retryButton);
		retryButton.setLayoutData(buttonGD);
		retryButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessRetryButton"));
		retryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Retry reports SWT.OK, the same value clickedButton starts with.
				clickedButton = SWT.OK;
				close();
			}
		});
		// send support
		Label sendSupportLabel = new Label(actionComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, sendSupportLabel);
		sendSupportLabel.setLayoutData(labelGD);
		sendSupportLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessSendSupport"));
		Button sendSupportButton = new Button(actionComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, sendSupportButton);
		sendSupportButton.setLayoutData(buttonGD);
		sendSupportButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessSendSuportButton"));
		sendSupportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// hide the actions and show email sending mailers
				actionGridData.exclude = true;
				// exclude takes the panel out of the grid's size computation, while setVisible
				// only hides it. Both are needed so the email panel occupies the space the action
				// panel leaves, and a layout pass follows each step.
				dialogContent.layout();
				actionComp.setVisible(false);
				dialogContent.layout();
				emailComp.setVisible(true);
				dialogContent.layout();
				emailGridData.exclude = false;
				dialogContent.layout();
				email1Text.setFocus();
			}
		});
		// later
		Label laterLabel = new Label(actionComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, laterLabel);
		laterLabel.setLayoutData(labelGD);
		laterLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessLater"));
		Button laterButton = new Button(actionComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, laterButton);
		laterButton.setLayoutData(buttonGD);
		laterButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessLaterButton"));
		laterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Later reports SWT.CANCEL, letting a caller tell it apart from Retry.
				clickedButton = SWT.CANCEL;
				close();
			}
		});
		// hotline
		Label hotlineLabel = new Label(actionComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, hotlineLabel);
		hotlineLabel.setLayoutData(labelGD);
		hotlineLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessHotline"));
		Button hotlineButton = new Button(actionComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, hotlineButton);
		hotlineButton.setLayoutData(buttonGDlarge);
		hotlineButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessHotlineButton",
				new String[] { webTitle }));
		hotlineButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// code for "open the support web page"
				clickedButton = 16777223;
				close();
			}
		});

		// email
		emailComp = new Composite(dialogContent, SWT.NONE);
		Skinner.getInstance().skinThis(null, emailComp);
		emailGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		emailComp.setLayoutData(emailGridData);
		emailComp.setLayout(new GridLayout(2, false));
		// hide by default
		emailGridData.exclude = true;
		emailComp.setVisible(false);
		// title
		Label sendSupportTitleLabel = new Label(emailComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, sendSupportTitleLabel);
		sendSupportTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		sendSupportTitleLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeErrorProcessSendSupport")
				+ ":");
		// send report to hotline
		Label mail1Label = new Label(emailComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, mail1Label);
		mail1Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		mail1Label.setText(LocaleMessageManager.getInstance().getMessage("$ui.EmailWithConfirm1"));
		email1Text = new Text(emailComp, SWT.BORDER);
		Skinner.getInstance().skinThis(null, email1Text);
		email1Text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Label mail2Label = new Label(emailComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, mail2Label);
		mail2Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		mail2Label.setText(LocaleMessageManager.getInstance().getMessage("$ui.EmailWithConfirm2"));
		email2Text = new Text(emailComp, SWT.BORDER);
		Skinner.getInstance().skinThis(null, email2Text);
		email2Text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// disable the Paste entry
		email2Text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Cancels the key press for these two key codes only when Ctrl is the sole
				// modifier held, because stateMask is compared for equality. The intent is that
				// the confirmation address is typed rather than pasted.
				e.doit = !((e.keyCode == 118 || e.keyCode == 86) && e.stateMask == SWT.CTRL);
			}

		});
		// An empty menu replaces the platform's context menu, so the confirmation field offers no
		// menu entry for pasting.
		email2Text.setMenu(new Menu(email2Text));

		// buttons
		Composite comp = new Composite(emailComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);
		comp.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, false, 2, 1));
		comp.setLayout(new GridLayout(2, false));
		Button previousButton = new Button(comp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, previousButton);
		GridData previousData = new GridData(SWT.FILL, SWT.FILL, true, false);
		previousData.minimumWidth = 80;
		previousButton.setLayoutData(previousData);
		previousButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Previous"));
		previousButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show the actions and hide email sending mailers
				actionGridData.exclude = false;
				dialogContent.layout();
				actionComp.setVisible(true);
				dialogContent.layout();
				// hide emails
				emailGridData.exclude = true;
				dialogContent.layout();
				emailComp.setVisible(false);
				dialogContent.layout();
			}
		});
		Button sendButton = new Button(comp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, sendButton);
		sendButton.setLayoutData(previousData);
		sendButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Send"));
		sendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When the addresses are empty or differ, nothing happens and the dialog stays on
				// the email panel.
				if (checkEmail()) {
					// Reading only the first field is enough here, because checkEmail has just
					// confirmed that both fields hold the same text.
					email = email1Text.getText();
					// code for "send the report to support"
					clickedButton = 16777297;
					close();
				}
			}
		});

		// The initial size uses the Windows pair on every system; the minimum set at the start of
		// this method still applies.
		setSize(DIALOGWIDTH, DIALOGHEIGHT);

	}

	/**
	 * Both NoButtonDialog hooks are left empty, because the button listeners set all result state
	 * before calling close.
	 */
	@Override
	protected void dialogCreated() {
	}

	@Override
	protected void specificClose(ShellEvent e) {
	}

	public int getClickedButton() {
		return clickedButton;
	}

	public String getEmail() {
		return email;
	}

	private boolean checkEmail() {
		// Returns false when either field is missing or disposed, so Send never reads text from a
		// destroyed widget.
		if (email1Text != null && !email1Text.isDisposed() && email2Text != null && !email2Text.isDisposed()) {
			// Valid means a non-empty first address that equals the confirmation exactly, case
			// included. No address format is checked.
			if (email1Text.getText().length() > 0 && email1Text.getText().equals(email2Text.getText()))
				return true;
		}
		return false;
	}

	private void fillOverwiewText(Text overviewText) {
		// A null or empty result leaves overviewText unchanged. What readTextFile returns for a
		// missing file is decided in FileHelper.
		String overviewString = FileHelper.readTextFile(errorFilePath);
		if (overviewString != null && overviewString.length() > 0)
			overviewText.setText(overviewString);
	}

}
