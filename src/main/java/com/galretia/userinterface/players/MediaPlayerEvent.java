package com.galretia.userinterface.players;

import java.util.EventObject;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * Class attached to events raised by the Media Players used in the editor.
 * </pre>
 */
public final class MediaPlayerEvent extends EventObject {
  /**
   * Required because EventObject is serializable.
   */
  private static final long serialVersionUID = -3583193412912162087L;

  /** Event fired when the player stop his playback work. */
  public static final int PLAYERSTOPPED = 0;

  /**
   * Create an event that has to be carried by the user to the event listener.
   * 
   * @param oSource
   *          Player fired this event.
   */
  MediaPlayerEvent(IMediaPlayer oSource) {
    // Package-private, so only players in this package create events. The source is the firing
    // player.
    super(oSource);
  }

}
