package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Specialization of the Dialog class presenting a text label with OK, Cancel and Details buttons. When the OK or
 * Cancel button is clicked, the action is stored and the dialog is closed. This dialog is by essence a blocking
 * window, but it may be created as a root window, meaning that it is attached only to the display.
 */
public class OkCancelDetailsDialog extends Dialog {

	/** distance between elements in dialog. */
	protected final static int ELEMVSPACING = 10;

	/** opened dialog. */
	private Shell shell;

	/** margin of the shell. */
	public static final int MARGIN = 8;

	/** error label prefix. */
	private static final String FLAGERRORPREFIX = "*";

	/** name of the property in which we store the forground color of an error label. */
	private static final String FGCOLORBACK = "BACKUPFGCOLOR";

	/** title of the window. */
	private String title;

	/** OK button. */
	private Button okButton;

	/** cancel button. */
	private Button cancelButton;

	/** details button. */
	private Button detailsButton;

	/** SWT.CANCEL if the dialog was canceled, or the value of the button used to close the window if not. */
	private int buttonClicked = SWT.CANCEL;

	/** if true, the pack operation should be executed, else just a layout. */
	private boolean bPack = true;

	/** the modality mode of the window. */
	private int modality = SWT.APPLICATION_MODAL;

	/** style bits of the trim of the shell. */
	private int windowTrim = SWT.DIALOG_TRIM;

	/** set to true to set this window as a root window. */
	private boolean rootWindow = false;

	/** if true, the window will be centered on the screen. */
	private boolean centered = false;

	/** action that will be executed when details button is pressed. */
	private SelectionAdapter detailsAdapter = null;

	/** text to set on the dialog. */
	private String text = "";

	/** label on which the text should be set. */
	private Label textLabel;

	/** id of the dialog. */
	private String skinnerId = "dialog";

	/**
	 * Constructor.
	 * @param shellParam
	 *            the shell parent that has created the dialog
	 * @param titleParam
	 *            the title of the window.
	 */
	public OkCancelDetailsDialog(final Shell shellParam, final String titleParam) {
		// Style 0 is passed on; the real shell style is built in open() from windowTrim, modality
		// and SWT.RESIZE.
		super(shellParam, 0);
		this.title = titleParam;
		// Until open() runs, shell holds the parent shell, so getShell() and setSize() act on the
		// parent before then.
		this.shell = shellParam;
	}

	/**
	 * Constructor.
	 * @param shellParam
	 *            the shell parent that has created the dialog
	 * @param titleParam
	 *            the title of the window.
	 * @param skinnerIdParam
	 *            the id used to customize the dialog
	 */
	public OkCancelDetailsDialog(final Shell shellParam, final String titleParam, final String skinnerIdParam) {
		super(shellParam, 0);
		this.title = titleParam;
		this.shell = shellParam;
		this.skinnerId = skinnerIdParam;
	}

	/**
	 * Set the title of the dialog.
	 * @param titleParam
	 *            the title of the dialog. Cannot be null.
	 */
	public final void setTitle(final String titleParam) {
		// Read only in open(), so a change after the dialog is opened is not shown.
		this.title = titleParam;
	}

	/**
	 * open the dialog. this method create the dialog, then block execution until it is disposed.
	 * @return SWT.CANCEL if the dialog was canceled, or the value of the button used to close the window if not.
	 */
	public final int open() {

		// the shell is resizable
		if (!rootWindow) {
			// Title, trim, modality, root flag, centering, text and details listener are all read
			// while open() builds the window, so they must be set before calling it.
			shell = new Shell(getParent(), windowTrim | this.modality | SWT.RESIZE);
		}
		else {
			// A root window is attached to the display only, not to the parent shell; the parent
			// is still needed to reach the display.
			shell = new Shell(getParent().getDisplay(), windowTrim | this.modality | SWT.RESIZE);
		}

		// skin the shell
		Skinner.getInstance().skinThis(skinnerId, shell);

		// set shell's icon
		UIUtil.setShellIcon(shell);

		// set the title of the shell
		shell.setText(this.title);

		// create the buttons
		createDialogButtons(shell);

		// center the windows if needed
		if (centered) {
			// Centering comes after createDialogButtons because that is where the shell gets its
			// packed size.
			shell.setLocation(UIUtil.getCenteredPosition(shell));
		}

		// open the dialog
		shell.open();

		// wait loop
		final Display display = getParent().getDisplay();
		// Blocks until the shell is disposed, either by close() from a button or by the window
		// trim; closing from the trim leaves buttonClicked at its SWT.CANCEL default.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// return the status
		return buttonClicked;
	}

	/**
	 * set the size of the window. disables the pack behavior.
	 * @param width the width of the window.
	 * @param height the height of the window.
	 */
	protected final void setSize(final int width, final int height) {
		// Turns off pack so the explicit size is kept; createDialogButtons then only lays out.
		bPack = false;
		shell.setSize(width, height);
	}

	/**
	 * @return the okButton.
	 */
	protected final Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the detailsButton.
	 *
	 * @return the detailsButton.
	 */
	public final Button getDetailsButton() {
		return detailsButton;
	}

	/**
	 * store the code of the button that was used to trigger the closing of the window.
	 * @param actionCodeParam the code of the button that was used to trigger the closing of the window.
	 */
	protected final void setAction(final int actionCodeParam) {
		this.buttonClicked = actionCodeParam;
	}

	/**
	 * close properly the window.
	 */
	protected final void close() {
		// we have to close the window or else we can't move on
		if (!shell.isDisposed()) {
			// The guard makes a second close() call, or a close after the trim already disposed
			// the shell, do nothing.
			shell.dispose();
		}
	}

	/**
	 * creates the OK, Cancel and Details buttons and put them at the bottom of the dialog.
	 * @param dialogcontent
	 *            the shell containing the two panels.
	 */
	private void createDialogButtons(final Shell dialogcontent) {

		// first create the panel for the dialog contents to be displayed
		final Composite dialogContents = new Composite(dialogcontent, SWT.NONE);
		// The content panel and the button panel are both children of the shell, placed by the
		// FormLayout below.
		Skinner.getInstance().skinThis(null, dialogContents);

		// create the composite that will contain the OK and cancel buttons
		final Composite buttonComp = new Composite(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonComp);

		// set the layout of the buttons' panel
		final FillLayout buttonCompLayout = new FillLayout();
		// Same spacing value is used between the buttons and between rows of the content grid.
		buttonCompLayout.spacing = ELEMVSPACING;
		buttonComp.setLayout(buttonCompLayout);

		// create the ok button as follows
		this.okButton = new Button(buttonComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, this.okButton);
		this.okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));

		// create the cancel button as follows :
		this.cancelButton = new Button(buttonComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, this.cancelButton);
		this.cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));

		this.detailsButton = new Button(buttonComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, this.detailsButton);
		this.detailsButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Details"));
		// set the details button's action
		if (this.detailsAdapter != null) {
			// The listener is attached only here, so setDetailsSelectionListener has no effect
			// once the dialog is open.
			this.detailsButton.addSelectionListener(this.detailsAdapter);
		}

		this.cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent arg0) {
				setAction(SWT.CANCEL);
				close();
			}

			// Default selection (e.g. Enter on the focused button) is ignored; only a click
			// cancels.
			public void widgetDefaultSelected(final SelectionEvent arg0) {
				return;
			}
		});
		// set the ok button's action
		this.okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				setAction(SWT.OK);
				close();
			}
		});

		// set the layout of this window
		final FormLayout myLayout = new FormLayout();
		myLayout.marginWidth = MARGIN;
		myLayout.marginHeight = MARGIN;
		dialogcontent.setLayout(myLayout);

		// the panel for dialog contents
		FormData contentData = new FormData();
		// The content panel spans the full width and stretches down to the buttons.
		contentData.top = new FormAttachment(0, 0);
		contentData.left = new FormAttachment(0, 0);
		contentData.right = new FormAttachment(100, 0);
		// The content ends MARGIN pixels (8) above the top edge of the button panel.
		contentData.bottom = new FormAttachment(buttonComp, -MARGIN);
		dialogContents.setLayoutData(contentData);

		// the panel for the buttons
		FormData formData = new FormData();
		// Buttons are pinned to the bottom-right corner at their preferred size.
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		buttonComp.setLayoutData(formData);

		// Pressing Enter in the dialog selects the OK button.
		dialogcontent.setDefaultButton(this.okButton);
		// Content is built after the button panel exists, since its form attachment refers to
		// buttonComp.
		createDialog(dialogContents);

		// Pack resizes the shell to its preferred size; after setSize only a layout is done so the
		// explicit size survives.
		if (bPack) {
			dialogcontent.pack();
		}
		else {
			dialogcontent.layout();
		}
	}

	/**
	 * @return the shell
	 */
	protected final Shell getShell() {
		return shell;
	}

	/**
	 * creates the dialog pane with its text label.
	 * @param dialogcontent
	 *            the panel where the dialog should draw.
	 */
	private void createDialog(final Composite dialogcontent) {
		// customize the dialog
		Skinner.getInstance().skinThis("dialog.", dialogcontent.getShell());
		Skinner.getInstance().skinThis(null, dialogcontent);

		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = ELEMVSPACING;
		dialogcontent.setLayout(layout);

		// create a label to display the dialog
		textLabel = new Label(dialogcontent, SWT.NONE);
		Skinner.getInstance().skinThis(null, textLabel);
		textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		// text is copied once here; setText after open() does not update the label.
		textLabel.setText(text);
	}

	/**
	 * Returns the cancelButton.
	 *
	 * @return the cancelButton.
	 */
	public final Button getCancelButton() {
		return cancelButton;
	}

	/**
	 * Returns the modality.
	 * @return the modality.
	 */
	public final int getModality() {
		return modality;
	}

	/**
	 * Sets the modality.
	 * @param modalityParam the modality to set.
	 */
	public final void setModality(final int modalityParam) {
		this.modality = modalityParam;
	}

	/**
	 * @return the windowTrim
	 */
	public final int getWindowTrim() {
		return windowTrim;
	}

	/**
	 * @param windowTrimParam
	 *            the windowTrim to set
	 */
	public final void setWindowTrim(final int windowTrimParam) {
		this.windowTrim = windowTrimParam;
	}

	/**
	 * @return the rootWindow
	 */
	public final boolean isTopWindow() {
		return rootWindow;
	}

	/**
	 * @param rootWindowParam the rootWindow to set
	 */
	public final void setRootWindow(final boolean rootWindowParam) {
		this.rootWindow = rootWindowParam;
	}

	/**
	 * Sets the centered.
	 *
	 * @param centeredParam the centered to set.
	 */
	public final void setCentered(final boolean centeredParam) {
		this.centered = centeredParam;
	}

	/**
	 * set an error label in "erroneous state", by putting a * before the label.
	 * @param errorLabel
	 *            the label to mark as erroneous.
	 * @param bFlag
	 *            if true, the flag is set, else, it is cleared.
	 */
	public final void flagErrorLabel(final Label errorLabel, final boolean bFlag) {
		// Calling this twice with the same flag changes nothing: the prefix test keeps the star
		// and the saved colour from being applied twice. Display.getCurrent() is null off the UI
		// thread, so this must run on it.
		if (errorLabel != null && !errorLabel.isDisposed()) {
			if (bFlag) {
				if (!errorLabel.getText().startsWith(FLAGERRORPREFIX)) {
					errorLabel.setText(FLAGERRORPREFIX + errorLabel.getText());
					// The original foreground is stored on the label so clearing the flag can
					// restore it.
					errorLabel.setData(FGCOLORBACK, errorLabel.getForeground());
					errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					// Pack resizes the label to fit the text with or without the star.
					errorLabel.pack();
				}
			}
			else {
				if (errorLabel.getText().startsWith(FLAGERRORPREFIX)) {
					errorLabel.setText(errorLabel.getText().substring(FLAGERRORPREFIX.length()));
					errorLabel.setForeground((Color) errorLabel.getData(FGCOLORBACK));
					errorLabel.pack();
				}
			}
		}
	}

	/**
	 * Sets the text.
	 *
	 * @param textParam the text to set.
	 */
	public final void setText(final String textParam) {
		this.text = textParam;
	}

	/**
	 * Sets the detailsAdapter.
	 *
	 * @param detailsAdapterParam the detailsAdapter to set.
	 */
	public final void setDetailsSelectionListener(final SelectionAdapter detailsAdapterParam) {
		this.detailsAdapter = detailsAdapterParam;
	}

}
