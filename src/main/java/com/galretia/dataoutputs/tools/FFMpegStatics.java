package com.galretia.dataoutputs.tools;

import com.galretia.utils.SystemProperties;

/**
 * Shared facts about the ffmpeg program, which lies in the program's folder.
 *  
 */
public final class FFMpegStatics
{
  private FFMpegStatics()
  {
  }

  /**
   * Returns the file name of the ffmpeg program.
   * @return <code>ffmpeg.exe</code> on Windows, <code>ffmpeg</code> elsewhere
   */
  public static String getExecutableName()
  {
    return SystemProperties.isWindows() ? "ffmpeg.exe" : "ffmpeg";
  }
}
