/*
 * Converts one stream into a file by building an ffmpeg command line from the target profile and
 * running it, reporting progress from ffmpeg's output lines. doTransform picks the output path,
 * then appends the input, the audio options, either -vn or the video options, the profile's extra
 * options and finally the output path, because ffmpeg applies output options to the file named
 * after them. While ffmpeg runs, each line with a time= position becomes a percentage of the
 * input's duration, and any other line is kept as the last message. Interruption is checked before
 * failure; both delete the partial output, push a message and an exception onto the progress
 * indicator, and return false.
 */
package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A <code>FFmpegTransformerTool</code> is the audio and video implementation of <code>IStreamTransformerTool</code>.
 * It converts the stream with the ffmpeg program, with the settings of the target format.
 */
public class FFmpegTransformerTool implements IStreamTransformerTool
{
  private static final int PERCENT = 100;

  private static final int SECINHOUR = 3600;

  private static final int SECINMIN = 60;

  /** the position reached, in the progress lines: "size= 32kB time=00:00:02.01 bitrate=..." */
  private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

  /**
   * Construct a new instance of <code>FFmpegTransformerTool</code>.
   */
  public FFmpegTransformerTool()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean doTransform(
      final Stream p_streamLoadFrom,
      final Stream p_streamExportTo,
      final MediaFileContainer p_profileContainer,
      final ProgressIndicator p_progressEvent,
      final MediaFileContainer p_inContainer,
      final DeviceMediaConfig p_deviceMediaConfig)
  {
    // A path already set on the export stream is kept; only a null one is replaced by a temp file
    // carrying the input's name with the profile's extension.
    String t_outputPath = p_streamExportTo.getFileReference();
    if (t_outputPath == null)
    {
      final String t_filename = FileHelper.changeFileExtension(
                                  FileHelper.getFileNameFromPath(p_streamLoadFrom.getFileReference()),
                                  p_profileContainer.getExtension() );
      t_outputPath = SystemProperties.getInstance().getTempPath() + t_filename;
      // The chosen path is written back so the caller can find the converted file.
      p_streamExportTo.setFileReference(t_outputPath);
    }

    final CommandLineArgs t_args = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + FFMpegStatics.getExecutableName());
    // -y lets ffmpeg overwrite an existing output file without asking.
    t_args.appendArg("-y").appendArg("-i", p_streamLoadFrom.getFileReference());
    appendAudioOptions(t_args, p_profileContainer);
    // An audio-only target drops every video stream with -vn, so no video options are added for
    // it.
    if (p_profileContainer.getMediaType() == OutputType.Audio)
    {
      t_args.appendArg("-vn");
    }
    else
    {
      appendVideoOptions(t_args, p_profileContainer, p_inContainer, p_deviceMediaConfig);
    }
    // The profile's extra options come after the generated ones and just before the output path.
    t_args.appendStringAsArgs(p_profileContainer.getExtraOptions());
    t_args.appendArg(t_outputPath);

    // A duration of zero or less, when the input description has none, turns off progress
    // reporting but not the conversion.
    final float t_duration = p_inContainer.getStreamDuration();
    // A one-element array is used because the anonymous class below can only capture final locals;
    // it holds the latest line that was not a progress line.
    final String[] t_lastMessage = new String[1];
    final ProcessExec t_exec = new ProcessExecAdapter(ProcessExec.READ_OUTPUT_ERROR, p_progressEvent)
    {
      @Override
      protected void doTraceLine(final String p_line, final int p_std)
      {
        final Matcher t_time = TIME.matcher(p_line);
        if (!t_time.find())
        {
          t_lastMessage[0] = p_line;
        }
        else if (t_duration > 0)
        {
          final float t_position = Integer.parseInt(t_time.group(1)) * SECINHOUR
                                   + Integer.parseInt(t_time.group(2)) * SECINMIN
                                   + Float.parseFloat(t_time.group(3));
          // The position is hours*3600 + minutes*60 + seconds; with a 120 s input and
          // time=00:01:30.50 it gives 90.5*100/120 = 75.4, cast to 75, and it is capped at 100
          // when ffmpeg reports a time past the described duration.
          p_progressEvent.progress(65536, Math.min(PERCENT, (long) (t_position * PERCENT / t_duration)), 1);
        }
      }
    };
    final boolean t_done = t_exec.exec(t_args);

    // Interruption is tested first so a user stop is not reported as a conversion error; the
    // half-written output is removed either way.
    if (t_exec.isInterrupted() || p_progressEvent.isInterrupted())
    {
      FileHelper.fileDelete(t_outputPath);
      final String t_uiMessage = LocaleMessageManager.getInstance().getMessage("$err.TransformInterrupt");
      final MessageInfo t_messageInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", t_uiMessage);
      MessageStack.getInstance().addMessage(t_messageInfo);

      final ExceptionInterrupt t_interruptException = new ExceptionInterrupt();
      t_interruptException.setMessageInfo(t_messageInfo);
      t_interruptException.fillInStackTrace();
      p_progressEvent.addException(t_interruptException);
      return false;
    }

    // A run counts as failed when exec returns false or the process reports an error, even if some
    // output was written.
    if (!t_done || t_exec.isError())
    {
      FileHelper.fileDelete(t_outputPath);
      final String[] t_formatArg = {p_streamLoadFrom.getFileReference()};
      final String t_uiMessage = LocaleMessageManager.getInstance().getMessage("$err.CantTransformStream", t_formatArg);
      final MessageInfo t_messageInfo = new MessageInfo(2, "ERR-DD-DTR001", "$err.TransformError", t_uiMessage);
      if (t_lastMessage[0] != null)
      {
        // ffmpeg's last message tells why
        t_messageInfo.addDetail(t_lastMessage[0]);
      }
      MessageStack.getInstance().addMessage(t_messageInfo);

      final ExceptionCantTransformStream t_cantTransformStreamException = new ExceptionCantTransformStream();
      t_cantTransformStreamException.setMessageInfo(t_messageInfo);
      t_cantTransformStreamException.fillInStackTrace();
      p_progressEvent.addException(t_cantTransformStreamException);
      return false;
    }

    // Success is reported only when the run was neither interrupted nor failed.
    return true;
  }

  /**
   * Adds the audio codec, bitrate (of an audio-only target), frequency and channels of the target.
   */
  private void appendAudioOptions(final CommandLineArgs p_args, final MediaFileContainer p_target)
  {
    // Each option is added only when the profile sets it; an empty or zero value leaves the choice
    // to ffmpeg.
    if (p_target.getAudioCodec() != null && p_target.getAudioCodec().length() > 0)
    {
      p_args.appendArg("-acodec", p_target.getAudioCodec());
    }
    // The stream bitrate is in kb/s and is used only for audio-only targets, e.g. 128 becomes "-ab
    // 128k".
    if (p_target.getMediaType() == OutputType.Audio && p_target.getStreamBitrate() > 0)
    {
      p_args.appendArg("-ab", p_target.getStreamBitrate() + "k");
    }
    if (p_target.getAudioFreq() > 0)
    {
      p_args.appendArg("-ar", String.valueOf(p_target.getAudioFreq()));
    }
    if (p_target.getAudioChannels() > 0)
    {
      p_args.appendArg("-ac", String.valueOf(p_target.getAudioChannels()));
    }
  }

  /**
   * Adds the video codec, FourCC, frame rate, picture size and pixel format of the target.
   */
  private void appendVideoOptions(final CommandLineArgs p_args,
                                  final MediaFileContainer p_target,
                                  final MediaFileContainer p_input,
                                  final DeviceMediaConfig p_config)
  {
    if (p_target.getVideoCodec() != null && p_target.getVideoCodec().length() > 0)
    {
      p_args.appendArg("-vcodec", p_target.getVideoCodec());
    }
    if (p_target.getFourCC() != null && p_target.getFourCC().length() > 0)
    {
      p_args.appendArg("-vtag", p_target.getFourCC());
    }
    if (p_target.getVideoFramerate() > 0)
    {
      p_args.appendArg("-r", String.valueOf(p_target.getVideoFramerate()));
    }
    appendVideoGeometry(p_args, p_target, p_input, p_config);
    if (p_target.getVideoPixel() != null && p_target.getVideoPixel().length() > 0)
    {
      p_args.appendArg("-pix_fmt", p_target.getVideoPixel());
    }
  }

  /**
   * Adds the picture size of the target. When the size of the input is known, the picture keeps
   * its aspect: the device configuration's aspect "0" fills the screen by cropping the picture,
   * otherwise the whole picture is scaled into the screen, with black bands unless the target refuses them.
   */
  private void appendVideoGeometry(final CommandLineArgs p_args,
                                   final MediaFileContainer p_target,
                                   final MediaFileContainer p_input,
                                   final DeviceMediaConfig p_config)
  {
    final VideoAspectInfo t_target = new VideoAspectInfo(p_target);
    final VideoAspectInfo t_input = new VideoAspectInfo(p_input);
    // Without an aspect ratio on either side no filter can be computed, so only the fixed target
    // size is passed, and nothing when that size is empty.
    if (t_target.getAspectRatio() == 0 || t_input.getAspectRatio() == 0)
    {
      if (p_target.getVideoSize().length() > 0)
      {
        p_args.appendArg("-s", p_target.getVideoSize());
      }
      return;
    }

    String t_filter;
    int t_width;
    int t_height;
    if (DeviceMediaConfig.ASPECTMODEFULLSCREEN.equals(p_config.getProperty(OutputType.Video, DeviceMediaConfig.ASPECTMODEATTRIBUTE)))
    {
      // cut the borders of the picture that do not fit the aspect of the screen
      final VideoAspectInfo t_cut = t_input.calcNewVideoAspectInfo(t_target);
      // The crop size is clipped so the cropped area stays inside the input, e.g. an input 640
      // wide with a left border of 80 and a cut width of 580 crops 560.
      t_filter = "crop=" + Math.min(t_cut.getWidth(), t_input.getWidth() - t_cut.getBorderLeft())
                 + ":" + Math.min(t_cut.getHeight(), t_input.getHeight() - t_cut.getBorderTop())
                 + ":" + t_cut.getBorderLeft() + ":" + t_cut.getBorderTop();
      t_width = t_target.getWidth();
      t_height = t_target.getHeight();
      t_filter += ",scale=" + t_width + ":" + t_height;
    }
    else
    {
      // scale the picture into the screen, cut it to the rounded size, add the black bands
      final VideoAspectInfo t_fit = t_target.calcNewVideoAspectInfo(t_input);
      // The visible size is the scaled size minus the crops on both sides, and it is what the crop
      // filter keeps.
      t_width = t_fit.getWidth() - t_fit.getCropLeft() - t_fit.getCropRight();
      t_height = t_fit.getHeight() - t_fit.getCropTop() - t_fit.getCropBottom();
      t_filter = "scale=" + t_fit.getWidth() + ":" + t_fit.getHeight()
                 + ",crop=" + t_width + ":" + t_height + ":" + t_fit.getCropLeft() + ":" + t_fit.getCropTop();
      // The pad grows the picture by the borders of both sides and places it at the left and top
      // borders.
      if (p_target.isForceBlackBorders())
      {
        t_width += t_fit.getBorderLeft() + t_fit.getBorderRight();
        t_height += t_fit.getBorderTop() + t_fit.getBorderBottom();
        t_filter += ",pad=" + t_width + ":" + t_height + ":" + t_fit.getBorderLeft() + ":" + t_fit.getBorderTop() + ":black";
      }
    }

    // transpose=1 turns the picture clockwise for a clockwise portrait target, 2 turns it the
    // other way, and width and height swap so -s matches the turned picture.
    if (t_target.isRotate90())
    {
      // a portrait target gets the picture turned a quarter
      t_filter += ",transpose=" + (p_target.getOrientation() == MediaFileContainer.ORIENTATION_PORTRAIT_CW ? 1 : 2);
      final int t_swap = t_width;
      t_width = t_height;
      t_height = t_swap;
    }
    // -s takes the final size, after any pad and quarter turn.
    p_args.appendArg("-vf", t_filter).appendArg("-s", t_width + "x" + t_height);
  }
}
