/*
 * Base for SWT dialogs, modal by default, with a content area above a bottom-right Close button.
 * open creates the shell from the configured trim, modality, resize and root-window settings and
 * lets the subclass fill the content through createDialog. It then packs the shell unless a size
 * was set, calls dialogCreated, and blocks in an event loop until the shell is disposed. Setters
 * take effect only when called before open, and closing by button or window runs specificClose
 * first.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class CloseDialog extends Dialog {

	private Shell ourShell;

	public final static int MARGIN = 8;

	private String title;
	
	private Button closeButton;

	/**
	 * Returned by open; no code here reassigns it, so open returns SWT.CLOSE.
	 */
	private int buttonClicked = SWT.CLOSE;

	/**
	 * Cleared by setSize so the shell keeps that size instead of being packed to its content.
	 */
	private boolean bPack = true;

	private int modality = SWT.APPLICATION_MODAL;

	private int windowTrim = SWT.DIALOG_TRIM;

	/**
	 * When true the shell is created on the display as a top-level shell instead of as a child of
	 * the parent shell.
	 */
	private boolean rootWindow = false;
	
	private boolean centered = false;
	
	private String skinnerId = "dialog";
	
	private boolean resizable = true;

	public CloseDialog(Shell parent, String title) {
		super(parent, SWT.NONE);

		this.title = title;
	}

	public CloseDialog(Shell parent, String title, String skinnerId) {
		super(parent, SWT.NONE);

		this.title = title;
		this.skinnerId = skinnerId;
	}

	public final void setTitle(String mes) {
		title = mes;
	}

	public final int open() {
		if (!rootWindow)
			ourShell = new Shell(getParent(), windowTrim | modality
					| (resizable ? SWT.RESIZE : SWT.NONE));
		else
			ourShell = new Shell(getParent().getDisplay(), windowTrim
					| modality | (resizable ? SWT.RESIZE : SWT.NONE));
		
		Skinner.getInstance().skinThis(skinnerId, ourShell);
		
		UIUtil.setShellIcon(ourShell);

		ourShell.setText(title);

		createDialogButtons(ourShell);

		ourShell.addShellListener(new ShellAdapter() {

			@Override
			public void shellClosed(ShellEvent e) {
				
				specificClose(e);
				
				super.shellClosed(e);
			}
			
		});
		
		// Centering runs after createDialogButtons has packed or laid out the shell, so the
		// position uses its final size.
		if (centered)
			ourShell.setLocation(UIUtil.getCenteredPosition(ourShell));

		ourShell.open();

		Display d = getParent().getDisplay();

		// This event loop makes open block until the shell is disposed, for example by close.
		while (!ourShell.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		
		return buttonClicked;
	}
	
	/**
	 * ourShell is set only inside open, so this works from createDialog or later, not before open.
	 */
	protected void setSize(int width, int height) {
		
		bPack = false;
		
		ourShell.setSize(width, height);
	}
	
	public final Button getCloseButton() {
		return this.closeButton;
	}

	/**
	 * Closing fires shellClosed, which runs specificClose before the shell is disposed and the
	 * loop in open ends; if the first attempt throws, the close is tried once more.
	 */
	protected final void close() {

		try {

			if (ourShell != null && !ourShell.isDisposed())
				ourShell.close();

		} catch (Exception sans) {

			if (ourShell != null && !ourShell.isDisposed())
				ourShell.close();
		}
	}

	protected abstract void specificClose(ShellEvent e);
	
	private final void createDialogButtons(Shell parent) {

		// ---- page content
		Composite comp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);
		// ---- button section
		Composite okbox = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, okbox);
		FillLayout fl = new FillLayout();
		fl.spacing = 10;
		okbox.setLayout(fl);

		closeButton = new Button(okbox, SWT.PUSH);
		Skinner.getInstance().skinThis(null, closeButton);
		closeButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				close();
			}
		});

		// --- shell layout
		FormLayout layout = new FormLayout();
		layout.marginWidth = MARGIN;
		layout.marginHeight = MARGIN;
		parent.setLayout(layout);

		FormData fd = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		// The content area fills the shell down to MARGIN pixels above the button box, which is
		// pinned to the bottom-right corner.
		fd.bottom = new FormAttachment(okbox, -MARGIN);
		comp.setLayoutData(fd);

		fd = new FormData(SWT.DEFAULT, SWT.DEFAULT);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		okbox.setLayoutData(fd);

		// Enter activates Close.
		parent.setDefaultButton(closeButton);
		
		// Subclass content is built only after the shell layout is in place, and dialogCreated
		// runs after pack or layout so widgets already have their sizes.
		createDialog(comp);

		// keep a size set through setSize, otherwise fit the content
		if (bPack)
			parent.pack();
		else
			parent.layout();
		
		dialogCreated();
	}

	protected final Shell getShell() {
		return ourShell;
	}
	
	protected abstract void createDialog(Composite parent);

	protected abstract void dialogCreated();

	/**
	 * @return the modality
	 */
	public final int getModality() {
		return modality;
	}

	/**
	 * @param modality
	 *            the modality to set
	 */
	public final void setModality(int modality) {
		this.modality = modality;
	}

	public final int getWindowTrim() {
		return windowTrim;
	}

	public final void setWindowTrim(int windowTrim) {
		this.windowTrim = windowTrim;
	}

	/**
	 * @return the rootWindow
	 */
	public final boolean isRootWindow() {
		return rootWindow;
	}

	/**
	 * @param rootWindow
	 *            the rootWindow to set
	 */
	public final void setRootWindow(boolean rootWindow) {
		this.rootWindow = rootWindow;
	}

	public final void setCentered(boolean positioned) {
		this.centered = positioned;
	}

	public final boolean isResizable() {
		return resizable;
	}

	public final void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	
}
