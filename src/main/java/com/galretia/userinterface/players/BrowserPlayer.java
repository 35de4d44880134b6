package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.BrowserDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.SystemProperties;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.browser.Browser;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * This class is a media player that uses an embedded Quick Time or Windows Media Player
 * inside a browser dialog.
 * </pre>
 */
public final class BrowserPlayer implements IMediaPlayer {
  private static final String DEVICEID_WIN = "dd_external_wmp";
  private static final String DEVICEID_MAC = "dd_external_qt";
  private static final String DEVICEID_LINUX = "dd_external_mplayer";

  /**
   * Code points above this value trigger the UTF-8 meta line in setHTMLContentMac. Example: 233
   * does not, while 12354 does.
   */
  private static final int MAXCHARBEFOREUSINGMETA = 254;

  /** Player current status. */
  private int status = STOPPED;
  /** This field is the list of listener to the player. */
  private Vector<MediaPlayerListener> eventListeners = new Vector<MediaPlayerListener>();
  /** Top UI reference. */
  private MainEditorUI topUI;
  /** Dialog where the browser component is placed. */
  private BrowserPlayerDialog playerDialog = null;

  static final int QUEUESIZE = 1;

  /**
   * Add listeners to the wrapped player.
   * 
   * @param listener
   *          Listener
   */
  public void addEventListener(MediaPlayerListener listener) {
    if (listener != null) {
      eventListeners.add(listener);
    }
  }

  /**
   * Fire stopped event.
   * 
   * @param event
   *          Player event.
   */
  private void fireEvent(MediaPlayerEvent event) {
    for (int i = 0; i < eventListeners.size(); i++) {
      eventListeners.elementAt(i).playerStopped(event);
    }
  }

  /**
   * Start playing requested track.<br>
   * If there is already a dialog player window opened it is bring in front, for the current playing track reload.<br>
   * Player status is changed to PLAYING.<br>
   * 
   * @param oMediaRef
   *          Media to be play.
   */
  public void play(final MediaReference oMediaRef) {
    // A null or empty path is ignored and the status stays unchanged.
    if (oMediaRef.getPath() != null && oMediaRef.getPath().length() > 0) {
      status = PLAYING;
      // launchPlayer runs later on the SWT display thread, so play() returns before any dialog is
      // shown.
      topUI.getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          launchPlayer(oMediaRef);
        }
      });
    }
  }

  /**
   * launch the player application
   * 
   * @param reference
   *          Media reference to be played.
   */
  private void launchPlayer(MediaReference reference) {
    // While a dialog is open, this field is non-null and later requests reuse it. The first branch
    // clears it only after open() returns.
    if (playerDialog == null) {
      playerDialog = new BrowserPlayerDialog(topUI.getShell(), false);
      playerDialog.setMediaURL(reference.getPath());
      playerDialog.setMediaType(reference.getType());
      playerDialog.open();
      // Sets dialog to null to open a new one and not bring the old one in front.
      playerDialog = null;
      // The dialog has been closed: report the player as stopped.
      stop();
    } else {
      // Reuse the open dialog: swap URL and type, then redraw the player page.
      playerDialog.setMediaURL(reference.getPath());
      playerDialog.setMediaType(reference.getType());
      playerDialog.drawPlayer();
      playerDialog.setFocus();
    }
  }

  /**
   * Only the status field changes. Nothing is sent to the embedded player. Only PLAYING can become
   * PAUSED.
   */
  public void pause() {
    if (status == PLAYING) {
      status = PAUSED;
    }
  }

  /**
   * Listeners are notified on every call, even if the player was already stopped.
   */
  public void stop() {
    status = STOPPED;
    // Fire the stopped event
    fireEvent(new MediaPlayerEvent(this));
  }

  public int getStatus() {
    return status;
  }

  public void setMainUI(MainEditorUI topUI) {
    this.topUI = topUI;
  }

  /**
   * Retrieve the player device name.
   * 
   * @see com.galretia.userinterface.players.IMediaPlayer#getDeviceId()
   * @return Device ID name.
   */
  public String getDeviceId() {
    // Mac is tested before Windows. Any other OS gets the mplayer device ID.
    if (SystemProperties.isMac()) {
      return DEVICEID_MAC;
    } else if (SystemProperties.isWindows()) {
      return DEVICEID_WIN;
    } else {// for linux and other os
      return DEVICEID_LINUX;
    }
  }

  /**
   * Set specific MAC OS run browser for media player.
   * 
   * @param browser
   *          Browser component.
   * @param mediaPath
   *          Media path.
   */
  public static void setHTMLContentMac(Browser browser, String mediaPath) {
    String sMediaURLJS = encodeURLJS(mediaPath);

    boolean checkhttp = sMediaURLJS.startsWith("http://");
    boolean checkhttps = sMediaURLJS.startsWith("https://");
    if (!(checkhttp || checkhttps)) {
      // Add the file protocole before the path the doesn't start as a uri.
      sMediaURLJS = "file://" + sMediaURLJS;
    }
    // Template placeholders filled here: sMediaURLJS and sMetaJS.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("sMediaURLJS", sMediaURLJS);

    // If any code point is above MAXCHARBEFOREUSINGMETA, the page is declared UTF-8. This matches
    // the encoding the file is written in.
    boolean hasUTFchar = false;
    for (int i = 0; i < sMediaURLJS.length(); i++) {
      int codepoint = sMediaURLJS.codePointAt(i);
      if (codepoint > MAXCHARBEFOREUSINGMETA) {
        hasUTFchar = true;
        break;
      }
    }

    if (hasUTFchar) {
      // The UTF-8 meta line is only added when there is an UTF-8 character in the URL
      params.put("sMetaJS", "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
    } else {
      params.put("sMetaJS", "");
    }
    StringBuffer sb = BrowserDialog.readAndParseHTMT(SystemProperties.getInstance().getConfigPath() + "insertMovieQT" + ".htmt",
        params);

    // On Mac the page goes to a fixed temp file and is loaded by URL, so each call overwrites the
    // previous page.
    String htmlPath = SystemProperties.getInstance().getTempPath() + "playQT" + ".html";
    if (sb != null) {
      BufferedWriter htmlFile = null;
      try {
        htmlFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPath), "UTF-8"));
        htmlFile.write(sb.toString());
        htmlFile.close();
      } catch (IOException e) {
        // If writing fails, the browser keeps whatever it showed before.
        return;
      }
      browser.setUrl(htmlPath);
    }
  }

  /**
   * Set specific browser for Windows media player.
   * 
   * @param browser
   *          Native browser component.
   * @param m_sURL
   *          URL to the media to be played.
   */
  public static void setHTMLContentWindows(Browser browser, String m_sURL) {
    // The script path is handed to the template as the jsFileName placeholder.
    String jsFileName = SystemProperties.getInstance().getConfigPath() + "insertMovieWMP.js";
    String m_sURLJS = encodeURLJS(m_sURL);

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("sMediaURLJS", m_sURLJS);
    params.put("jsFileName", jsFileName);
    // On Windows the page is set directly as browser text, without a temp file.
    StringBuffer sb = BrowserDialog.readAndParseHTMT(SystemProperties.getInstance().getConfigPath() + "insertMovieWMP" + ".htmt",
        params);

    if (sb != null) {
      browser.setText(sb.toString());
    }
  }

  /**
   * Encodes a string for a javascript: every backslash is doubled and, on Mac,
   * every character above 127 is URL encoded in UTF-8.
   * 
   * @param s
   *          String to be encoded.
   * @return Encoded string, empty if s is null.
   */
  public static String encodeURLJS(String s) {
    // null yields an empty string, so callers can concatenate without checks.
    if (s == null) {
      return ("");
    }
    boolean isMac = SystemProperties.isMac();
    // Capacity is doubled because every character may gain an extra backslash.
    StringBuffer strb = new StringBuffer(s.length() * 2);
    String encodedUrl;
    if (s != null) {
      // Example: "C:\m\a.wmv" becomes "C:\\m\\a.wmv", which reads back as the original path inside
      // a JavaScript string literal.
      int sLength = s.length();
      for (int i = 0; i < sLength; i++) {
        // Mac only: a character above 127 is replaced by its UTF-8 percent form, e.g. 'é' becomes
        // "%C3%A9".
        if (isMac && s.charAt(i) > 127) {
          String charvalue = String.valueOf(s.charAt(i));
          try {
            encodedUrl = URLEncoder.encode(charvalue, "UTF-8");
            strb.append(encodedUrl);
          } catch (UnsupportedEncodingException e) {
            strb.append(s.charAt(i));
          }
        } else {
          strb.append(s.charAt(i));
        }
        // Escape backslashes
        if (s.charAt(i) == '\\') {
          strb.append('\\');
        }
      }
    }
    return strb.toString();
  }

}
