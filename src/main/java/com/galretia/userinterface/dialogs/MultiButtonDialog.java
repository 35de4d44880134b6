package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.interfaces.IMultiButtonDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for providing a simple dialog.
 * <p>
 * This dialog can provide several buttons and place them at the bottom of the
 * enclosing box.
 * <p>
 * A <i>Fax</i> client can inherit from this class for having a simple dialog
 * with several buttons. The sub class must override the following methods:
 * <ul>
 * <li> <code>createDialog(Composite)</code> for providing its particular
 * content.
 * <li> <code>dialogCreated()</code> for initializing the new dialog data.
 * </ul>
 */

public abstract class MultiButtonDialog extends Dialog implements IMultiButtonDialog
{
  /**
   * Pixel gap between adjacent buttons in the button bar.
   */
  protected static final int ELEMVSPACING = 10;
  // Place holder for the new shell
  private Shell shell;

  // Margin used by the dialog
  public static final int MARGIN = 8;

  // Dimensions
  private static final int  BUTTON_MIN_WIDTH = 80;

  // Error flags for label.
  private final static String FLAGERRORPREFIX = "*";
  // Store in "data" the correct fg color of the label
  private final static String FGCOLORBACK = "BACKUPFGCOLOR";

  // Place holder for the button composite
  private Composite compButton;

  // Title for the dialog
  private String title;

  /**
   * Place holder for the button state. For storing which button is clicked (id).
   * This is the default button clicked
   */
  private int buttonClicked = SWT.CANCEL;

  // If we can pack the window content
  private boolean bPack = true;
  // Size requested for the shell when not packed
  private int shellWidth;
  private int shellHeight;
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
  // What is the default button id
  private int defaultButton = 0;
  // Skinner part use
  private String skinnerId = "dialog";
  // Resizable window
  private boolean resizable = true;

  private boolean preventEsc = false;
  // Buttons
  private Vector<VirtualButton> buttonList = new Vector<VirtualButton>();

  /**
   * Constructor for new <b>MultiButtonDialog</b>.
   * <p>
   * Access to this object is only granted to sub classes.
   *
   * @param parent - Shell to call the dialog
   * @param sTitle - Title for the message dialog
   */

  public MultiButtonDialog(Shell parent, String sTitle)
  {
    // Call base for initialization
    super(parent, SWT.NONE);

    // Store title
    title = sTitle;
    // Until open() creates the dialog shell, this field holds the parent. setSize() compares it
    // with getParent() to tell that the dialog is not open yet, and getShell() returns the parent
    // until then.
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

  public MultiButtonDialog(Shell parent, String sTitle, String skinnerId)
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
   * WARNING : this method must be used only before opening the <b>MultiButtonDialog</b>.
   *
   * @param sTitle - New title for the dialog box.
   */

  public final void setTitle(String sTitle)
  {
    // Read only when open() sets the shell text.
    title = sTitle;
  }

  /**
   * Method called for showing the <b>MultiButtonDialog</b> dialog box. This method will
   * call the sub method for displaying the content of the dialog.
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
    // Escape on a dialog shell normally triggers a traverse that closes it, and vetoing that
    // traverse keeps Escape from closing the dialog. The flag is read only here, so it must be set
    // before open().
    if(preventEsc) {
      shell.addListener(SWT.Traverse, new Listener(){
        public void handleEvent(final Event e){
          if( e.detail == SWT.TRAVERSE_ESCAPE ) {
            // Setting doit to false cancels only the escape traversal; other traversal keys are
            // left alone.
            e.doit = false;
          }
        }
      });
    }
    // Arrange subcontrols now
    Skinner.getInstance().skinThis(skinnerId, shell);
    // Set the default application icon
    UIUtil.setShellIcon(shell);
    // Set title
    shell.setText(title);

    // Apply a size requested before the shell existed
    if (bPack == false)
    {
      // A size given through setSize() before open() was only recorded, so it is applied to the
      // new shell here. createDialogButtons then calls layout() instead of pack(), which keeps
      // that size.
      shell.setSize(shellWidth, shellHeight);
    }
    // First create buttons bar, this will be done before creating the content
    createDialogButtons(shell);

    // Should the dialog being centered?
    if (centered)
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

  protected final void setSize(final int nWidth, final int nHeight)
  {
    // We don't pack anymore
    bPack = false;
    // Recorded so that open() can apply the size to the shell it creates later.
    shellWidth = nWidth;
    shellHeight = nHeight;

    // Set size
    if (shell != getParent())
    {
      // Resize only once open() has replaced the parent reference; before that, the call would
      // resize the parent window.
      shell.setSize(nWidth, nHeight);
    }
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
   * Method which will create the buttons for the dialog box.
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
    compButton = new Composite(shell, SWT.NONE);
    // Skin it now
    Skinner.getInstance().skinThis(null, compButton);
    // Create layout
    GridLayout layout = new GridLayout(buttonList.size(), false);
    // Set a spacing
    layout.horizontalSpacing = ELEMVSPACING;
    // Without margin
    layout.marginHeight = 0;
    // With no margin, the edges of the bar line up with the shell's MARGIN.
    layout.marginWidth = 0;
    // Set the layout
    compButton.setLayout(layout);
    // Create each button
    for (VirtualButton btn : buttonList)
    {
      // Buttons are created in list order, which addDialogButtons keeps sorted by pos, so they
      // appear left to right by pos.
      Button button = new Button(compButton, SWT.PUSH | SWT.CENTER);
      // Binding the widget lets getButton() and setDefaultButton find it; before this point the
      // entry's button is null.
      btn.setButton(button);
      // Skin it now
      Skinner.getInstance().skinThis(null, button);
      button.setText(btn.getText());
      // The layout has one column per button, so all buttons sit on a single row. With grab set,
      // the 80 px minimum width keeps buttons with short labels from being narrow.
      button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      ((GridData)button.getLayoutData()).minimumWidth = BUTTON_MIN_WIDTH;
    }

    // Create a first layout for the enclosing shell (vertical and horizontal
    // empty spacing)
    FormLayout layoutForm = new FormLayout();
    layoutForm.marginWidth = MARGIN;
    layoutForm.marginHeight = MARGIN;
    // Set it now
    shell.setLayout(layoutForm);

    // Create layout data for content
    FormData topData = new FormData();
    // It is connected to the top and left and right of shell
    topData.top = new FormAttachment(0, 0);
    topData.left = new FormAttachment(0, 0);
    // The content spans the full inner width of the shell.
    topData.right = new FormAttachment(100, 0);
    // And to the top of the button composite
    topData.bottom = new FormAttachment(compButton, -MARGIN);
    // Set it now
    compContent.setLayoutData(topData);

    // Create layout data for bottom composite
    FormData bottomData = new FormData();
    // It is attached to the bottom
    bottomData.right = new FormAttachment(100, 0);
    // With no left attachment, the bar keeps its preferred width and sits in the bottom-right
    // corner. The content ends MARGIN pixels above it.
    bottomData.bottom = new FormAttachment(100, 0);
    // Set it now
    compButton.setLayoutData(bottomData);

    // Set default button
    shell.setDefaultButton(buttonList.get(defaultButton).getButton());

    // Create subpart dialog now
    createDialog(compContent);

    // Pack shell now
    if (bPack == true)
    {
      // Packing runs after createDialog so the subclass content is included in the computed size.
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
   * Method called by the base class for advising the sub class that the dialog
   * was created and can make some initialization.
   */

  protected abstract void dialogCreated();

  /**
   * Method which allows for setting one of the dialog buttons. This method can
   * be called more than once for setting several buttons.
   *
   * @param nButtonId - SWT ID for the button.
   * @param sButtonText - String used for the button
   * @param pos - the position to use, to order the button in the dialog, from left to right.
   * @param isDefault - True if this button is the default button of the dialog.
   */

  protected final void addDialogButtons(int nButtonId, String sButtonText, int pos, boolean isDefault)
  {
    // Store data
    VirtualButton btn = new VirtualButton(nButtonId, sButtonText, pos);
    // For each pos check if we have enought button
    for (int i = 0; i < buttonList.size(); i++)
    {
      // Check which position to add it
      if (buttonList.get(i).getPos() >= pos)
      {
        // This should be added at that position
        buttonList.add(i, btn);
        // Set default
        if (isDefault == true)
        {
          // The new button takes index i, so that index now marks it as the default.
          defaultButton = i;
        }
        else
        {
          // Inserting at or before the current default pushes the default one slot right. For
          // example, with buttons at pos 1 and 3 and the default at index 1, adding pos 2 inserts
          // at index 1 and the default moves to index 2, still the pos-3 button.
          if (i <= defaultButton)
            defaultButton++;
        }
        // Equal pos values insert before the existing ones, so a later button with the same pos
        // lands to their left. Returning here keeps it from also being appended.
        return;
      }
    }
    // Add in the list
    buttonList.add(btn);
    // Set default
    if (isDefault == true)
    {
      // Without any isDefault flag, defaultButton starts at 0 and shifts with every insertion
      // before it, so the first button added stays the default. open() reads
      // buttonList.get(defaultButton), so at least one button must be added before open(), or it
      // throws an index exception.
      defaultButton = buttonList.size() - 1;
    }
  }

  /**
   * Method allowing to obtain the shell where the buttons are stored.
   *
   * @return Return a valid shell.
   */
  protected final Shell getShell()
  {
    // Returns the parent shell before open() and the dialog shell after it.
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
   * Returns the first button with this SWT id, or null if no id matches or open() has not yet
   * created the widgets.
   */
  public final Button getButton(int nButtonId)
  {
    for (int i = 0; i < buttonList.size(); i++)
    {
      if (buttonList.get(i).getId() == nButtonId)
      {
        return buttonList.get(i).getButton();
      }
    }
    return null;
  }

  public final int getModality()
  {
    return modality;
  }

  /**
   * Read only in open(), like the other shell settings, so changing it afterwards has no effect on
   * the shown shell.
   */
  public final void setModality(int modality)
  {
    this.modality = modality;
  }

  public final int getWindowTrim()
  {
    return windowTrim;
  }

  public final void setWindowTrim(int windowTrim)
  {
    this.windowTrim = windowTrim;
  }

  public final boolean isRootWindow()
  {
    return rootWindow;
  }

  /**
   * When true, open() creates the shell on the display with no parent shell, instead of as a child
   * of the parent.
   */
  public final void setRootWindow(boolean rootWindow)
  {
    this.rootWindow = rootWindow;
  }

  public final void setCentered(boolean centered)
  {
    this.centered = centered;
  }

  /**
   * The "*" prefix itself is the flag: text already starting with it counts as flagged, so
   * repeated calls with true neither stack prefixes nor overwrite the saved colour. Removing the
   * flag from a label never flagged here restores a null colour, which SWT treats as the default
   * foreground. Must run on the UI thread, because Display.getCurrent() supplies the red colour.
   */
  public final void flagErrorLabel(Label label, boolean stateToApply)
  {
    // Protect it
    if (label == null || label.isDisposed() == true)
      return;

    // Should we add the error flag ?
    if (stateToApply == true)
    {
      // Be sure not to add it two times
      if (label.getText().startsWith(FLAGERRORPREFIX) == false)
      {
        // Set it
        label.setText(FLAGERRORPREFIX + label.getText());
        // Get the current fg color (before modify it)
        label.setData(FGCOLORBACK, label.getForeground());
        // Set the new color
        label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        // Pack after changing text
        label.pack();
      }
    }
    else
    {
      // Remove the error flag if necessary
      if (label.getText().startsWith(FLAGERRORPREFIX) == true)
      {
        // Remove it
        label.setText(label.getText().substring(FLAGERRORPREFIX.length()));
        // Set back old fg color
        label.setForeground(((Color) label.getData(FGCOLORBACK)));
        // Pack after changing text
        label.pack();
      }
    }
  }

  public final boolean isResizable()
  {
    return resizable;
  }

  public final void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  /**
   * Holds a button's id, text and pos until open() creates the real widget; its button stays null
   * before that.
   */
  class VirtualButton
  {
    private int id;
    private String text;
    private int pos;
    private Button button;

    VirtualButton(int id, String text, int pos)
    {
      this.id = id;
      this.text = text;
      this.pos = pos;
    }

    public final String getText()
    {
      return text;
    }

    public final int getPos()
    {
      return pos;
    }

    public final Button getButton()
    {
      return button;
    }

    public final void setButton(Button button)
    {
      this.button = button;
    }

    public final int getId()
    {
      return id;
    }
  }

  /**
   * The IMultiButtonDialog navigation hooks do nothing in this class; subclasses override the ones
   * they use.
   */
  public void allowBackward()
  {}

  public void allowCancel()
  {}

  public void allowForward()
  {}

  public void allowTerminate()
  {}

  public void forbiddenBackward()
  {}

  public void forbiddenCancel()
  {}

  public void forbiddenForward()
  {}

  public void forbiddenTerminate()
  {}

  /**
   * The Escape listener is installed only when open() builds the shell, so this must be set before
   * open().
   */
  public void setPreventCloseWithEscape(final boolean preventEsc) {
    this.preventEsc = preventEsc;
  }

  public boolean getPreventCloseWithEscape() {
    return preventEsc;
  }
}
