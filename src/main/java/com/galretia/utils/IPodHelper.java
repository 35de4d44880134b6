package com.galretia.utils;

import com.galretia.datadispatcher.IPodFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class driving the shpd-net tool to manage the connected IPod.
 */
public final class IPodHelper
{

   /** Current IPod. */
   private static IPodIPhone currentIPod = null;

   /** USB information about current IPod. */
   private static USBInfo currentIPodUSBInfo = null;

   /** Current free space on current IPod. */
   private static long freeSpace;

   /** Current total space on current IPod. */
   private static long totalSpace;


   /** Shpd-net command. */
   private final static String SHAREPODEXE = "dd-shpd-net.exe";

   /** Shpd-net command to detect the connected IPod. */
   private final static String CMDGETIPOD = "enum";

   /** Shpd-net command to list all tracks on the IPod */
   private final static String CMDLIST = "list";
   
   /** Shpd-net command to add a file to the IPod*/
   private final static String CMDADD = "add";
   
   /** Shpd-net command to delete a file from the IPod */
   private final static String CMDDEL = "del";
   
   /** Shpd-net command to eject the IPod. */
   private final static String CMDEJECT = "eject";

   /** Prefix of error lines. */
   private final static String PREFIXERROR = "dd-shpd-net: ERROR: ";

   /** Prefix of the IPod/IPhone detection line */
   private final static String PREFIXENUM = "dd-shpd-net: IPod/IPhone detected: \"";
   
   /** Prefix of the IPod/IPhone OS version line */
   private final static String PREFIXOSVERSION = "dd-shpd-net: IPod/IPhone OS version: \"";
   
   /** Prefix of the IPod free space line */
   private final static String PREFIXFREE = "dd-shpd-net: free space=";
   
   /** Prefix of the IPod total space line */
   private final static String PREFIXTOTAL = "dd-shpd-net: total space=";
   
   /** Line reported when a file was added */
   private final static String PREFIXADD = "dd-shpd-net: file successfully added and data base saved";

   /** Prefix of the line reported when a file was deleted */
   private final static String PREFIXDEL = "dd-shpd-net: \"";
   /** Suffix of the line reported when a file was deleted */
   private final static String SUFFIXDEL = "\" deleted";

   /** Line reported when the IPod was ejected */
   private final static String PREFIXEJECT = "dd-shpd-net: IPod/IPhone ejected";

   /** Prefix of the track count line. */
   private final static String PREFIXLIST = "dd-shpd-net: ";
   /** Suffix of the track count line. */
   private final static String SUFFIXLIST = " tracks found";

   /** Error reported when the track already exists on the IPod. */
   private final static String PREFIXALREADYEXIST = "dd-shpd-net: ERROR: A track with the same Title, Artist and Album"
         + " already exists on your iPod";

   /** Tag separator in shpd-net output. */
   private final static String TAGSEP = " -:dd:- ";

   /** Apple Vendor ID for USB. */
   private static final int APPLE_VID = 1452;


   private IPodHelper()
   {
      // Nothing to do here
   }


   /**
    * Executes the given command line.
    * 
    * @param theCmdArgs command line to execute.
    * @return the output of the command, or null on error or interruption.
    */
   private static String execCmd(CommandLineArgs theCmdArgs)
   {
      // Captured by the anonymous adapter. Traced lines are joined with "\n", and callers split on
      // "\n" or "\r" and treat consecutive tokens as consecutive output lines.
      final StringBuffer theBuf = new StringBuffer();

      ProcessExec theExec = new ProcessExecAdapter(2, null)
      {
         @Override
         protected void doTraceLine(String theLine, int theTraceLevel)
         {
            theBuf.append(theLine + "\n");
         }
      };
      theExec.exec(theCmdArgs);

      // On error or interruption, any output already captured is dropped, so callers see null
      // rather than partial output.
      if (theExec.isError() || theExec.isInterrupted())
      {
         return null;
      }
      else
      {
         return theBuf.toString();
      }
   }


   /**
    * Launches a execution of shpd-net with the "enum" command to determine if an IPod is
    * connected.
    * 
    * @return null only if we can't find an IPod, else return the IPod.
    * 
    */
   public static IPodIPhone getIpod()
   {
      CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
            + SHAREPODEXE);

      cmd.appendArg(CMDGETIPOD);

      // Cleared before the run so that a device or space figures from an earlier call never
      // outlive a run that no longer reports them.
      resetCachedValues();

      String output = execCmd(cmd);
      if (output != null)
      {
         String[] outputTokens = output.split("[\\n\\r]");
         if (outputTokens != null && outputTokens.length > 0)
         {
            for (int i = 0; i < outputTokens.length; i++)
            {
               if (outputTokens[i].startsWith(PREFIXENUM))
               {
                  if (currentIPod == null)
                  {
                     currentIPod = new IPodIPhone();
                  }

                  // Strips the prefix and the final character, the closing quote: a line ending in
                  // `detected: "X"` gives X. At least one character must follow the prefix, or
                  // substring throws.
                  currentIPod.family = outputTokens[i].substring(PREFIXENUM.length(),
                        outputTokens[i].length() - 1);

                  // Looked up here, right after currentIPod is set, because readCurentIpodUSBInfo
                  // returns null while currentIPod is null.
                  currentIPodUSBInfo = readCurentIpodUSBInfo();
               }
               else if (outputTokens[i].startsWith(PREFIXOSVERSION))
               {
                  if (currentIPod == null)
                  {
                     currentIPod = new IPodIPhone();
                  }

                  currentIPod.osVersion = outputTokens[i].substring(PREFIXOSVERSION.length(),
                        outputTokens[i].length() - 1);
               }
               else if (outputTokens[i].startsWith(PREFIXFREE))
               {
                  String rest = outputTokens[i].substring(PREFIXFREE.length());

                  try
                  {
                     // Decimal kilobytes, so 8000000000 bytes gives 8000000. A value that does not
                     // parse leaves -1, the same "unknown" marker that resetCachedValues uses.
                     freeSpace = Long.parseLong(rest) / 1000;   // Convert bytes into kB
                  }
                  catch (NumberFormatException e)
                  {
                     freeSpace = -1;
                  }                  
               }
               else if (outputTokens[i].startsWith(PREFIXTOTAL))
               {
                  String rest = outputTokens[i].substring(PREFIXTOTAL.length());

                  try
                  {
                     totalSpace = Long.parseLong(rest) / 1000;    // Convert bytes into kB
                  }
                  catch (NumberFormatException e)
                  {
                     totalSpace = -1;
                  }                  
               }
               else if (outputTokens[i].startsWith(PREFIXERROR))
               {
                  // Error lines are queued for the user but do not stop parsing, so a device can
                  // still be detected in the same run.
                  MessageStack.getInstance().addText(outputTokens[i]);
               }
            }
         }
      }

      // With no enum or OS version line, the space figures parsed in this run are discarded too.
      if (currentIPod == null)
      {
         resetCachedValues();
      }

      return currentIPod;
   }


   /**
    * Gets the cached USB information about current IPod.
    * 
    * @return USBInfo class containing values about current IPod.
    */
   public static USBInfo getCurentIpodUSBInfo()
   {
      return currentIPodUSBInfo;
   }


   /**
    * Looks up the USB information about current IPod among the connected USB devices.
    * 
    * @return USBInfo class containing values about current IPod.
    */
   private static USBInfo readCurentIpodUSBInfo()
   {
      if (currentIPod != null)
      {
         USBInfo[] allUSBInfos = DiskProperties.getAbsolutelyAllUSBDevices();
         if (allUSBInfos != null)
         {
            for (int i = 0; i < allUSBInfos.length; i++)
            {
               // The first device listed with the Apple vendor ID wins, even if several are
               // attached.
               if (allUSBInfos[i].getVid() == APPLE_VID)
               {
                  return allUSBInfos[i];
               }
            }
         }
      }

      return null;
   }


   /**
    * Returns current IPod, null if we never tried to read it.
    * 
    * @return Returns the currentIPod.
    */
   public static IPodIPhone getCurrentIPod()
   {
      return currentIPod;
   }


   /**
    * Determines if the current IPod is indeed connected to computer.
    * 
    * @return true if current IPod is connected, false otherwise.
    */
   public static boolean isCurrentIPodConnected()
   {
      // Returns false until getIpod has found a device and its USB info. The cached id is compared
      // by equals against a fresh enumeration, so no shpd-net run is needed.
      if (currentIPod != null && currentIPodUSBInfo != null)
      {
         USBId currentId = currentIPodUSBInfo.getUSBid();
         if (currentId != null)
         {
            USBInfo[] allUSBInfos = DiskProperties.getAbsolutelyAllUSBDevices();
            if (allUSBInfos != null)
            {
               for (int i = 0; i < allUSBInfos.length; i++)
               {
                  if (allUSBInfos[i] != null && allUSBInfos[i].getUSBid() != null)
                  {
                     if (allUSBInfos[i].getUSBid().equals(currentId))
                     {
                        return true;
                     }
                  }
               }
            }
         }
      }

      return false;
   }


   /**
    * @return the freeSpace
    */
   public static long getFreeSpace()
   {
      return freeSpace;
   }


   /**
    * @return the totalSpace
    */
   public static long getTotalSpace()
   {
      return totalSpace;
   }

   /**
    * Adds a file to the IPod through shpd-net.
    * @param filePath
    * @param artist
    * @param album
    * @param title
    */
   public static boolean addFile(String filePath, String artist, String album, String title, String genre, 
         long length, int bitRate, boolean vbr, String mediaType)
   {
      // Arguments are positional: file, artist, album, title, genre, length, bit rate, vbr, media
      // type. Empty or null text is sent as "none" so later arguments never shift. getAllFiles
      // maps "none" back to "" for artist, album and title.
      CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
            + SHAREPODEXE);

      cmd.appendArg(CMDADD);
      cmd.appendArg(filePath);
      if (artist != null && artist.length() != 0)
      {
         cmd.appendArg(artist);
      }
      else
      {
         cmd.appendArg("none");
      }

      if (album != null && album.length() != 0)
      {
         cmd.appendArg(album);
      }
      else
      {
         cmd.appendArg("none");
      }

      if (title != null && title.length() != 0)
      {
         cmd.appendArg(title);
      }
      else
      {
         cmd.appendArg("none");
      }

      if (genre != null && genre.length() != 0)
      {
         cmd.appendArg(genre);
      }
      else
      {
         cmd.appendArg("none");
      }

      cmd.appendArg(Long.toString(length));
      cmd.appendArg(Long.toString(bitRate));
      cmd.appendArg(Boolean.toString(vbr));
      
      if (mediaType != null && mediaType.length() != 0)
      {
         cmd.appendArg(mediaType);
      }
      else
      {
         cmd.appendArg("none");
      }

      String output = execCmd(cmd);
      if (output != null)
      {
         String[] outputTokens = output.split("[\\n\\r]");
         if (outputTokens != null)
         {
            for (int i = 0; i < outputTokens.length; i++)
            {
               if (outputTokens[i].startsWith(PREFIXERROR))
               {
                  MessageStack.getInstance().addText(outputTokens[i]);
                  // PREFIXALREADYEXIST starts with PREFIXERROR, so it can only be tested inside
                  // this branch. A duplicate is logged and skipped, and the call then succeeds
                  // only if a success line follows.
                  if (outputTokens[i].startsWith(PREFIXALREADYEXIST))
                  {
                     continue;
                  }
                  return false;
               }
               else if (outputTokens[i].startsWith(PREFIXADD))
               {
                  // The first success line wins. Any other error line before it has already
                  // returned false.
                  return true;
               }
            }
         }
      }

      return false;
   }
   
   /**
    * The argument order differs from addFile: title, album, artist. Empty fields follow the same
    * "none" rule.
    */
   public static boolean deleteFile(String title, String album, String artist)
   {
      CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
            + SHAREPODEXE);

      cmd.appendArg(CMDDEL);
      if (title != null && title.length() != 0)
      {
         cmd.appendArg(title);
      }
      else
      {
         cmd.appendArg("none");
      }

      if (album != null && album.length() != 0)
      {
         cmd.appendArg(album);
      }
      else
      {
         cmd.appendArg("none");
      }

      if (artist != null && artist.length() != 0)
      {
         cmd.appendArg(artist);
      }
      else
      {
         cmd.appendArg("none");
      }

      String output = execCmd(cmd);
      boolean deleted = false;
      if (output != null)
      {
         String[] outputTokens = output.split("[\\n\\r]");
         if (outputTokens != null)
         {
            for (int i = 0; i < outputTokens.length; i++)
            {
               // Errors are logged without stopping the scan. Any line of the form `dd-shpd-net:
               // "..." deleted` marks success, even one that comes after an error line.
               if (outputTokens[i].startsWith(PREFIXERROR))
               {
                  MessageStack.getInstance().addText(outputTokens[i]);
                  continue;
               }
               else if (outputTokens[i].startsWith(PREFIXDEL) && outputTokens[i].endsWith(SUFFIXDEL))
               {
                  deleted = true;
               }
            }
         }
      }

      return deleted;
   }
   
   /**
    * Launches a execution of shpd-net to eject the IPod.
    * 
    * @return true if success.
    */
   public static boolean eject()
   {
      CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
            + SHAREPODEXE);

      cmd.appendArg(CMDEJECT);

      String output = execCmd(cmd);
      if (output != null)
      {
         String[] outputTokens = output.split("[\\n\\r]");
         if (outputTokens != null)
         {
            for (int i = 0; i < outputTokens.length; i++)
            {
               if (outputTokens[i].startsWith(PREFIXERROR))
               {
                  MessageStack.getInstance().addText(outputTokens[i]);
                  continue;
               }
               else if (outputTokens[i].startsWith(PREFIXEJECT))
               {
                  // After a reported eject the cache is cleared, so getCurrentIPod returns null
                  // and isCurrentIPodConnected returns false until getIpod runs again.
                  resetCachedValues();
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Erase all value that is memorised it helps to be sure that we have a complet refresh.
    */
   private static void resetCachedValues()
   {
      // For callers of getFreeSpace and getTotalSpace, -1 means unknown.
      currentIPod = null;
      currentIPodUSBInfo = null;
      freeSpace = -1;
      totalSpace = -1;
   }
   
   /**
    * Returns a list of all files that are on the IPod.
    * @return a list of all files that are on the IPod.
    */
   public static IPodFile[] getAllFiles()
   {
      // Returns an empty array when the command fails or reports no tracks, and null only when the
      // track count line does not parse. Callers must handle both.
      IPodFile[] result = new IPodFile[0];
      
      CommandLineArgs cmd = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()
            + SHAREPODEXE);

      cmd.appendArg(CMDLIST);

      String output = execCmd(cmd);
      if (output != null)
      {
         String[] outputTokens = output.split("[\\n\\r]");
         if (outputTokens != null)
         {
            int nbTracks              =    0;
            int indiceOfFirstTracks   =    0;
            for (int i = 0; i < outputTokens.length; i++)
            {
               // PREFIXERROR, PREFIXFREE and PREFIXTOTAL all start with PREFIXLIST, so they are
               // tested first. The count line also needs the " tracks found" suffix.
               if (outputTokens[i].startsWith(PREFIXERROR))
               {
                  MessageStack.getInstance().addText(outputTokens[i]);
                  continue;
               }
               else if (outputTokens[i].startsWith(PREFIXFREE))
               {
                  String rest = outputTokens[i].substring(PREFIXFREE.length());

                  try
                  {
                     freeSpace = Long.parseLong(rest) / 1000;  // Convert bytes into kB
                  }
                  catch (NumberFormatException e)
                  {
                     freeSpace = -1;
                  }                  
               }
               else if (outputTokens[i].startsWith(PREFIXTOTAL))
               {
                  String rest = outputTokens[i].substring(PREFIXTOTAL.length());

                  try
                  {
                     totalSpace = Long.parseLong(rest) / 1000; // Convert bytes into kB
                  }
                  catch (NumberFormatException e)
                  {
                     totalSpace = -1;
                  }                  
               }
               else if (outputTokens[i].startsWith(PREFIXLIST) && outputTokens[i].endsWith(SUFFIXLIST)) 
               {
                  // "dd-shpd-net: 12 tracks found" gives 12.
                  String rest = outputTokens[i].substring(PREFIXLIST.length(), outputTokens[i].length() - SUFFIXLIST.length());
                  try
                  {
                     nbTracks            =  Integer.parseInt(rest);
                     indiceOfFirstTracks =  i + 1;
                     // Scanning stops here. The next nbTracks lines are tracks, and free or total
                     // space lines printed after the count are never read.
                     break;
                  }
                  catch (NumberFormatException e)
                  {
                     MessageStack.getInstance().addException(e);
                     return null;
                  }
               }
            }
            
            if (nbTracks > 0 && indiceOfFirstTracks < outputTokens.length)
            {
               List<IPodFile> trackList = new ArrayList<IPodFile>();
               // At most nbTracks lines are read, fewer if the output ends early. Lines that do
               // not split into exactly five fields are skipped but still use up one of the
               // nbTracks slots.
               for (int i = 0, j = indiceOfFirstTracks; i < nbTracks && j < outputTokens.length; j++, i++)
               {
                  IPodFile track = new IPodFile(false);
                  
                  // The fields are artist, album, title, length and media type. TAGSEP holds no
                  // regex metacharacters, so split matches it literally.
                  String[] trackTnfos = outputTokens[j].split(TAGSEP);
                  if (trackTnfos != null && trackTnfos.length == 5)
                  {
                     // Turns the "none" placeholder back into an empty string. The media type at
                     // index 4 keeps "none" as sent.
                     if (trackTnfos[0].equals("none"))
                     {
                        trackTnfos[0] = "";
                     }
                     if (trackTnfos[1].equals("none"))
                     {
                        trackTnfos[1] = "";
                     }
                     if (trackTnfos[2].equals("none"))
                     {
                        trackTnfos[2] = "";
                     }

                     track.setArtist(trackTnfos[0]);
                     track.setAlbum(trackTnfos[1]);
                     track.setTitle(trackTnfos[2]);
                     // Built after the placeholder swap, so a track with no artist or album gives
                     // " -  - title".
                     track.setName(trackTnfos[0] + " - " + trackTnfos[1] + " - " + trackTnfos[2]);
                     track.setMediaType(trackTnfos[4]);             
                     long length = 0;
                     try
                     {
                        length = Long.parseLong(trackTnfos[3]);
                     }
                     catch (NumberFormatException e)
                     {
                        // Length given as a decimal number followed by a unit, e.g. "3,5MB"
                        String number = "";
                        String unit   = "";
                        // Digits, ',' and '.' go to the number, with ',' read as '.'; everything
                        // else goes to the unit. "3,5MB" gives 3.5 and "MB", so the length is
                        // 3500000. A space before the unit makes it " MB", which is not converted.
                        for (int k = 0; k < trackTnfos[3].length(); k++)
                        {
                           if (trackTnfos[3].charAt(k) == '0'||
                               trackTnfos[3].charAt(k) == '1'||
                               trackTnfos[3].charAt(k) == '2'||
                               trackTnfos[3].charAt(k) == '3'||
                               trackTnfos[3].charAt(k) == '4'||
                               trackTnfos[3].charAt(k) == '5'||
                               trackTnfos[3].charAt(k) == '6'||
                               trackTnfos[3].charAt(k) == '7'||
                               trackTnfos[3].charAt(k) == '8'||
                               trackTnfos[3].charAt(k) == '9'||
                               trackTnfos[3].charAt(k) == ','||
                               trackTnfos[3].charAt(k) == '.')
                           {
                              if (trackTnfos[3].charAt(k) == ',')
                              {
                                 number += ".";
                              }
                              else
                              {
                                 number += trackTnfos[3].charAt(k);
                              }
                           }
                           else
                           {
                              unit += trackTnfos[3].charAt(k);
                           }
                        }
                        
                        float floatNumber = 0;
                        try
                        {
                           floatNumber = Float.parseFloat(number);
                        }
                        catch (NumberFormatException ee)
                        {
                           // An empty number, or one with several dots such as "1.2.3", counts as
                           // 0.
                           floatNumber = 0;
                        }
                        
                        // Only MB is converted, in decimal units. Any other unit leaves the length
                        // at 0 and is only printed.
                        if (unit.equals("MB"))
                        {
                           length = (long) (floatNumber * 1000000);
                        }
                        else
                        {
                           System.out.println(unit);
                        }
                     }
                     
                     track.setLength(length);
                     
                     trackList.add(track);
                  }
               }
               
               result = trackList.toArray(new IPodFile[0]);
            }
         }
      }
      
      return result;
   }
}
