package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.OutputType;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A <code>FFmpegInfoTool</code> is the audio and video implementation of <code>IStreamInfoTool</code>.
 * It reads the description that <code>ffmpeg -i</code> prints on its error output.
 * The codec names are ffmpeg's own, as in the device descriptions.
 */
public final class FFmpegInfoTool implements IStreamInfoTool
{
  private static final String OUTPUT = "Output #";
  private static final String DURATION = "Duration:";
  private static final String START = "start:";
  private static final String BITRATE = "bitrate:";
  private static final String KBITS = " kb/s";
  private static final String NOTAVAILABLE = "N/A";
  private static final String STREAM = "Stream #";
  private static final String AUDIO = ": Audio: ";
  private static final String VIDEO = ": Video: ";
  private static final String ATTACHEDPIC = "(attached pic)";
  private static final String HERTZ = " Hz";
  private static final String FPS = " fps";
  private static final String TBR = " tbr";
  private static final String CHANNELS = " channels";

  /** the codec tag, e.g. "(avc1 / 0x31637661)" */
  private static final Pattern FOURCC = Pattern.compile("\\(([^()\\s]{4}) / 0x[0-9A-Fa-f]+\\)");

  /** the picture size, e.g. "320x240 [SAR 1:1 DAR 4:3]" */
  private static final Pattern SIZE = Pattern.compile("^\\d+x\\d+");

  private static final int KILO = 1000;

  /**
   * Construct a new instance of <code>FFmpegInfoTool</code>.
   */
  public FFmpegInfoTool()
  {
  }

  /**
   * {@inheritDoc}
   */
  public final MediaFileContainer getFileContainer(final Stream p_stream)
  {
    final Vector<String> t_lines = new Vector<String>();
    final CommandLineArgs t_args = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + FFMpegStatics.getExecutableName());
    t_args.appendArg("-i", p_stream.getFileReference());

    final ProcessExec t_exec = new ProcessExecAdapter(ProcessExec.READ_OUTPUT_ERROR, null)
    {
      @Override
      protected void doTraceLine(final String p_line, final int p_std)
      {
        t_lines.add(p_line);
      }
    };
    // "ffmpeg -i" always exits with an error, as no output file is given: only its description matters
    t_exec.exec(t_args);

    return parse(p_stream.getFileReference(), t_lines);
  }

  /**
   * Reads the description of the input file from the error output of <code>ffmpeg -i</code>.
   * @param p_path the path of the input file
   * @param p_lines the lines of the error output
   * @return the description, or <code>null</code> when no audio or video stream is found
   */
  static MediaFileContainer parse(final String p_path, final List<String> p_lines)
  {
    final MediaFileContainer t_container = new MediaFileContainer(p_path, "");
    boolean t_hasAudio = false;
    boolean t_hasVideo = false;

    for (String t_line : p_lines)
    {
      final String t_text = t_line.trim();
      if (t_text.startsWith(OUTPUT))
      {
        break;
      }
      if (t_text.startsWith(DURATION))
      {
        readDuration(t_text, t_container);
      }
      else if (t_text.startsWith(STREAM) && t_text.contains(AUDIO) && !t_hasAudio)
      {
        readAudio(splitFields(t_text.substring(t_text.indexOf(AUDIO) + AUDIO.length())), t_container);
        t_hasAudio = true;
      }
      else if (t_text.startsWith(STREAM) && t_text.contains(VIDEO) && !t_hasVideo && !t_text.contains(ATTACHEDPIC))
      {
        readVideo(splitFields(t_text.substring(t_text.indexOf(VIDEO) + VIDEO.length())), t_container);
        t_hasVideo = true;
      }
    }

    if (t_hasVideo)
    {
      t_container.setMediaType(OutputType.Video);
    }
    else if (t_hasAudio)
    {
      t_container.setMediaType(OutputType.Audio);
    }
    else
    {
      return null;
    }

    final String t_name = new File(p_path).getName();
    if (t_name.lastIndexOf('.') >= 0)
    {
      t_container.setExtension(t_name.substring(t_name.lastIndexOf('.') + 1).toLowerCase());
    }
    return t_container;
  }

  /**
   * Reads "Duration: 00:00:02.04, start: 0.025057, bitrate: 129 kb/s".
   */
  private static void readDuration(final String p_text, final MediaFileContainer p_container)
  {
    for (String t_field : p_text.split(","))
    {
      final String t_part = t_field.trim();
      final String t_value = t_part.substring(t_part.indexOf(':') + 1).trim();
      if (t_value.startsWith(NOTAVAILABLE))
      {
        continue;
      }
      if (t_part.startsWith(DURATION))
      {
        p_container.setStreamDuration(t_value);
      }
      else if (t_part.startsWith(START))
      {
        p_container.setStreamStart(t_value);
      }
      else if (t_part.startsWith(BITRATE) && t_value.endsWith(KBITS))
      {
        p_container.setStreamBitrate(Integer.parseInt(t_value.substring(0, t_value.length() - KBITS.length())));
      }
    }
  }

  /**
   * Reads "mp3, 44100 Hz, stereo, fltp, 128 kb/s".
   */
  private static void readAudio(final List<String> p_fields, final MediaFileContainer p_container)
  {
    p_container.setAudioCodec(getFirstWord(p_fields.get(0)));
    for (int i = 1; i < p_fields.size(); i++)
    {
      final String t_field = p_fields.get(i);
      if (t_field.endsWith(HERTZ))
      {
        p_container.setAudioFreq(Integer.parseInt(t_field.substring(0, t_field.length() - HERTZ.length())));
        if (i + 1 < p_fields.size())
        {
          p_container.setAudioChannels(getChannelCount(p_fields.get(i + 1)));
        }
      }
    }
  }

  /**
   * Reads "h264 (High) (avc1 / 0x31637661), yuv420p(progressive), 320x240 [SAR 1:1 DAR 4:3], 25 fps, 25 tbr, 12800 tbn".
   */
  private static void readVideo(final List<String> p_fields, final MediaFileContainer p_container)
  {
    p_container.setVideoCodec(getFirstWord(p_fields.get(0)));
    final Matcher t_fourCC = FOURCC.matcher(p_fields.get(0));
    if (t_fourCC.find())
    {
      p_container.setFourCC(t_fourCC.group(1));
    }
    float t_tbr = 0;
    for (int i = 1; i < p_fields.size(); i++)
    {
      final String t_field = p_fields.get(i);
      if (SIZE.matcher(t_field).find())
      {
        p_container.setVideoSize(t_field);
      }
      else if (t_field.endsWith(FPS))
      {
        p_container.setVideoFramerate(getRate(t_field.substring(0, t_field.length() - FPS.length())));
      }
      else if (t_field.endsWith(TBR))
      {
        t_tbr = getRate(t_field.substring(0, t_field.length() - TBR.length()));
      }
      else if (i == 1)
      {
        // the pixel format follows the codec: "yuv420p(tv, bt709)"
        p_container.setVideoPixel(getFirstWord(t_field.replace('(', ' ')));
      }
    }
    if (p_container.getVideoFramerate() == 0)
    {
      p_container.setVideoFramerate(t_tbr);
    }
  }

  /**
   * Splits a stream description on the commas that are not within brackets.
   */
  private static List<String> splitFields(final String p_text)
  {
    final List<String> t_fields = new Vector<String>();
    int t_depth = 0;
    int t_begin = 0;
    for (int i = 0; i < p_text.length(); i++)
    {
      final char t_char = p_text.charAt(i);
      if (t_char == '(' || t_char == '[')
      {
        t_depth++;
      }
      else if (t_char == ')' || t_char == ']')
      {
        t_depth--;
      }
      else if (t_char == ',' && t_depth == 0)
      {
        t_fields.add(p_text.substring(t_begin, i).trim());
        t_begin = i + 1;
      }
    }
    t_fields.add(p_text.substring(t_begin).trim());
    return t_fields;
  }

  private static String getFirstWord(final String p_text)
  {
    return p_text.trim().split(" ")[0];
  }

  /**
   * Reads a rate such as "25", "29.97" or "1k".
   */
  private static float getRate(final String p_rate)
  {
    if (p_rate.endsWith("k"))
    {
      return Float.parseFloat(p_rate.substring(0, p_rate.length() - 1)) * KILO;
    }
    return Float.parseFloat(p_rate);
  }

  /**
   * Reads a channel layout: "mono", "stereo", "5.1(side)", "6 channels"...
   */
  private static int getChannelCount(final String p_layout)
  {
    String t_layout = p_layout;
    if (t_layout.indexOf('(') > 0)
    {
      t_layout = t_layout.substring(0, t_layout.indexOf('('));
    }
    t_layout = t_layout.trim();

    if (t_layout.endsWith(CHANNELS))
    {
      return Integer.parseInt(getFirstWord(t_layout));
    }
    if (t_layout.equals("mono"))
    {
      return 1;
    }
    if (t_layout.equals("stereo") || t_layout.equals("downmix"))
    {
      return 2;
    }
    if (t_layout.equals("quad"))
    {
      return 4;
    }
    if (t_layout.equals("hexagonal"))
    {
      return 6;
    }
    if (t_layout.equals("octagonal"))
    {
      return 8;
    }
    if (t_layout.equals("hexadecagonal"))
    {
      return 16;
    }
    // "2.1", "5.1", "7.1": the channels and the low frequency channels
    int t_count = 0;
    for (String t_part : t_layout.split("\\."))
    {
      if (!t_part.matches("\\d+"))
      {
        return 0;
      }
      t_count += Integer.parseInt(t_part);
    }
    return t_count;
  }
}
