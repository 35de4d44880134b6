package com.galretia.userinterface.players;

import java.util.EventListener;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * Interface describing object needing to receive MediaPlayerEvent.
 * </pre>
 */
public interface MediaPlayerListener extends EventListener {

  /**
   * Event to be fired when player is done playing.
   * 
   * @param e
   *          MediaPlayer needs event fired by the player.
   */
  void playerStopped(MediaPlayerEvent e);

}
