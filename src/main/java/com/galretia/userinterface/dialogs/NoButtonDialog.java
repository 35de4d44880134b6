package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for providing a simple dialog used for other interactions (like a
 * wizard). This dialog contain a main page separate from the wizard page.
 * <p>
 * This dialog cannot be closed in a normal way, this must be done in a
 * specialized way.
 * <p>
 * A fax client can inherit from this class for having a simple dialog that
 * cannot have buttons. The sub class must override the following methods:
 * <ul>
 * <li> <code>createDialog(Composite)</code> for providing its particular
 * content.
 * <li> <code>dialogCreated()</code> for initializing the new dialog data.
 * <li> <code>specificClose(ShellEvent)</code> for managing the close
 * shell event received.
 * </ul>
 */

public abstract class NoButtonDialog extends Dialog
{
	// Place holder for the new shell
	private Shell shell;

	// Margin used by the dialog
	public static final int DEFAULTMARGIN = 8;
	/**
	 * Read in createDialogButtons when open() runs, so a subclass must change it before open(). It
	 * sets the FormLayout margin on every side.
	 */
	protected int margin = DEFAULTMARGIN;
	
	// Title for the dialog
	private String title;

	/**
	 * Place holder for the button state. For storing which button is clicked.
	 * This is the default button clicked
	 */
	private int buttonClicked = SWT.YES;

	// If we can pack the window content
	private boolean bPack = true;	

	// Store shell behavior
	private int modality = SWT.APPLICATION_MODAL;
	private int windowTrim = SWT.DIALOG_TRIM;
	/**
	 * When false, open() creates the shell as a child of the parent; when true, it creates a shell
	 * with no parent on the same display.
	 */
	private boolean noTopWindow = false;
	
	// Centered on parent window 
	private boolean centered = false;
	
	// Skinner part use
	private String skinnerId = "dialog"; 
	
	/**
	 * Constructor for new NoButtonDialog.
	 * <p>
	 * Access to this object is only granted to sub classes.
	 * 
	 * @param parent - Shell to call the dialog
	 * @param sTitle - Title for the message dialog
	 */

	public NoButtonDialog(Shell parent, String sTitle)
	{
		// Call base for initialization
		super(parent, SWT.NONE);

		// Store title
		title = sTitle;
	}

	/**
	 * Constructor allowing to handle properly modality and if we should be able
	 * to handle other rendering for each dialog when we use the Skinner.
	 * 
	 * @param parent - Shell to call the dialog
	 * @param sTitle - Title for the message dialog
	 * @param skinnerId - The usage of the dialog.  
	 */
	
	public NoButtonDialog(Shell parent, String sTitle, String skinnerId)
	{
		// Call base for initialization
		super(parent, SWT.NONE);

		// Store title
		title = sTitle;

		// Store it
		this.skinnerId = skinnerId;
	}
	
	/**
	 * Method which allows for changing the dialog title.
	 * <p>
	 * WARNING : this method must be used only before opening the NoButtonDialog.
	 * 
	 * @param sTitle - New title for the dialog box.
	 */

	public final void setTitle(String sTitle)
	{
		// Read only when open() sets the shell text.
		title = sTitle;
	}

	/**
	 * Method called for showing the NoButtonDialog dialog box. This method
	 * will call the sub method for displaying the content of the dialog.
	 * <p>
	 * This methods doesn't return for the NoButtonDialog until the dialog is
	 * closed in a specialized way (like finishing a wizard).
	 * 
	 * @return Return always SWT.YES.
	 */
	public final int open()
	{
		// We will override this method for creating our dialog
		if (noTopWindow == false)
		{
			// Child of active window
			shell = new Shell(getParent(), windowTrim | modality | SWT.RESIZE);
		}
		else
		{
			// Top level window
			shell =
					new Shell(getParent().getDisplay(), windowTrim | modality | SWT.RESIZE);
		}

		// Arrange subcontrols now
		Skinner.getInstance().skinThis(skinnerId, shell);
		// Set the default application icon
		UIUtil.setShellIcon(shell);		
		// Set title
		shell.setText(title);

		// First create the content, this dialog has no buttons bar
		createDialogButtons(shell);
		
		// Add a shell closing listener
		shell.addShellListener(new ShellAdapter(){

			// Runs both for the title-bar close button and for close(), which calls shell.close()
			// rather than dispose(). specificClose() comes first, so a subclass can set e.doit to
			// false to keep the dialog open. Nothing here changes buttonClicked, so open() returns
			// SWT.YES whichever way the dialog ends.
			public void shellClosed(ShellEvent e)
			{
				// Call specific method
				specificClose(e);
				// Call base
				super.shellClosed(e);
			}
			
		});
		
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
	 * Method allowing to close the displayed shell.
	 */
	protected final void close()
	{
		// Be sure to have the shell valid
		if (shell.isDisposed() == false)
		{
			// Close it
			shell.close();
		}
	}

	/**
	 * Method called when the UI shell is closed. This method must be implemented
	 * in a way that it shows to the user he canceled the action. 
	 * 
	 * @param e - The SWT event parameters
	 */
	protected abstract void specificClose(ShellEvent e);	
	
	/**
	 * Method which will create the content area of the dialog box.
	 * <p>
	 * This method is only called once.
	 * <p>
	 * See the class content for source code.
	 */
	private void createDialogButtons(Shell shell)
	{
		// Create the content
		Composite compContent = new Composite(shell, SWT.NONE);
		// Skin it now
		Skinner.getInstance().skinThis(null, compContent);
		
		// Create a first layout for the enclosing shell (vertical and horizontal
		// empty spacing)
		FormLayout layoutForm = new FormLayout();
		// The same margin applies horizontally and vertically around the content.
		layoutForm.marginWidth = margin;
		layoutForm.marginHeight = margin;
		// Set it now
		shell.setLayout(layoutForm);

		// Create layout data for content
		FormData topData = new FormData();
		// It is connected to the top and left and right of shell
		topData.top = new FormAttachment(0, 0);
		topData.left = new FormAttachment(0, 0);
		topData.right = new FormAttachment(100, 0);
		// With no button bar, the content is attached on all four sides and fills the shell inside
		// the margin.
		topData.bottom = new FormAttachment(100, 0);
		// Set it now
		compContent.setLayoutData(topData);

		// Create subpart dialog now
		createDialog(compContent);

		// Pack shell now
		if (bPack == true)
		{
			// Packing after createDialog sizes the shell to the subclass content; after setSize()
			// only layout() runs, which keeps that size.
			shell.pack();
		}
		else
		{
			// Call layout
			shell.layout();
		}

		// Call subclass for doing special operation now
		dialogCreated();
	}

	/**
	 * Protected method allowing to obtain the shell of the dialog.
	 * 
	 * @return Return a valid shell.
	 */
	protected final Shell getShell()
	{
		// Null until open() creates the shell, because the constructors never set it.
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
	 * Method called by the base class for advising the sub class that the dialog
	 * was created and can make some initialization.
	 */

	protected abstract void dialogCreated();

	/**
	 * Method which allows to get the Modality flag for the new shell created when
	 * the dialog is called.
	 * <p>
	 * This method doesn't affect the already created <b>NoButtonDialog</b> dialog...
	 * 
	 * @return Return the Modality value used for the dialog.
	 */
	public final int getModality()
	{
		return modality;
	}

	/**
	 * Method which must be called before opening the <b>NoButtonDialog</b>,
	 * otherwise there is no effect on current state.
	 * 
	 * @param modality - New Modality to set for the next <b>NoButtonDialog</b>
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
	 * This method doesn't affect the already created <b>NoButtonDialog</b> dialog...
	 * 
	 * @return Return the WindowTrim value used for the dialog.
	 */
	public final int getWindowTrim()
	{
		return windowTrim;
	}

	/**
	 * Method which must be called before opening the <b>NoButtonDialog</b>,
	 * otherwise there is no effect on current state.
	 * 
	 * @param windowTrim - New WindowTrim to set for the next
	 *          <b>NoButtonDialog</b> dialog.
	 */
	public final void setWindowTrim(int windowTrim)
	{
		this.windowTrim = windowTrim;
	}

	/**
	 * Allows for knowing if this dialog is a top window. This will be tested when
	 * the open() method is called for creating the new SWT shell.
	 * 
	 * @return True if this is a top window, false otherwise.
	 */
	public final boolean isTopWindow()
	{
		// True when noTopWindow is false, meaning open() makes the shell a child of the parent.
		return noTopWindow == false;
	}

	/**
	 * Method which allows for setting the top window or not for the new dialog
	 * created.
	 * <p>
	 * This method doesn't affect the already created <b>NoButtonDialog</b> dialog...
	 * 
	 * @param noTopWindow - True if this dialog is not a top window, false otherwise.
	 */
	public final void setNoTopWindow(boolean noTopWindow)
	{
		// Read only in open().
		this.noTopWindow = noTopWindow;
	}
	
	/**
	 * Method which allows for changing the dialog placement. By default, it is
	 * displayed at top left corner.
	 * <p>
	 * This method must be used before opening the dialog (using open() method).
	 * 
	 * @param centered - True if the dialog will be centered on parent reference.
	 */
	
	public final void setCentered(boolean centered)
	{
		// open() centres the shell after its content is created, so the centring uses the packed
		// or set size.
		this.centered = centered;
	}
	
	/**
	 * Methhod which allows to set the focus to the dialog.
	 * 
	 * @return True if it was achieved, false otherwise.
	 */
	public final boolean setFocus()
	{
		// Needs the shell created by open(); returns the SWT result of giving it focus.
		return shell.setFocus();
	}
	
}
