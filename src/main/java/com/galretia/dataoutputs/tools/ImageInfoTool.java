package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.utils.OutputType;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A <code>ImageInfoTool</code> is the image implementation of <code>IStreamInfoTool</code>.
 *  
 */
public final class ImageInfoTool implements IStreamInfoTool
{
  /**
   * Construct a new instance of <code>ImageInfoTool</code>.
   */
  public ImageInfoTool()
  {
  }

  /**
   * {@inheritDoc}
   */
  public final MediaFileContainer getFileContainer(final Stream p_stream)
  {
    // Returns null, not a partly filled container, when the file cannot be read as an image, so
    // callers must check for null.
    final MediaFileContainer t_fileContainer = new MediaFileContainer(
        p_stream.getFileReference(), "");

    /* Now, we'll need to populate the file container with info read from the image file. 
     * Lets use the Java Image I/O library for this job. 
     */
    if (this.readImage(p_stream.getFileReference(), t_fileContainer))
    {
      // Return result
      return t_fileContainer;
    }

    // No information could be gathered
    return null;
  }

  private boolean readImage(final String p_imagePath, final MediaFileContainer p_outContainer)
  {
    // Get an input stream
    final File t_file = new File(p_imagePath);
    ImageInputStream t_inStream = null;

    try
    {
      // ImageIO returns null here when no input stream can be made for the file.
      t_inStream = ImageIO.createImageInputStream(t_file);
      if (t_inStream == null)
      {
        // File could not be opened
        return false;
      }

      // Get an image reader
      final Iterator<ImageReader> t_imageReaders = ImageIO.getImageReaders(t_inStream);

      if (t_imageReaders.hasNext())
      {
        // Only the first matching reader is tried. A file that reader cannot size fails the whole
        // call.
        final ImageReader t_imageReader = t_imageReaders.next();

        // Determine format of image
        final String t_imageFormat = t_imageReader.getFormatName();
        // The format name becomes the container extension in lower case, so a JPEG reader yields
        // "jpeg" whatever the file's own suffix is.
        if (t_imageFormat == null)
        {
          // Format could not be determined
          return false;
        }

        // Place image source in image reader
        t_imageReader.setInput(t_inStream, true);

        // Extract image info, and populate file Container
        p_outContainer.setExtension(t_imageFormat.toLowerCase());
        p_outContainer.setMediaType(OutputType.Image);
        // Only the first image in the file is measured.
        p_outContainer.setVideoWidth(t_imageReader.getWidth(0));
        p_outContainer.setVideoHeight(t_imageReader.getHeight(0));

        return true;
      }
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      // Closing here covers every path, including the early returns inside the try.
      if (t_inStream != null)
      {
        try
        {
          t_inStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // Reached when no reader recognises the stream.
    return false;
  }
}
