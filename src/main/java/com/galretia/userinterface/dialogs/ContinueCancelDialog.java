/*
 * Shows a dialog with a text label above Continue and Cancel buttons and blocks until it closes,
 * returning SWT.OK for Continue and SWT.CANCEL otherwise. Title, text, size, modality, trim,
 * root-window and centering take effect when set before open. open builds a new shell from those
 * fields, skins it, lays out the body and button row, then runs the event loop until the shell is
 * disposed. The button listeners record the choice through setAction and dispose the shell through
 * close, which ends that loop. flagErrorLabel is a separate helper that marks a label with a
 * prefix and red text and later restores it.
 */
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

public class ContinueCancelDialog extends Dialog {

	protected static final int ELEMVSPACING = 10;

	private Shell shell;

	public static final int MARGIN = 8;
	
	private static final String FLAGERRORPREFIX = "*"; //$NON-NLS-1$
	
	private static final String FGCOLORBACK = "BACKUPFGCOLOR";	 //$NON-NLS-1$

	private String title;

	private Button continueButton;
	
	private Button cancelButton;

	/**
	 * Starts as SWT.CANCEL, so closing the window through its trim without pressing a button makes
	 * open return SWT.CANCEL.
	 */
	private int buttonClicked = SWT.CANCEL;
		
	/**
	 * Stays true until setSize is called; it decides whether the shell is packed to its preferred
	 * size or given sizeWidth by sizeHeight.
	 */
	private boolean bPack = true;
	
	private int sizeWidth;
	
	private int sizeHeight;
	
	private int modality = SWT.APPLICATION_MODAL;
	
	private int windowTrim = SWT.DIALOG_TRIM;

	/**
	 * When true, open creates the shell directly on the display instead of as a child of the
	 * parent shell.
	 */
	private boolean rootWindow = false;

	private boolean centered = false;
	
	private String text = ""; //$NON-NLS-1$
	
	private Label textLabel;
	
	private String skinnerId = "dialog"; //$NON-NLS-1$

	public ContinueCancelDialog(Shell pShell, String pTitle) {
		super(pShell, SWT.NONE);
		this.title = pTitle;
		// Until open runs, shell holds the parent shell; open replaces it with the dialog's own
		// shell.
		this.shell = pShell;
	}
	
	public ContinueCancelDialog(Shell pShell, String pTitle, String iSkinnerId) {
		super(pShell, SWT.NONE);
		this.title = pTitle;
		this.shell = pShell;
		this.skinnerId = iSkinnerId;
	}	

	/**
	 * Change title of dialog
	 * 
	 * @param pTitle
	 */
	public final void setTitle(String pTitle) {
		this.title = pTitle;		
	}	
	

	public final int open() {
		// The style combines modality, trim and RESIZE, for example APPLICATION_MODAL |
		// DIALOG_TRIM | RESIZE with the defaults.
		if(!rootWindow)
			this.shell = new Shell(getParent(), modality | windowTrim| SWT.RESIZE);
		else
			this.shell = new Shell(getParent().getDisplay(), modality | windowTrim| SWT.RESIZE);
		
		Skinner.getInstance().skinThis(skinnerId, shell);
		UIUtil.setShellIcon(shell);
		this.shell.setText(title);

		// Must run before shell.open so the body and buttons exist and the shell is already packed
		// or sized when it appears.
		createDialogButtons(shell);

		// Centering comes after sizing so the computed position uses the final shell size.
		if(centered)
			shell.setLocation(UIUtil.getCenteredPosition(shell));
		
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller; the loop ends only when close or the window trim disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return buttonClicked;

	}

	protected final void setSize(int width, int height) {
		bPack = false;
		this.sizeWidth = width;
		this.sizeHeight = height;
		// Before open, shell is still the parent, so only the stored size is kept and later
		// applied by createDialogButtons; after open the dialog's own shell is resized at once.
		if(this.shell != getParent())
			this.shell.setSize(width, height);
	}

	protected final Button getOkButton() {
		return continueButton;
	}

	protected final void setAction(int constant) {
		this.buttonClicked = constant;
	}
	
	protected final void close() {
		// The guard makes a second close, after the shell is already gone, do nothing.
		if(!this.shell.isDisposed())
			shell.dispose();
	}
	
	// Creates Dialog buttons.
	private void createDialogButtons(final Shell shell) {

		// Dialog body
		Composite bodyComposite = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, bodyComposite);
		

		// Dialog buttons composite
		Composite buttonComp = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonComp);
			
		// Button layout
		final FillLayout fillLayout = new FillLayout();
		fillLayout.spacing = ELEMVSPACING;
		buttonComp.setLayout(fillLayout);

		//continue
		continueButton = new Button(buttonComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, continueButton);
		continueButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Continue")); //$NON-NLS-1$
		
		//CANCEL
		cancelButton = new Button(buttonComp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel")); //$NON-NLS-1$

		cancelButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// Nothing by default
			}

			public void widgetSelected(SelectionEvent arg0) {
				setAction(SWT.CANCEL);
				close();
			}
		});


        continueButton.addSelectionListener(new SelectionAdapter() {

        	public void widgetSelected(SelectionEvent e) {
        		setAction(SWT.OK);
				close();
			}
		});
        
		// Form layout
		final FormLayout dialogLayout = new FormLayout();
		dialogLayout.marginWidth = MARGIN;
		dialogLayout.marginHeight = MARGIN;
		shell.setLayout(dialogLayout);

		// Dialog body settings
		final FormData bodyData = new FormData();
		bodyData.top = new FormAttachment(0, 0);
		bodyData.left = new FormAttachment(0, 0);
		bodyData.right = new FormAttachment(100, 0);
		// The body's bottom edge sits MARGIN pixels above the button row, so the body takes all
		// the space the buttons leave.
		bodyData.bottom = new FormAttachment(buttonComp, -MARGIN);
		bodyComposite.setLayoutData(bodyData);

		// Buttons composite data
		final FormData buttonData = new FormData();
		// The button row is pinned to the bottom-right corner; with no left attachment it keeps
		// its preferred width.
		buttonData.right = new FormAttachment(100, 0);
		buttonData.bottom = new FormAttachment(100, 0);
		buttonComp.setLayoutData(buttonData);
		
		// Pressing Enter selects Continue.
		shell.setDefaultButton(continueButton);
		createDialog(bodyComposite);
		
		
        // Packing happens after createDialog so the label text counts toward the preferred size.
        if(bPack)
        	shell.pack();
        else {
        	shell.setSize(sizeWidth, sizeHeight);
        	shell.layout();
        }
	}

    protected final Shell getShell() {
    	return shell;
    }

	private void createDialog(Composite parentComposite) {
		// Skins the shell a second time under the "dialog." id, after open has already applied
		// skinnerId.
		Skinner.getInstance().skinThis("dialog." , parentComposite.getShell()); //$NON-NLS-1$
		Skinner.getInstance().skinThis(null, parentComposite);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = ELEMVSPACING;
		parentComposite.setLayout(layout);
		
		textLabel = new Label(parentComposite, SWT.NONE);
		Skinner.getInstance().skinThis(null, textLabel);
		textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		// Uses text as it was when open ran; calling setText later does not change this label.
		textLabel.setText(text);
	}

	public final Button getCancelButton() {
		return cancelButton;
	}
	
	public final int getModality() {
		return modality;
	}

	public final void setModality(int modality) {
		this.modality = modality;
	}
	
	public final int getWindowTrim() {
		return windowTrim;
	}

	public final void setWindowTrim(int windowTrim) {
		this.windowTrim = windowTrim;
	}

	public final boolean isTopWindow() {
		return rootWindow;
	}	
	
	public final void setRootWindow(boolean topWindow) {
		this.rootWindow = topWindow;
	}	

	
	public final void setCentered(boolean centered) {
		this.centered = centered;
	}

	/**
	 * With errorState true, prepends "*", saves the current foreground under FGCOLORBACK and turns
	 * the text red; with false, strips the prefix and restores the saved color. Each branch checks
	 * for the prefix first, so repeating a call with the same state changes nothing. Example:
	 * "Name" becomes a red "*Name", and clearing turns it back into "Name" in its old color.
	 */
	public final void flagErrorLabel(Label errorLabel, boolean errorState) {
		
		if(errorLabel != null && !errorLabel.isDisposed()) {
			if(errorState) {
				if(!errorLabel.getText().startsWith(FLAGERRORPREFIX)) {
					errorLabel.setText(FLAGERRORPREFIX+errorLabel.getText());
					errorLabel.setData(FGCOLORBACK,errorLabel.getForeground());
					errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					// Repacks so the label grows to fit the added character.
					errorLabel.pack();
				}					
			}
			else {
				if(errorLabel.getText().startsWith(FLAGERRORPREFIX)) {
					errorLabel.setText(errorLabel.getText().substring(FLAGERRORPREFIX.length()));
					errorLabel.setForeground((Color)errorLabel.getData(FGCOLORBACK));
					errorLabel.pack();
				}					
			}			
		}
	}

	public final void setText(String text) {
		this.text  = text;
	}

}
