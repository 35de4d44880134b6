package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;

/**
 * A StreamToolFactory is a Factory.
 * 
 * This Class is the responsible to instantiate all sorts of convertion tools for all sorts of stream
 * (Video, audio, images...).
 * For an image stream, the tool is <code>ImageTransformerTool</code>
 * and not <code>FFmpegTransformerTool</code>.
 */
public final class StreamToolFactory    
{
/**
 * Construct a new instance of <code>StreamToolFactory</code>.
 */
  
private StreamToolFactory ()
  {
    
    
  }

  /**
   * Fabric for all type of <code>IStreamTransformerTool</code>.
   * @param p_stream the stream
   * @param p_profileContainer the stream's profile container
   * @return a StreamTransformerTool instance (either video or image instance)
   */
  public static IStreamTransformerTool newTransformerTool(final Stream p_stream,
                                                          final MediaFileContainer p_profileContainer)
  {
    // The tool depends only on the profile's target extension. p_stream is not consulted, so
    // converting to an image extension always uses ImageTransformerTool, whatever the source is.
    return getTransformerToolFromFormat(p_profileContainer);
  }
 
  
   
  /**
   * Returns a  <code>{@link IStreamTransformerTool}</code>  from a source stream
   * This method only depends on the format of the stream and not on the stream
   * content(so we know nothing about the source encoding). 
   */
  private static IStreamTransformerTool getTransformerToolFromFormat(final MediaFileContainer p_fileContainer)
  {     
    if (AllowedExtensions.containsImage( p_fileContainer.getExtension(), true ))
    {
      // A new instance is returned on every call, which is why ImageTransformerTool serialises its
      // work through a static lock.
      return new ImageTransformerTool();
    }
    else
    {
      // Default Transformation Tool : handle video and audio 
      return new FFmpegTransformerTool();
    }
  }
  
  /**
   * Fabric for all type of <code>IStreamInfoTool</code>.
   * @param p_stream a stream
   * @return a StreamInfoTool instance 
   */
  public static IStreamInfoTool newInfoTool(final Stream p_stream)
  {
    return getInfoToolFromStream(p_stream);
  }
  /**
   * Returns a  <code>{@link IStreamInfoTool}</code>  from a source stream. 
   * <ul>
   *   <li>To get information, from a video stream or an audio stream FFmpeg is used.</li>
   *   <li>To get information, from an image stream, an internal Java Based system is used.</li>
   * </ul>
   */
  private static IStreamInfoTool getInfoToolFromStream(final Stream p_stream)
  {
    // Unlike the transformer choice, the info tool is picked from the source file reference, not
    // from a profile extension.
    if (FileHelper.isImage (p_stream.getFileReference()))
     {
       return new ImageInfoTool();
     }
     else
     {
       // Default Info tool
       return new FFmpegInfoTool();
     }
   }
 
}
