package com.galretia.userinterface.brand.kapsys;

import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Dialog showing the registration page. Since this is a close dialog, it
 * must be closed using the close method and not the 'OK'.
 * </p>
 * 
 */
public final class RegisterMyKapsysDialog extends CloseDialog {

  /**
   * Registration counts as successful when any visited location contains this text anywhere,
   * including in a path or query string.
   */
  private static final String REGISTER_OKPAGEURL = "regsuccess.php"; //$NON-NLS-1$

  private static final Point REG_DIALOG_SIZE_WIN = new Point(600, 650);

  private static final Point REG_DIALOG_SIZE_MAC = new Point(600, 650);

  /**
   * Defaults to the Windows size and is replaced on Mac by the static block below. Both sizes are
   * 600x650.
   */
  private static int iREGDIALOGWIDTH = REG_DIALOG_SIZE_WIN.x;

  private static int iREGDIALOGHEIGHT = REG_DIALOG_SIZE_WIN.y;

  // Minimum width and height of the dialog
  private static final int DIALOGWIDTH = 400;

  private static final int DIALOGHEIGHT = 400;

  static {
    if (SystemProperties.isMac()) {
      iREGDIALOGWIDTH = REG_DIALOG_SIZE_MAC.x;
      iREGDIALOGHEIGHT = REG_DIALOG_SIZE_MAC.y;
    }
  }

  private final String url; // Url to register page

  private Browser browser; // Browser to display the register page

  private boolean regOK = false; // To monitor status of registration
  
  private String htmlCode;

  /**
   * Constructor
   * 
   * @param newShell
   *          Parent shell
   * @param u
   *          Url of the register page
   */
  public RegisterMyKapsysDialog(Shell newShell, String u) {
    super(newShell, LocaleMessageManager.getInstance().getMessage("$mfkapsys.RegisterTitle"), "dialog.browse"); //$NON-NLS-1$
    this.url = u;
    // Callers may override this; launchRegister makes the dialog application modal before opening
    // it.
    setModality(SWT.MODELESS);
    setWindowTrim(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
  }

  @Override
  protected void createDialog(Composite parent) {
    
    // The user can shrink the window to 400x400, below the 600x650 browser size.
    getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT);
    
    // Set a layout for composite (Single element !!)
    FillLayout layout = new FillLayout();
    parent.setLayout(layout);

    // Create an empty browser
    browser = new Browser(parent, SWT.NONE);

    Skinner.getInstance().skinThis(".browser", browser);

    browser.setSize(iREGDIALOGWIDTH, iREGDIALOGHEIGHT);
    // --------------------------------------------------------------------
    // Add a listerner to track user actions
    // --------------------------------------------------------------------
    browser.addLocationListener(new LocationAdapter() {
      
      @Override
      public void changed(LocationEvent event) {

        if (event.location.contains(REGISTER_OKPAGEURL)) {
          // Set before close() so isRegOK is already true when open() returns to the caller.
          regOK = true;
          close();
        }
        
      }
    
    });

  }

  @Override
  protected void dialogCreated() {

    // Exactly one of url or htmlCode must be non-null. With both or neither set, the browser stays
    // empty.
    if (url != null && htmlCode == null) {
      browser.setUrl(url);
    } else if (htmlCode != null && url == null) {
      browser.setText(htmlCode);
    }
    
  }

  @Override
  protected void specificClose(ShellEvent e) {

  }
  
  public void setHtmlCode(String htmlCode) {
    this.htmlCode = htmlCode;
  }

  public boolean isRegOK() {
    return regOK;
  }

}
