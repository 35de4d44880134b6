package com.galretia.userinterface.players;

import com.galretia.userinterface.dialogs.NoButtonDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * <b>Description:</b>
 * 
 * <pre>
 * This class is a basic dialog to display embedded QuickTime or Windows Media Player.
 * Trying to keep it simple as it used as a popup for track playback.
 * No buttons are added.
 * </pre>
 */

public class BrowserPlayerDialog extends NoButtonDialog {

  /** Minimal width of the player windows (500). */
  private static final int DIALOGWIDTH = 500;
  /** Minimal height of the player windows (400). */
  private static final int DIALOGHEIGHT_VIDEO = 400;
  /**
   * Audio height. It is also the starting minimum size set in createDialog.
   */
  private static final int DIALOGHEIGHT_AUDIO = 96;
  /** Browser component hosting the player. */
  private Browser browser;
  /** Current URL if the media played. */
  private String mediaURL;
  /** Type of the played media (1 is audio). */
  private int mediaType = 0;
  /** flag to define whether the URL is direct or contain a QuickTime/WindowsMediaPlayer movie. */
  private boolean directURL = false;

  /**
   * Create a new dialog for a player.
   * 
   * @param shell
   *          Parent window.
   * @param directURL
   *          Says whereas the file path is a direct path which would be opened by the internal browser.
   */
  public BrowserPlayerDialog(Shell shell, boolean directURL) {
    super(shell, LocaleMessageManager.getInstance().getMessage("$ui.MediaPlayer"), "dialog.player");
    // Fixed for the dialog's lifetime; it decides how drawPlayer loads the media.
    this.directURL = directURL;
    // Modeless, so the editor stays usable while the media plays.
    setModality(SWT.MODELESS);
    setWindowTrim(SWT.SHELL_TRIM);
    setNoTopWindow(true);
    // Remove default margins
    margin = 0;
  }

  @Override
  protected final void createDialog(Composite container) {
    // Starts at the audio minimum. drawPlayer enlarges it when the media is video.
    getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT_AUDIO);
    container.setLayout(new FillLayout());
    browser = new Browser(container, SWT.NONE);
    Skinner.getInstance().skinThis(".browser", browser);
  }

  /**
   * Create a Windows Media Player.
   */
  private void setHTMLContentWindows() {
    BrowserPlayer.setHTMLContentWindows(browser, mediaURL);
  }

  /**
   * Create a specific Mac QuickTime player.
   */
  private void setHTMLContentMac() {
    BrowserPlayer.setHTMLContentMac(browser, mediaURL);
  }

  /**
   * Get the current player url.
   * 
   * @return The m_sURL.
   */
  public final String getMediaURL() {
    return mediaURL;
  }

  /**
   * Set the player url.
   * 
   * @param m_sURL
   *          The m_sURL to set.
   */
  public final void setMediaURL(String m_sURL) {
    this.mediaURL = m_sURL;
  }

  /**
   * After creating all UI elements, create the player.
   */
  @Override
  protected final void dialogCreated() {
    // drawPlayer needs the browser made in createDialog, so it runs only after creation. URL and
    // type must be set before open().
    drawPlayer();
  }

  /** Draw the player (Mac or Windows) */
  public final void drawPlayer() {
    // A direct URL is loaded as a page: media type and window size are left untouched.
    if (directURL) {
      browser.setUrl("file://" + mediaURL);
    } else {
      // Type 1 is audio. Any other value is sized as video.
      if (mediaType == 1) {
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT_AUDIO);
        getShell().setSize(DIALOGWIDTH, DIALOGHEIGHT_AUDIO);
        setWindowTrim(SWT.SHELL_TRIM);
      } else {
        getShell().setMinimumSize(DIALOGWIDTH, DIALOGHEIGHT_VIDEO);
        getShell().setSize(DIALOGWIDTH, DIALOGHEIGHT_VIDEO);
      }
      // On an OS that is neither Mac nor Windows, no content is set and the browser stays blank.
      if (SystemProperties.isMac()) {
        setHTMLContentMac();
      } else if (SystemProperties.isWindows()) {
        setHTMLContentWindows();
      }
    }
  }

  /**
   * When closing, stop the player.
   */
  @Override
  protected final void specificClose(ShellEvent e) {
    playerStop();
  }

  /**
   * Stop the current player.
   */
  private void playerStop() {
    // Runs the page script stop("video").
    callJSFunction("stop", new String[] { "video" });
  }

  /**
   * Call the specific player commands according to the player used.
   * 
   * @param strFunction
   *          Function to be called.
   * @param arrParams
   *          Parameter to be passed to the function.
   */
  private void callJSFunction(String strFunction, Object[] arrParams) {
    // avoid null pointer when browser is disposed
    try {
      // The browser is null before createDialog and disposed after close. In both cases nothing is
      // executed.
      if (browser != null && !browser.isDisposed()) {
        String strCode = strFunction + "(";
        for (int i = 0; i < arrParams.length; i++) {
          if (i > 0) {
            strCode += ", ";
          }
          // Strings are wrapped in double quotes. Other values are inserted as text. Example:
          // {"video", 3} gives stop("video", 3).
          if (arrParams[i] instanceof String) {
            strCode += "\"" + String.valueOf(arrParams[i]) + "\"";
          } else {
            strCode += String.valueOf(arrParams[i]);
          }
        }
        strCode += ")";
        browser.execute(strCode);
      }
    } catch (Exception e) {
      // Failures are recorded on the message stack and never reach the caller.
      MessageStack.getInstance().addException(e);
    }

  }

  /**
   * Return the type of media associated to the player.
   * 
   * @return Media type.
   */
  public final int getMediaType() {
    return mediaType;
  }

  /**
   * Set the kind of media played in this player.
   * 
   * @param mediaType
   *          Added media type.
   */
  public final void setMediaType(int mediaType) {
    this.mediaType = mediaType;
  }
}
