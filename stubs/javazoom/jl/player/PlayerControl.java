/*
 * Outside code, stand-in: jlayer 1.0.1 as served by Maven Central has no javazoom.jl.player.PlayerControl.
 * This one is the audio device MP3Player hands to jlayer's Player: it plays, pauses and stops the decoded
 * sound with the status codes of IMediaPlayer (PLAYING=0, STOPPED=1, PAUSED=2).
 * The sound of each track goes to a fresh JavaSoundAudioDevice. When Java Sound offers no output line
 * (a computer without a sound card), it goes to jlayer's NullAudioDevice instead, written at the pace
 * the track plays, so that the player behaves the same.
 */
package javazoom.jl.player;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;

/**
 * Audio device controlling the play back of a jlayer Player.
 * <p>
 * Pause blocks the decoding thread inside {@link #write(short[], int, int)} until start or stop; while
 * stopped, the written sound is dropped. Player closes its device at the end of each track: the next
 * Player opening this control gets a fresh sound device.
 */
public class PlayerControl extends AudioDeviceBase {

  /** Playing (same code as IMediaPlayer.PLAYING). */
  private static final int PLAYING = 0;
  /** Stopped (same code as IMediaPlayer.STOPPED). */
  private static final int STOPPED = 1;
  /** Paused (same code as IMediaPlayer.PAUSED). */
  private static final int PAUSED = 2;

  private static final long NANOSPERSECOND = 1000000000L;
  private static final long NANOSPERMILLI = 1000000L;

  /** Current status, STOPPED at first. */
  private int status = STOPPED;

  /** Sound device of the current track. */
  private AudioDevice device;

  /** True when the sound goes to a NullAudioDevice at the pace of the track. */
  private boolean paced = false;

  /** Time (System.nanoTime) when the sound written so far has been played, for the paced device. */
  private long playedUntil = 0;

  /**
   * @return the status: 0 playing, 1 stopped, 2 paused.
   */
  public synchronized int getStatus() {
    return status;
  }

  /**
   * Play, or go on playing after a pause.
   */
  public synchronized void start() {
    status = PLAYING;
    notifyAll();
  }

  /**
   * Pause: the next write waits until start or stop.
   */
  public synchronized void pause() {
    if (status == PLAYING) {
      status = PAUSED;
    }
  }

  /**
   * Stop: wakes a paused writer, the sound written from now on is dropped.
   */
  public synchronized void stop() {
    status = STOPPED;
    notifyAll();
  }

  /**
   * Opens a fresh sound device for the track of the opening Player.
   */
  @Override
  protected void openImpl() throws JavaLayerException {
    device = new JavaSoundAudioDevice();
    device.open(getDecoder());
    paced = false;
  }

  /**
   * Closes the sound device of the track.
   */
  @Override
  protected void closeImpl() {
    device.close();
  }

  /**
   * Writes the decoded samples to the sound device, after waiting as long as the control is paused.
   */
  @Override
  protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
    synchronized (this) {
      while (status == PAUSED) {
        try {
          wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      if (status == STOPPED) {
        return;
      }
    }

    try {
      device.write(samples, offs, len);
    } catch (JavaLayerException e) {
      if (!(device instanceof JavaSoundAudioDevice)) {
        throw e;
      }
      // Java Sound offers no output line: the sound goes to the null device from now on
      device.close();
      device = new NullAudioDevice();
      device.open(getDecoder());
      device.write(samples, offs, len);
      paced = true;
      playedUntil = System.nanoTime();
    }

    if (paced) {
      keepPace(len);
    }
  }

  /**
   * Waits until the samples written to the null device would have been played.
   * 
   * @param len
   *          number of samples written, all channels together.
   */
  private synchronized void keepPace(int len) {
    Decoder decoder = getDecoder();
    long now = System.nanoTime();
    if (playedUntil < now) {
      playedUntil = now;
    }
    playedUntil += len * NANOSPERSECOND / ((long) decoder.getOutputFrequency() * decoder.getOutputChannels());

    long left = playedUntil - now;
    while (status == PLAYING && left > 0) {
      try {
        wait(left / NANOSPERMILLI, (int) (left % NANOSPERMILLI));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      left = playedUntil - System.nanoTime();
    }
  }

  @Override
  protected void flushImpl() {
    device.flush();
  }

  /**
   * @return the position of the sound device, in milliseconds.
   */
  public int getPosition() {
    return device == null ? 0 : device.getPosition();
  }
}
