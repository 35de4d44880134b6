package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.uimain.MainEditorUI;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * Track player implementation interface.
 * 
 * All interface methods are desribed in implementing classes.
 * </pre>
 */
public interface IMediaPlayer {

  /** Player is playing. */
  int PLAYING = 0;
  /** Player is stopped (doing nothing). */
  int STOPPED = 1;
  /** Player is paused. */
  int PAUSED = 2;

  /**
   * Add the wrapped player listener.
   * 
   * @param listener
   *          Listener
   */
  void addEventListener(MediaPlayerListener listener);

  /**
   * Start playing the referenced media.
   * 
   * @param oMediaRef
   *          Media to be play.
   */
  void play(MediaReference oMediaRef);

  /**
   * Pause playback.
   */
  void pause();

  /**
   * Stop playback.
   */
  void stop();

  /**
   * Return the current player status.
   * 
   * @return Player status (play, stop, pause)
   */
  int getStatus();

  /**
   * Set the current Top UI.
   * 
   * @param oMainUI
   *          Editor top UI.
   */
  void setMainUI(MainEditorUI oMainUI);

  /**
   * Retrive the current player device ID.
   * 
   * @return Current device ID.
   */
  String getDeviceId();
}
