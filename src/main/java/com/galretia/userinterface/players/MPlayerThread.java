package com.galretia.userinterface.players;

import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * Execute a new MPlayer player and wait until it has ended.
 * </pre>
 */
public final class MPlayerThread implements Runnable {

  /** Player handle so the class can send him an event when the playing is done. */
  private MPlayer playerHandle;
  /** Command line to be executed. */
  private CommandLineArgs cmdline;

  /**
   * Setup the internal MPlayer instance and instance handle.
   * 
   * @param line
   *          Command line to be executed (the player)
   * @param player
   *          Player instance handle so the thread can talk back.
   */
  public MPlayerThread(CommandLineArgs line, MPlayer player) {
    this.playerHandle = player;
    this.cmdline = line;
  }

  /**
   * Main running method for the playing thread.
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Runs on a pool thread of MPlayer, so it may block until the process ends.
    execMPlayer();
  }

  /**
   * Execute a new MPlayer to play the specified file and fires the closing event of player.
   * 
   * @return TRUE if ProcessExec finished without error and without interruption, else FALSE
   * 
   */
  private boolean execMPlayer() {
    // ended() fires the stopped event to the owning MPlayer once the process is over. It does not
    // change that player's status.
    ProcessExec pExe = new ProcessExecAdapter(1, null) {
      @Override
      protected void ended() {
        playerHandle.fireEvent(new MediaPlayerEvent(playerHandle));
      }
    };
    pExe.exec(cmdline);
    // True only when the process ended with neither error nor interruption.
    return !pExe.isError() && !pExe.isInterrupted();
  }

}
