/*
 * Builds the dialog shell during construction, with an empty content composite above a row of
 * OK/Cancel, OK or Close buttons picked by the button configuration, so callers can fill
 * getDialogContent before open. open lays out, packs unless setSize was called, centers if asked,
 * then runs the event loop until the shell is disposed and returns the recorded choice. OK records
 * SWT.OK; Cancel, Close, Escape and closing the window leave or set SWT.CANCEL. Each button and
 * key path ends in close, which disposes the shell and so ends the loop in open.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Class to display a custom dialog window.
 * 
 */
public final class CustomDialog extends Dialog {

	private Shell shell;

	private Composite content;
	
	public static final int MARGIN = 8;
		
	private static final int WIDTHHINT = 80;

	private String title;

	private Button button1;

	private Button button2;

	private int buttonClicked = SWT.CANCEL;
		
	private boolean bPack = true;

	private int windowTrim = SWT.DIALOG_TRIM;

	private boolean centered = false;
	
	/**
	 * Compared by equality, not by bit test, in createDialogButtons: only OK|CANCEL, OK or CLOSE
	 * create buttons, and any other value leaves the button row empty.
	 */
	private int buttonConf = SWT.OK| SWT.CANCEL;
	
	private int buttonPos = SWT.CENTER;	

	/**
	 * Create Custom dialog
	 * 
	 * @param pShell
	 * @param pTitle dialog title
	 * @param btnConf button configuration
	 * @param btnPos button position
	 */
	public CustomDialog(Shell pShell, String pTitle, int btnConf, int btnPos, boolean resizable, boolean modal, boolean parentModel) {
		super(pShell, SWT.NONE);
		this.title = pTitle;
		this.buttonConf = btnConf;
		this.buttonPos = btnPos;
		
		// Example: modal and resizable give DIALOG_TRIM | APPLICATION_MODAL | RESIZE.
		int windowTrmAndStyle = windowTrim;
		
		if(modal)
			windowTrmAndStyle =windowTrmAndStyle | SWT.APPLICATION_MODAL;
		
		if(resizable) 
			windowTrmAndStyle = windowTrmAndStyle | SWT.RESIZE;
		
				
		// parentModel true makes the shell a child of the parent shell; false makes it a top-level
		// shell on the same display.
		if(parentModel)
			this.shell = new Shell(getParent(), windowTrmAndStyle);
		else
			this.shell = new Shell(getParent().getDisplay(), windowTrmAndStyle);

		Skinner.getInstance().skinThis("dialog", shell);
		
		UIUtil.setShellIcon(shell);

		this.shell.setText(title);

		shell.setLayout(new GridLayout());

		// Content and buttons are created here, so getDialogContent is usable right after
		// construction.
		createDialogButtons(shell);
		
		// add key listener
		shell.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent event) {
				// Escape key
				if(event.character == 0x1b) {
					// Escape records CANCEL just as the Cancel button does.
					buttonClicked = SWT.CANCEL;
					close();
				}
			}
		});
	}

	/**
	 * Open dialog
	 * @return user actions
	 */
	public int open() {
		// Laying out before packing makes sure the controls the caller added to content are
		// measured.
		shell.layout();
		
		if(bPack)
        	shell.pack();
		
		if(centered)
			shell.setLocation(UIUtil.getCenteredPosition(shell));
		
		shell.forceFocus();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return buttonClicked;
	}

	/**
	 * Change shell dimensions
	 * 
	 * @param width width
	 * @param height height
	 */
	public void setSize(int width, int height) {
		// Turns off packing in open, so the size set here is kept.
		bPack = false;
		this.shell.setSize(width, height);
	}

	protected void close() {
		if(!this.shell.isDisposed())
			shell.dispose();
	}

	// Creates Dialog buttons.
	private void createDialogButtons(final Shell shell) {

		// Content
		content = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, content);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Dialog buttons composite
		Composite buttonComp = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonComp);
		// Two columns: with OK and Cancel each button takes one column, and a single button spans
		// both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = MARGIN;
		layout.horizontalSpacing = 10;
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));			
		buttonComp.setLayout(layout);

		// action when cancel button is clicked
		SelectionAdapter cancelAction = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				buttonClicked = SWT.CANCEL;
				close();
			}
		};  

		// action when ok button is clicked
		SelectionAdapter okAction = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				buttonClicked = SWT.OK;
				close();
			}
		};

		// The Close button reuses the cancel action, so Close makes open return SWT.CANCEL.
		SelectionAdapter closeAction = cancelAction;
		
		// OK is right-aligned in a column that grabs space. With CENTER, Cancel is left-aligned in
		// a grabbing column too, so the pair meets in the middle. Otherwise Cancel does not grab,
		// so the first column takes the extra width and both buttons end up at the right edge.
		if(buttonConf == (SWT.OK| SWT.CANCEL)) { // case 1 ok and cancel
			// button 1
			button1 = new Button(buttonComp, SWT.PUSH);
				Skinner.getInstance().skinThis(null, button1);			
			button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK")); //$NON-NLS-1$
			GridData btnData = new GridData(SWT.RIGHT, SWT.CENTER, true, false); 
			btnData.widthHint = WIDTHHINT;
			button1.setLayoutData(btnData);		

			button1.addSelectionListener(okAction);

			//button2
			button2 = new Button(buttonComp, SWT.PUSH);
				Skinner.getInstance().skinThis(null, button2);
			button2.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel")); //$NON-NLS-1$

			GridData btnData2 = null;
			
			if(buttonPos == SWT.CENTER)
				btnData2 = new GridData(SWT.LEFT, SWT.CENTER, true, false);
			else
				btnData2 = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			
			// Both buttons get WIDTHHINT, 80 pixels, so they are the same width.
			btnData2.widthHint = btnData.widthHint;
			button2.setLayoutData(btnData2);
			button2.addSelectionListener(cancelAction);

			// In this configuration Enter selects Cancel, not OK.
			shell.setDefaultButton(button2);
		}
		else if(buttonConf == SWT.OK || buttonConf == SWT.CLOSE) { // case 2 close or ok
			button1 = new Button(buttonComp, SWT.PUSH);
				Skinner.getInstance().skinThis(null, button1);
			GridData btnData;
			if(buttonPos == SWT.CENTER)
				btnData = new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1);
			else
				btnData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1); 

			btnData.widthHint = WIDTHHINT;

			button1.setLayoutData(btnData);

			if(buttonConf == SWT.OK) {
				button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK")); //$NON-NLS-1$
				button1.addSelectionListener(okAction);
			}
			else {
				button1.setText(LocaleMessageManager.getInstance().getMessage("$ui.close")); //$NON-NLS-1$
				button1.addSelectionListener(closeAction);
			}

			// button2 stays null when only one button is shown.
			button2 = null;
			shell.setDefaultButton(button1);
		}		
	}

	protected Shell getShell() {
		return shell;
	}	
	
	/**
	 * No layout is set on this composite here, so callers must give it one before adding controls.
	 */
	public Composite getDialogContent()  {
		return content;
	}
	
	public int getWindowTrim() {
		return windowTrim;
	}

	public void setWindowTrim(int windowTrim) {
		this.windowTrim = windowTrim;
	}
	
	public void setCentered(boolean centered) {
		this.centered = centered;
	}

}
