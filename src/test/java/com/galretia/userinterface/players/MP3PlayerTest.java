package com.galretia.userinterface.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.persistentmodel.medias.TestMediaFiles;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays an MP3 made by ffmpeg through MP3Player and its jlayer PlayerControl. The track is really
 * decoded; on a computer without a sound card only the sound output is jlayer's NullAudioDevice.
 */
public class MP3PlayerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 30000)
  public void playPauseAndStop() throws Exception {
    File mp3 = new File(tmp.getRoot(), "tone.mp3");
    TestMediaFiles.writeMp3(mp3, 4);

    Vector<String> audio = new Vector<String>();
    audio.add("mp3");
    MP3Player player = new MP3Player();
    // A Vector, because the stop listener may run on the player's thread while the test reads the
    // list.
    final Vector<MediaPlayerEvent> stopped = new Vector<MediaPlayerEvent>();
    player.addEventListener(new MediaPlayerListener() {
      public void playerStopped(MediaPlayerEvent e) {
        stopped.add(e);
      }
    });

    player.play(new MediaReferenceFactory(audio, null, null).newMediaReference(mp3.getPath()));
    // the play thread looks for tracks every 500 ms
    Thread.sleep(1500);
    assertEquals(IMediaPlayer.PLAYING, player.getStatus());
    Thread decoder = decodingThread();
    assertNotNull("the track is being decoded", decoder);

    player.pause();
    assertEquals(IMediaPlayer.PAUSED, player.getStatus());
    // Gives the decoder time to reach its wait in the paused control before its state is checked.
    Thread.sleep(300);
    assertEquals("the decoder waits in the paused control", Thread.State.WAITING, decoder.getState());

    player.stop();
    assertEquals(IMediaPlayer.STOPPED, player.getStatus());
    // Pause fires no stop event, so exactly one arrives, from stop().
    assertEquals(1, stopped.size());
    assertSame(player, stopped.get(0).getSource());
    // Gives the decoding thread time to leave Player.play after stop.
    Thread.sleep(300);
    assertNull("the track is no longer played", decodingThread());
  }

  /**
   * @return the thread running jlayer's Player.play, null if none.
   */
  private static Thread decodingThread() {
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : entry.getValue()) {
        if ("javazoom.jl.player.Player".equals(frame.getClassName()) && "play".equals(frame.getMethodName())) {
          return entry.getKey();
        }
      }
    }
    return null;
  }
}
