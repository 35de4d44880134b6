package com.galretia.userinterface.players;

import com.galretia.utils.SystemProperties;

/**
 * 
 * <b>Description:</b>
 * 
 * <pre>
 * Static utility class to store platform dependent lookup.
 * </pre>
 */
public final class MPlayerStatics {
  private MPlayerStatics() {}

  /**
   * Give player name.
   * 
   * @return Player name.
   */
  public static String getExecutableName() {
    // The returned name is relative: MPlayer.buildCommandLine prefixes it with the launch path.
    if (SystemProperties.isWindows()) {
      return "vlc/vlc.exe";
    } else {
      return "mplayer";
    }
  }
}
