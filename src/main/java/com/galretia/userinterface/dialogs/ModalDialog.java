package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Application modal dialog whose whole content, buttons included, is made by the subclass in
 * {@link #createDialog(Composite)}. {@link #open()} blocks until the dialog is closed.
 */
public abstract class ModalDialog extends Dialog {

	public final static int MARGIN = 8;

	private Shell ourShell;

	private String title;

	private String skinnerId;

	private boolean centered = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            parent shell
	 * @param title
	 *            title of the dialog
	 * @param skinnerId
	 *            style id of the dialog shell
	 */
	public ModalDialog(Shell parent, String title, String skinnerId) {
		super(parent, SWT.NONE);

		this.title = title;
		this.skinnerId = skinnerId;
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 */
	public final void open() {
		ourShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		Skinner.getInstance().skinThis(skinnerId, ourShell);

		UIUtil.setShellIcon(ourShell);

		ourShell.setText(title);

		FillLayout layout = new FillLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		ourShell.setLayout(layout);

		Composite comp = new Composite(ourShell, SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);

		createDialog(comp);

		ourShell.pack();

		if (centered)
			ourShell.setLocation(UIUtil.getCenteredPosition(ourShell));

		ourShell.open();

		Display d = getParent().getDisplay();

		while (!ourShell.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
	}

	/**
	 * Closes the dialog.
	 */
	protected final void close() {
		if (ourShell != null && !ourShell.isDisposed())
			ourShell.close();
	}

	protected final Shell getShell() {
		return ourShell;
	}

	/**
	 * Creates the content of the dialog.
	 * 
	 * @param parent
	 *            composite filling the dialog
	 */
	protected abstract void createDialog(Composite parent);

	/**
	 * Creates the OK button that closes the dialog, at the bottom right of a grid layout, as its
	 * default button.
	 * 
	 * @param parent
	 *            composite with a grid layout
	 * @param span
	 *            number of columns of the grid
	 */
	protected final void createOkButton(Composite parent, int span) {
		Button okButton = new Button(parent, SWT.PUSH);
		Skinner.getInstance().skinThis(null, okButton);
		okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
		GridData okData = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, span, 1);
		okData.widthHint = Math.max(okButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, 80);
		okButton.setLayoutData(okData);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		parent.getShell().setDefaultButton(okButton);
	}

	public final void setCentered(boolean positioned) {
		this.centered = positioned;
	}
}
