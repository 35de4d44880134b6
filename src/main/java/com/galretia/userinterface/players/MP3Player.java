package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;
import javazoom.jl.player.PlayerControl;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * This class is a MP3 player used to play tracks from the track browser.
 * 
 * A background thread waits for files to play and plays them one at a time.
 * Play is appending the MP3 file to the internal list of track to be played
 * Stop is wiping out the internal list
 * </pre>
 * 
 */
public final class MP3Player implements Runnable, IMediaPlayer {
  /** Device ID describing this play device. */
  private static final String DEVICEID = "dd_internal_mp3";

  /** Wait time in ms. between each play thread scan. */
  private static final int WAITTIME = 500;
  /** Maximum track to queue between worker threads. */
  private static final int QUEUESIZE = 50;

  /** File list of file to play. */
  private ArrayBlockingQueue<String> pendingTracks = new ArrayBlockingQueue<String>(QUEUESIZE, true);
  /** Background play thrad. */
  private Thread playThread;
  /** Class that handle PLAY, STOP, PAUSE status (same status codes as IMediaPlayer). */
  private PlayerControl playerControl = new PlayerControl();
  /** This field is the list of listener to the player. */
  private Vector<MediaPlayerListener> eventListeners = new Vector<MediaPlayerListener>();

  /** Top UI reference. */
  private MainEditorUI topUI;

  /**
   * The most recent decoder. It is kept so stop() can close it from another thread.
   */
  private Player jpl;

  /**
   * Add listeners to the wrapped player.
   * 
   * @param listener
   *          MediaPlayerListener to be attached to the wrapped player.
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
   *          MediaPlayerEvent event fired by the player which is wrapping this player.
   */
  private void fireEvent(MediaPlayerEvent event) {
    for (int i = 0; i < eventListeners.size(); i++) {
      eventListeners.elementAt(i).playerStopped(event);
    }
  }

  /**
   * Queue the requested track for playing.<br>
   * Nothing is done while a track is playing.<br>
   * Player status is changed to PLAYING.<br>
   * 
   * @param oMediaRef
   *          Reference containing the URL of the media to be played.
   */
  public void play(MediaReference oMediaRef) {
    String sFileName = oMediaRef.getPath();
    // A request made while playing is dropped, not queued.
    if (playerControl.getStatus() == PLAYING) {
      return;
    } else {
      // A paused player resumes first. A new path, if given, is then queued as well.
      if (playerControl.getStatus() == PAUSED) {
        playerControl.start();
      }
      if (sFileName != null && sFileName.length() != 0) {
        if (playerControl.getStatus() == STOPPED) {
          playerControl.start();
          // A single play thread is started on first use and reused for every later track.
          if (playThread == null) {
            // Start the timer thread
            startPlayThread();
          }
        } else {
          playerControl.start();
        }
        // Queued once the status is no longer STOPPED, so that the play thread does not clear it
        try {
          // Blocks the caller once QUEUESIZE (50) tracks are pending.
          pendingTracks.put(sFileName);
        } catch (InterruptedException e) {
          // If interrupted while waiting, the track is not queued.
          return;
        }
      }
    }
  }

  /**
   * Start the background thread reading the tracks to be played.
   */
  private void startPlayThread() {
    playThread = new Thread(this);
    playThread.start();
  }

  /**
   * Player thread, used to play the MP3 file in the background.
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // bContinue is never reset. The loop ends only when the thread is interrupted during its
    // sleep.
    boolean bContinue = true;
    while (bContinue) {
      // Scan the stack of requested track
      try {
        // The queue is scanned every WAITTIME ms, so a track may start up to 500 ms after play().
        Thread.sleep(WAITTIME);
      } catch (InterruptedException e) {
        return;
      }

      // While stopped, every pending track is discarded.
      if (playerControl.getStatus() == STOPPED) {
        pendingTracks.clear();
      } else {
        String sAudioFileName = pendingTracks.poll();
        if (sAudioFileName == null) { // Nothing to play
          continue;
        }

        Exception errExc = null;
        File oAudioFile = new File(sAudioFileName);

        try {
          FileInputStream fis = new FileInputStream(oAudioFile);
          // Assigned before play() blocks, so stop() can reach this decoder.
          jpl = new Player(fis, playerControl);

          // The track is played in this thread, which waits until playing is done
          jpl.play();
        } catch (FileNotFoundException eFF) {
          errExc = eFF;
        } catch (JavaLayerException e) {
          errExc = e;
        }
        // A stop closes the player while it decodes: that is no error
        if (errExc != null && playerControl.getStatus() != STOPPED) {
          /*
           * Means something went wrong when trying to launch the player.
           * The message and dialog are created in the Display thread.
           */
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
    }
  }

  public void pause() {
    // Status stays in PlayerControl. A later play() resumes it.
    playerControl.pause();
  }

  public void stop() {
    // The status is set before closing the decoder. run() then treats the resulting failure as a
    // stop and clears the queue.
    playerControl.stop();
    if (jpl != null) {
      jpl.close();
    }
    // Fire the stopped event
    fireEvent(new MediaPlayerEvent(this));
  }

  public int getStatus() {
    // PlayerControl uses the same codes. Any unknown code is reported as STOPPED.
    switch (playerControl.getStatus()) {
      case PLAYING:
        return IMediaPlayer.PLAYING;
      case PAUSED:
        return IMediaPlayer.PAUSED;
      case STOPPED:
        return IMediaPlayer.STOPPED;
      default:
        return IMediaPlayer.STOPPED;
    }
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
    return DEVICEID;
  }
}
