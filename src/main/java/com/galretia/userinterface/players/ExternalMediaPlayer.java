package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;

import java.util.Vector;

import org.eclipse.swt.program.Program;

/**
 * Generic implementation of handler for playing media file using external player.
 * 
 * <pre>
 * Track queuing is not implemented.
 * </pre>
 */
public final class ExternalMediaPlayer implements IMediaPlayer {
  private static final String DEVICEID = "dd_other_notranscode";

  /** File name to play. */
  private String fileToPlay;
  /** Player current status. */
  private int status = STOPPED;
  /** This field is the list of listener to the player. */
  private Vector<MediaPlayerListener> eventListeners = new Vector<MediaPlayerListener>();

  /** Queue size of 1 authorized */
  static final int QUEUESIZE = 1;

  public void addEventListener(MediaPlayerListener listener) {
    if (listener != null) {
      eventListeners.add(listener);
    }
  }

  private void fireEvent(MediaPlayerEvent event) {
    for (int i = 0; i < eventListeners.size(); i++) {
      eventListeners.elementAt(i).playerStopped(event);
    }
  }

  public void play(MediaReference oMediaRef) {
    // The path is stored before the check. A null or empty path leaves the status unchanged.
    fileToPlay = oMediaRef.getPath();
    if (fileToPlay != null && fileToPlay.length() > 0) {
      status = PLAYING;
      launchPlayer();
    }
  }

  /** Launch the configured external player, or the system default program, then report the player as stopped. */
  private void launchPlayer() {
    final String sExtPlayerPath = ApplicationProperties.getInstance().getValue("OTHERMEDIAPLAYER");
    final String sFileToPlay = fileToPlay;
    // The OTHERMEDIAPLAYER setting is used only if it names an existing file. Otherwise the system
    // default program for the media is launched.
    if (sExtPlayerPath != null && FileHelper.fileExist(sExtPlayerPath)) {
      // Started on its own thread so the caller does not wait on exec.
      new Thread(new Runnable() {
        public void run() {
          ProcessExec exec = new ProcessExecAdapter(1, null);
          CommandLineArgs args = new CommandLineArgs(sExtPlayerPath);

          args.appendArg(sFileToPlay);
          exec.exec(args);
        }
      }).start();
    } else {
      Program.launch(fileToPlay);
    }
    // Reached right after launching, not when playback ends. The status returns to STOPPED and
    // listeners fire at once.
    stop();
  }

  public void pause() {
    if (status == PLAYING) {
      status = PAUSED;
    }
  }

  /**
   * There is no queue here, so there is nothing to wait for.
   */
  public void stopWhenQueueEmpty() {}

  public void stop() {
    fileToPlay = null;
    status = STOPPED;
    fireEvent(new MediaPlayerEvent(this));
  }

  public int getStatus() {
    return status;
  }

  /**
   * This player shows no UI, so the editor reference is not kept.
   */
  public void setMainUI(MainEditorUI oMainUI) {}

  public String getDeviceId() {
    return DEVICEID;
  }
}
