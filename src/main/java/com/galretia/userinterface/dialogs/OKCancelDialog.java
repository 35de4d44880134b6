package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for providing a simple dialog.
 * <p>
 * This dialog can provide both OK and Cancel button and place them at the bottom of the
 * enclosing box.
 * <p>
 * A <i>Fax</i> client can inherit from this class for having a simple dialog
 * with two buttons. The sub class must override the following methods:
 * <ul>
 * <li> <code>createDialog(Composite)</code> for providing its particular
 * content.
 * </ul>
 */

public abstract class OKCancelDialog extends Dialog
{
	/**
	 * Pixel gap between the OK and Cancel buttons.
	 */
	protected static final int ELEMVSPACING = 10;
	// Place holder for the new shell
	private Shell shell;

	// Margin used by the dialog
	public static final int MARGIN = 8;

	// Error flags for label.
	private final static String FLAGERRORPREFIX = "*";
	// Store in "data" the correct fg color of the label
	private final static String FGCOLORBACK = "BACKUPFGCOLOR";

	// Title for the dialog
	private String title;

	/**
	 * No listener is attached to OK here, so a subclass must handle it, typically with
	 * setAction(SWT.OK) and close(). Without setAction, open() returns SWT.CANCEL.
	 */
	private Button okButton;
	/**
	 * Cancel already records SWT.CANCEL and closes the dialog through its own listener.
	 */
	private Button cancelButton;

	/**
	 * Place holder for the button state. For storing which button is clicked
	 * (id). This is the default button clicked
	 */
	private int buttonClicked = SWT.CANCEL;

	// If we can pack the window content
	private boolean bPack = true;
	// Store shell behavior
	private int modality = SWT.APPLICATION_MODAL;
	/**
	 * Combined with modality and, if resizable, SWT.RESIZE to form the style of the shell built in
	 * open().
	 */
	private int windowTrim = SWT.DIALOG_TRIM;
	private boolean rootWindow = false;
	// Centered on parent window
	private boolean centered = false;
	// Skinner part use
	private String skinnerId = "dialog";
	// Resizable window
	private boolean resizable = true;

	/**
	 * Constructor for new <b>OKCancelDialog</b>.
	 * <p>
	 * Access to this object is only granted to sub classes.
	 * 
	 * @param parent - Shell to call the dialog
	 * @param sTitle - Title for the message dialog
	 */

	public OKCancelDialog(Shell parent, String sTitle)
	{
		// Call base for initialization
		super(parent, SWT.NONE);

		// Store title
		title = sTitle;
		// Until open() creates the dialog shell, this field holds the parent, so getShell()
		// returns the parent before open().
		shell = parent;
	}

	/**
	 * Constructor allowing to handle properly modality and if we should be able
	 * to handle other rendering for each dialog when we use the Skinner.
	 * 
	 * @param parent - Shell to call the dialog
	 * @param sTitle - Title for the message dialog
	 * @param skinnerId - The usage of the dialog.
	 */

	public OKCancelDialog(Shell parent, String sTitle, String skinnerId)
	{
		// Call base for initialization
		super(parent, SWT.NONE);

		// Store title
		title = sTitle;
		shell = parent;

		// Store it
		this.skinnerId = skinnerId;
	}

	/**
	 * Method which allows for changing the dialog title.
	 * <p>
	 * WARNING : this method must be used only before opening the <b>OKCancelDialog</b>.
	 * 
	 * @param sTitle - New title for the dialog box.
	 */

	public final void setTitle(String sTitle)
	{
		// Read only when open() sets the shell text.
		title = sTitle;
	}

	/**
	 * Method called for showing the <b>OKCancelDialog</b> dialog box. This method
	 * will call the sub method for displaying the content of the dialog.
	 * <p>
	 * This methods doesn't return until one of the button is clicked.
	 * 
	 * @return Return the button ID pushed. This will be based on the SWT.OK,
	 *         SWT.CANCEL,...
	 */
	public final int open()
	{
		// We will override this method for creating our dialog
		if (rootWindow == false)
		{
			// Child of active window
			shell = new Shell(getParent(), windowTrim | modality | (resizable ?  SWT.RESIZE : 0));
		}
		else
		{
			// Top level window
			shell =
					new Shell(getParent().getDisplay(), windowTrim | modality | (resizable ?  SWT.RESIZE : 0));
		}

		// Arrange subcontrols now
		Skinner.getInstance().skinThis(skinnerId, shell);
		// Set the default application icon
		UIUtil.setShellIcon(shell);
		// Set title
		shell.setText(title);

		// First create buttons bar, this will be done before creating the content
		createDialogButtons(shell);

		// Should the dialog being centered?
		if ( centered )
		{
			// Do it
			shell.setLocation(UIUtil.getCenteredPosition(shell));
		}
		// Now open shell
		shell.open();

		// Obtain display
		Display display = getParent().getDisplay();
		// Wait until we dispose the shell
		while (shell.isDisposed() == false)
		{
			// Get next Widget
			if (display.readAndDispatch() == false)
			{
				// Sleep until new event
				display.sleep();
			}
		}
		// Return user selection
		return buttonClicked;
	}

	/**
	 * Protected method allowing to specify the size of the shell displayed into
	 * the dialog. If this method is called, the size when one compute the size of
	 * the enclosing shell won't be done.
	 * <p>
	 * This method will call the SWT.shell one.
	 *
	 * @param nWidth - Shell width size.
	 * @param nHeight - Shell height size.
	 */

	protected final void setSize(final int nWidth, final int nHeight) {
		// We don't pack anymore
		bPack = false;

		// Set size
		shell.setSize(nWidth, nHeight);
	}	
	
	/**
	 * Method allowing to get the shell OK button.
	 * 
	 * @return Return a widget or null.
	 */
	protected final Button getOkButton()
	{
		// Null until open() has built the buttons.
		return okButton;
	}	
	
	/**
	 * Method which allows for setting the action done for the dialog.
	 * <p>
	 * This method will be used by the subclass for storing the button pushed.
	 * 
	 * @param nButtonClicked - Button (SWT ID) pushed by the user.
	 */
	protected final void setAction(int nButtonClicked)
	{
		// Store value set by user
		buttonClicked = nButtonClicked;
	}	

	/**
	 * Method allowing to close the displayed shell.
	 */
	protected final void close()
	{
		// Be sure to have the shell valid
		if (shell.isDisposed() == false)
		{
			// Close it
			shell.dispose();
		}
	}

	/**
	 * Method which will create the OK / Cancel buttons for the dialog box.
	 * <p>
	 * This method is only called once.
	 * <p>
	 * See the class content for source code.
	 */
	private void createDialogButtons(Shell shell)
	{
		// Create first upper part for content
		Composite compContent = new Composite(shell, SWT.NONE);
		// Skin it now
		Skinner.getInstance().skinThis(null, compContent);

		// Now create bottom part
		Composite compButton = new Composite(shell, SWT.NONE);
		// Skin it now
		Skinner.getInstance().skinThis(null, compButton);
		// Create layout
		FillLayout layout = new FillLayout();
		// Set a spacing
		layout.spacing = ELEMVSPACING;
		// Set the layout
		compButton.setLayout(layout);
		// Create first button
		okButton = new Button(compButton, SWT.PUSH);
		// Skin it now
		Skinner.getInstance().skinThis(null, okButton);
		// The label text comes from the locale message key, not from a fixed string.
		okButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.OK"));
		// Create second button
		cancelButton = new Button(compButton, SWT.PUSH);
		// Skin it now
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		
		// Closing with the title bar also yields SWT.CANCEL, because that is the initial value of
		// buttonClicked.
		cancelButton.addSelectionListener(new SelectionListener(){

			// Default selection is ignored for this button.
			public void widgetDefaultSelected(SelectionEvent e)
			{}

			public void widgetSelected(SelectionEvent e)
			{
				// The result is stored before close() disposes the shell, because disposal ends
				// the wait loop in open(), which then returns buttonClicked.
				setAction(SWT.CANCEL);
				close();
			}
			
		});
		
		// Create a first layout for the enclosing shell (vertical and horizontal
		// empty spacing)
		FormLayout layoutForm = new FormLayout();
		// One margin surrounds both the content and the button bar.
		layoutForm.marginWidth = MARGIN;
		layoutForm.marginHeight = MARGIN;
		// Set it now
		shell.setLayout(layoutForm);

		// Create layout data for content
		FormData topData = new FormData();
		// It is connected to the top and left and right of shell
		topData.top = new FormAttachment(0, 0);
		topData.left = new FormAttachment(0, 0);
		// The content spans the full inner width of the shell, and its bottom stops MARGIN pixels
		// above the button bar.
		topData.right = new FormAttachment(100, 0);
		// And to the top of the button composite
		topData.bottom = new FormAttachment(compButton, -MARGIN);
		// Set it now
		compContent.setLayoutData(topData);

		// Create layout data for bottom composite
		FormData bottomData = new FormData();
		// It is attached to the bottom
		bottomData.right = new FormAttachment(100, 0);
		// With no left attachment, the bar keeps its preferred width in the bottom-right corner,
		// and FillLayout gives OK and Cancel equal widths.
		bottomData.bottom = new FormAttachment(100, 0);
		// Set it now
		compButton.setLayoutData(bottomData);

		// Set default button
		shell.setDefaultButton(okButton);

		// Create subpart dialog now
		createDialog(compContent);

		// Pack shell now
		if (bPack == true)
		{
			// Packing runs after createDialog so the subclass content is measured; after setSize()
			// only layout() runs, which keeps that size.
			shell.pack();
		}
		else
		{
			// Call layout
			shell.layout();
		}
	}

	/**
	 * Method allowing to obtain the shell where the buttons are stored.
	 *
	 * @return Return a valid shell.
	 */
	protected final Shell getShell()
	{
		// Returns the parent before open() and the dialog shell after it.
		return shell;
	}

	/**
	 * Method which should only be called once, when the dialog window is created.
	 * When this method is called, each subComposite is created, just as it must
	 * be.
	 * 
	 * @param compRoot - Root Composite for dialog.
	 */
	protected abstract void createDialog(Composite compRoot);

	/**
	 * Method allowing to obtain the shell Cancel button.
	 * 
	 * @return Return a widget or null.
	 */
	public final Button getCancelButton()
	{
		// Null until open() has built the buttons.
		return cancelButton;
	}	
	
	/**
	 * Method which allows to get the Modality flag for the new shell created when
	 * the dialog is called.
	 * <p>
	 * This method doesn't affect the already created <b>OKCancelDialog</b> dialog...
	 * 
	 * @return Return the Modality value used for the dialog.
	 */
	public final int getModality()
	{
		return modality;
	}

	/**
	 * Method which must be called before opening the <b>OKCancelDialog</b>,
	 * otherwise there is no effect on current state.
	 * 
	 * @param modality - New Modality to set for the next <b>OKCancelDialog</b>
	 *          dialog.
	 */
	public final void setModality(int modality)
	{
		// Takes effect only on the next open().
		this.modality = modality;
	}

	/**
	 * Method which allows to get the size and able button present into the title
	 * bar of the dialog.
	 * <p>
	 * This method doesn't affect the already created <b>OKCancelDialog</b> dialog...
	 * 
	 * @return Return the WindowTrim value used for the dialog.
	 */
	public final int getWindowTrim()
	{
		return windowTrim;
	}

	/**
	 * Method which must be called before opening the <b>OKCancelDialog</b>,
	 * otherwise there is no effect on current state.
	 * 
	 * @param windowTrim - New WindowTrim to set for the next <b>OKCancelDialog</b>
	 *          dialog.
	 */
	public final void setWindowTrim(int windowTrim)
	{
		this.windowTrim = windowTrim;
	}

	/**
	 * Allows for knowing if this dialog is a root window. This will be tested
	 * when the open() method is called for creating the new SWT shell.
	 * 
	 * @return True if this is a root window, false otherwise.
	 */
	public final boolean isRootWindow()
	{
		return rootWindow;
	}

	/**
	 * Method which allows for setting the root window or not for the new dialog
	 * created.
	 * <p>
	 * This method doesn't affect the already created <b>OKCancelDialog</b> dialog...
	 * 
	 * @param rootWindow - True if this dialog is a root window, false otherwise.
	 */
	public final void setRootWindow(boolean rootWindow)
	{
		// When true, open() creates a shell with no parent on the parent's display.
		this.rootWindow = rootWindow;
	}

	/**
	 * Method which allows for changing the dialog placement. By default, it is
	 * displayed at top left corner.
	 * <p>
	 * This method must be used before opening the dialog (using open() method).
	 * 
	 * @param center True if the dialog will be centered.
	 */
		
	public final void setCentered(boolean center)
	{
		// open() centres the shell after its content is packed, so the centring uses the final
		// size.
		centered = center;
	}	
	
	/**
	 * Method allowing to flag a label to reflect an error state. Be sure to
	 * provide a valid SWT label and the desired error state
	 * 
	 * @param label - SWT label to flag (or not).
	 * @param stateToApply - True to apply the error flag, false to remove it.
	 */

	public final void flagErrorLabel(Label label, boolean stateToApply) {
		// Protect it
		if (label == null || label.isDisposed() == true) {
			// A null or disposed label is left untouched. Beyond this point the "*" prefix itself
			// marks the flagged state, so text that already starts with it is never prefixed
			// twice.
			return;
		}

		// Should we add the error flag ?
		if (stateToApply) {
			// Be sure not to add it two times
			if (label.getText().startsWith(FLAGERRORPREFIX) == false) {
				// Set it
				label.setText(FLAGERRORPREFIX + label.getText());
				// Get the current fg color (before modify it)
				label.setData(FGCOLORBACK, label.getForeground());
				// Set the new color
				label.setForeground(Display.getCurrent().getSystemColor(
						SWT.COLOR_RED));
				// Pack after changing text
				label.pack();
			}
		} else {
			// Remove the error flag if necessary
			if (label.getText().startsWith(FLAGERRORPREFIX)) {
				// Remove it
				label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
				// Set back old fg color
				label.setForeground(((Color)label.getData(FGCOLORBACK)));
				// Pack after changing text
				label.pack();
			}
		}
	}

	/**
	 * Method allowing to know the resizability state of the displayed shell.
	 *
	 * @return Return the resizable state.
	 */

	public final boolean isResizable()
	{
		return resizable;
	}

	/**
	 * Method allowing to change the resizable state of the displayed shell.
	 *
	 * @param isResizable this parameter can be set to true if the user needs for
	 * a resizable shell or false otherwise.
	 */

	public final void setResizable(boolean isResizable)
	{
		// Read only in open(), where true adds SWT.RESIZE to the shell style.
		this.resizable = isResizable;
	}
}
