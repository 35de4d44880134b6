package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * This class is a MPlayer implementation of a Player.
 * </pre>
 */
public final class MPlayer implements IMediaPlayer {
  /**
   * Same ID that BrowserPlayer reports on Linux.
   */
  private static final String DEVICEID_MPLAYER = "dd_external_mplayer";
  /** Current played file. */
  private String fileToPlay;
  /** Player current status. */
  private int status = STOPPED;
  /** This field is the list of listener to the player. */
  private Vector<MediaPlayerListener> eventListeners = new Vector<MediaPlayerListener>();
  /** Editor top UI; needed at the error display time. */
  private MainEditorUI topUI;

  /** Number of initial playback thread */
  private static final int INITTHREADPOOLSIZE = 3;
  /** Maximum number of playback thread to be used. */
  private static final int MAXTHREADPOOLSIZE = 3;
  /** Time in second before killing an idle playback thread. */
  private static final int DEFAULTWAITDELAY = 60;
  /**
   * Pool of threads that are responsible for launching the player
   */
  private ThreadPoolExecutor tpPlay = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE, DEFAULTWAITDELAY, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>());

  /** Queue size of 1 authorized */
  static final int QUEUESIZE = 1;

  /**
   * Add listeners to the wrapped player.
   * 
   * @param listener
   *          Media player listeners.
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
  public void fireEvent(MediaPlayerEvent event) {
    // Public so MPlayerThread can fire it when the process ends. Listeners are then called on a
    // pool thread, not the display thread.
    for (int i = 0; i < eventListeners.size(); i++) {
      eventListeners.elementAt(i).playerStopped(event);
    }
  }

  /**
   * Start playing requested audio file with external player.<br>
   * Launch the player if file path is correct.<br>
   * Player status is changed to PLAYING.<br>
   * 
   * @param oMediaRef
   *          Reference to the media which has to be played.
   */
  public void play(MediaReference oMediaRef) {
    fileToPlay = oMediaRef.getPath();
    // A null or empty path is ignored and the status stays unchanged.
    if (fileToPlay != null && fileToPlay.length() > 0) {
      status = PLAYING;
      launchPlayer();
    }
  }

  /**
   * Launch the player with appropriate arguments/options in the thread pool.<br>
   * The MediaListener is fired when the player process has ended.
   */
  private void launchPlayer() {
    CommandLineArgs oCmdLine = buildCommandLine();
    MPlayerThread player = new MPlayerThread(oCmdLine, this);
    // At most 3 players run at once. Further launches wait in the unbounded queue.
    tpPlay.execute(player);
  }

  /**
   * Only the status field changes. The running process is not told.
   */
  public void pause() {
    if (status == PLAYING) {
      status = PAUSED;
    }
  }

  /**
   * Stop the player.
   * The thread pool is shut down and replaced by a new one.
   */
  public void stop() {
    // shutdownNow interrupts running tasks and drops queued ones. A shut-down pool rejects new
    // tasks, so a fresh pool is built for later play() calls.
    tpPlay.shutdownNow();
    tpPlay = new ThreadPoolExecutor(INITTHREADPOOLSIZE, MAXTHREADPOOLSIZE, DEFAULTWAITDELAY, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    status = STOPPED;
    // Call stopped event.
    fireEvent(new MediaPlayerEvent(this));
  }

  public int getStatus() {
    return status;
  }

  public void setMainUI(MainEditorUI oMainUI) {
    topUI = oMainUI;
  }

  /**
   * Retrieve the player device name.
   * 
   * @return Device ID name.
   */
  public String getDeviceId() {
    return DEVICEID_MPLAYER;
  }

  /** Build the player command line arguments. */
  private CommandLineArgs buildCommandLine() {
    String sExtPlayerCommand = MPlayerStatics.getExecutableName();
    CommandLineArgs oCmdLine = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + sExtPlayerCommand);
    // Only executables whose name lacks "mplayer" get the skin options, e.g. "vlc/vlc.exe" on
    // Windows.
    if (!sExtPlayerCommand.toLowerCase().contains("mplayer")) {
    oCmdLine.appendArg("-I", "skins2");

    String sVlcHomePath = SystemProperties.getInstance().getLaunchPath() + "vlc" + File.separatorChar;

    String sDefaultSkinFile = "default.vlt";
    String productid = SystemProperties.getInstance().getProductID();
    // The skin is passed only when a product ID exists. Example: ID "Demo" uses vlc/skins/demo.vlt
    // if present, else default.vlt.
    if (productid != null) {
      // Use the product skin if present, else the default one
      String sOtherSkinFile = productid.toLowerCase() + ".vlt";
      if (FileHelper.fileExist(sVlcHomePath + "skins" + File.separatorChar + sOtherSkinFile)) {
        sDefaultSkinFile = sOtherSkinFile;
      }
      oCmdLine.appendArg("--skins2-last=" + sVlcHomePath + "skins" + File.separatorChar + sDefaultSkinFile);
    }
    }
    // The media file is always the last argument.
    oCmdLine.appendArg(fileToPlay);
    return oCmdLine;
  }

  /**
   * Show the "can't launch player" error in the Display thread.
   * With SWT all graphic elements have to be created in the Display thread.
   */
  public void showErrorCantLaunchPlayer() {
    // Needs setMainUI to have been called first.
    topUI.getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        LocaleMessageManager lkp = LocaleMessageManager.getInstance();
        String strMsgTxt = lkp.getMessage("$err.CantLaunchPlayer");
        MessageInfo msgInf = new MessageInfo(2, "ERR-DD-PLY001", "$err.CantLaunchPlayer", strMsgTxt);
        MessageStack.getInstance().addMessage(msgInf);
        MessageInfoDialog mdl = new MessageInfoDialog(topUI.getShell(), msgInf);
        mdl.showDialog();
      }
    });
  }
}
