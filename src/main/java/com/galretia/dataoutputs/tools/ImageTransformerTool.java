package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * An <code>ImageTransformerTool</code> is the image implementation of <code>IStreamTransformerTool</code>.
 *  
 */
public final class ImageTransformerTool implements IStreamTransformerTool
{
  private static final int PERCENT = 100;

  private static final int WAITTIME = 1;

  /**
   * <code>TRUE</code> : Use BICUBIC_INTERPOLATION, otherwise BILINEAR_INTERPOLATION.
   */
  private static final boolean MODE_HQ = true;

  /**
   * Construct a new instance of <code>ImageTransformerTool</code>.
   */
  public ImageTransformerTool()
  {
  }

  /**
   * The compression quality of the output image, between 0 and 1.
   */
  private static final float COMPRESSIONQUALITY = 0F;

  private static Object lock = new Object();
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean doTransform(
      final Stream p_streamLoadFrom,
      final Stream p_streamExportTo,
      final MediaFileContainer p_profileContainer,
      final ProgressIndicator p_progressEvent,
      final MediaFileContainer p_outFileContainer,
      final DeviceMediaConfig p_deviceMediaConfig)
  {
    synchronized (lock)
    {
      String p_outputFileReference = p_streamExportTo.getFileReference();
      if (p_outputFileReference == null)
      {
        String t_filename = FileHelper.changeFileExtension(
                                  FileHelper.getFileNameFromPath(p_streamLoadFrom.getFileReference()),
                                  p_profileContainer.getExtension() );
        p_outputFileReference = SystemProperties.getInstance().getTempPath() + t_filename;
        p_streamExportTo.setFileReference(p_outputFileReference);
      }
      
      return this.convertImage(p_streamLoadFrom.getFileReference(),
                               p_profileContainer,
                               p_outputFileReference,
                               p_progressEvent,
                               p_outFileContainer,
                               p_deviceMediaConfig);
    }
  }
  
  /**
   * Downsizes an image in several steps, halving the size at each step
   * until the target size is reached, and reports the progress.
   *
   * @param     p_sourceImage The image to resize.
   * @param     p_targetWidth The width to resize the imageFile to.
   * @param     p_targetHeight The height to resize the imageFile to.
   * @param     p_progressListener The progess listener.
   * @return    Returns a resized image.
   * @throws InterruptedException 
   */
  private BufferedImage downsizeMultiStep(final BufferedImage p_sourceImage, 
                                          final int p_targetWidth, 
                                          final int p_targetHeight, 
                                          final ProgressIndicator p_progressListener) throws InterruptedException
  {
    BufferedImage t_ResizedImage = p_sourceImage;
    
    int t_currentWidth = p_sourceImage.getWidth();
    int t_currentHeight = p_sourceImage.getHeight();

    int t_Width = t_currentWidth;
    int t_Height = t_currentHeight;

    int t_TempValue = 0;
    int t_TempProgress = 0;
    int t_TotalNumberOfSteps = 0;
    
    if (p_progressListener != null )
    { 
      // Count how many resizing steps
      do
      {
        if (t_currentWidth > p_targetWidth)
        {
          t_currentWidth = t_currentWidth / 2;
          
          // if we have now gone less than the target, use the last step
          if (t_currentWidth < p_targetWidth)
          {
            t_currentWidth = p_targetWidth;
          }
        }

        if (t_currentHeight > p_targetHeight)
        {
          t_currentHeight = t_currentHeight / 2;
          
          // if we have now gone less than the target, use the last step
          if (t_currentHeight < p_targetHeight)
          {
            t_currentHeight = p_targetHeight;
          }
        }
        
        t_TotalNumberOfSteps++;
      } 
      while ( (t_currentWidth != p_targetWidth) || (t_currentHeight != p_targetHeight) );
            
      t_currentWidth = t_Width;
      t_currentHeight = t_Height;
      
      t_TempValue = PERCENT / t_TotalNumberOfSteps;
    }
     
    do 
    {
      if (t_currentWidth > p_targetWidth) 
      {
        t_currentWidth = t_currentWidth / 2;
        
        // if we have now gone less than the target, use the last step
        if (t_currentWidth < p_targetWidth)
        {
          t_currentWidth = p_targetWidth;
        }
      }

      if (t_currentHeight > p_targetHeight) 
      {
        t_currentHeight = t_currentHeight / 2;

        // if we have now gone less than the target, use the last step
        if (t_currentHeight < p_targetHeight)
        {
          t_currentHeight = p_targetHeight;
        }
      }

      final BufferedImage tmpImg = new BufferedImage(t_currentWidth, t_currentHeight, BufferedImage.TYPE_INT_RGB);
      
      final Graphics2D g2 = tmpImg.createGraphics();
      
      if (MODE_HQ)
      {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      }
      else
      {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      }
      g2.drawImage(t_ResizedImage, 0, 0, t_currentWidth, t_currentHeight, null);
      g2.dispose();
              
      t_ResizedImage.flush();
      tmpImg.flush();
      
      t_ResizedImage = tmpImg;
      
      // propagate progress
      if ( (p_progressListener != null) && ((t_currentWidth != p_targetWidth) || (t_currentHeight != p_targetHeight)) )
      {
        t_TempProgress += t_TempValue;
        
        p_progressListener.progress(65536, t_TempProgress, 1);
        
        // let other thread work a while 
        Thread.sleep(WAITTIME);
      }
    } 
    while ( (t_currentWidth != p_targetWidth) || (t_currentHeight != p_targetHeight) );

    // return as one variable
    return t_ResizedImage;
  }

  
  /**
   * Resizes an image in a single pass with a smooth scaled instance.
   *
   * @param     imageIn The image to resize.
   * @param     p_targetWidth The width to resize the image file to.
   * @param     p_targetHeight The height to resize the imageFile to.
   * @param     p_progressListener The progess listener.
   * @return    Returns a resized image.
   */
  private BufferedImage downsizeSinglePass(final BufferedImage imageIn, 
                                           final int p_targetWidth, 
                                           final int p_targetHeight, 
                                           final ProgressIndicator p_progressListener)
  {
    BufferedImage output = new BufferedImage(p_targetWidth, p_targetHeight, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g2 = output.createGraphics();
    final Image img = imageIn.getScaledInstance(p_targetWidth, p_targetHeight, Image.SCALE_SMOOTH);
    
    g2.drawImage(img, 0, 0, p_targetWidth, p_targetHeight, null);
    g2.dispose();
    output.flush();
    
    return output;
  }
  
  /**
   * Rotate Image.
   * @param p_SrcImage Source Image.
   * @return Rotated Image.
   */
  private BufferedImage rotateImage90(final BufferedImage p_SrcImage)
  {
    final int t_Width  = p_SrcImage.getWidth();
    final int t_Height = p_SrcImage.getHeight();
    BufferedImage t_DestImage = new BufferedImage(t_Width, t_Height, p_SrcImage.getType());

    Graphics2D graphics2D = t_DestImage.createGraphics();
    graphics2D.translate(t_Width / 2, t_Height / 2);

    graphics2D.rotate(4.7123889803846900); // Math.toRadians(270)
    graphics2D.scale((float) t_Height / (float) t_Width, (float) t_Height / (float) t_Width);

    graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    graphics2D.drawImage(p_SrcImage, -t_Width / 2, -t_Height / 2, null);
    graphics2D.dispose();

    return t_DestImage;
  }

  /**
   * Change Image Type.
   * @param orig Source Image.
   * @param imageTypePreset Image Type Preset.
   * @return Final Image.
   */
  private BufferedImage transformImageMode(final BufferedImage orig, final int imageTypePreset)  
  {  
    final int w = orig.getWidth();  
    final int h = orig.getHeight();

    final BufferedImage dst = new BufferedImage(w, h, imageTypePreset);  
    final Graphics2D dstGr = dst.createGraphics();

    if (MODE_HQ)
    {
      dstGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }
    else
    {
      dstGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    dstGr.drawImage(orig, 0, 0, null);  
    dstGr.dispose();

    return dst;  
  }
  
  private BufferedImage transformImageMode(final BufferedImage orig, final int imageTypePreset, final int w, final int h)  
  {  
    final BufferedImage dst = new BufferedImage(w, h, imageTypePreset);  
    final Graphics2D dstGr = dst.createGraphics();

    if (MODE_HQ)
    {
      dstGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }
    else
    {
      dstGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    dstGr.drawImage(orig, 0, 0, w, h, null);  
    dstGr.dispose();

    return dst;  
  }

  /**
   * Converts an image from one format to another. The image is resized to fit
   * the height and the width of the output container while keeping the aspect
   * ratio of the source image.
   *
   * @param  p_StreamFromFilePath      The Source file path
   * @param  p_OutContainer            The Output Format File Container
   * @param  p_DestStreamPath          The Destination path
   * @param  p_progressListener        The progress event (this event is responsible to know if an interrupt event has been called)
   * @param  p_inContainer             The Input Format File Container
   * @param  p_deviceMediaConfig       The Device media Configuration
   * @return                           Writes and returns true if everything goes  fine.
   */
  private boolean convertImage( final String               p_StreamFromFilePath, 
                                final MediaFileContainer   p_OutContainer,
                                final String               p_DestStreamPath,
                                final ProgressIndicator    p_progressListener, 
                                final MediaFileContainer   p_inContainer,
                                final DeviceMediaConfig    p_deviceMediaConfig )
  {
    // Get an input stream
    final File t_file = new File(p_StreamFromFilePath);
    ImageInputStream t_inStream = null;
    ImageOutputStream t_outStream = null;
    
    Throwable t_rootCause = null;

    try
    {
      t_inStream = ImageIO.createImageInputStream(t_file);

      // Get an image reader
      final Iterator<ImageReader> t_imageReaders = ImageIO.getImageReaders(t_inStream);

      if (t_imageReaders.hasNext())
      {
        final ImageReader t_imageReader = t_imageReaders.next();

        // Determine format of image
        final String t_imageFormat = t_imageReader.getFormatName();
        if (t_imageFormat == null)
        {
          // Format could not be determined
          return false;
        }

        // Place image source in image reader
        t_imageReader.setInput(t_inStream, true);
        
        final Iterator<ImageWriter> t_imageWriters = ImageIO.getImageWritersByFormatName(p_OutContainer.getExtension().toLowerCase());
        
        if (t_imageWriters.hasNext())
        {
          // Content loading starting...          
          p_progressListener.progress(65536, 0L, 1);
          
          // Load content into memory
          BufferedImage tmpImg = t_imageReader.read(0);
          
          t_imageReader.dispose();
  
          // Content loading done.
          final int t_currentImageWidth = tmpImg.getWidth();
          final int t_currentImageHeight = tmpImg.getHeight();
          
          tmpImg.flush();
          
          final float aspectratioreal = ( (float) t_currentImageWidth / t_currentImageHeight );

          // Calculate resolution and aspect ratio
          int width = ( p_OutContainer.getVideoWidth() == 0 ? t_currentImageWidth : p_OutContainer.getVideoWidth() );
          int height = ( p_OutContainer.getVideoHeight() == 0 ? t_currentImageHeight : p_OutContainer.getVideoHeight() );

          final float aspectratioconfig = ( (float) width / height );

          // Keep the aspect ratio of the source image
          if (aspectratioconfig > aspectratioreal)
          {
            // Pillar Box
            // set length of image to match source aspect ratio
            width = (int) (height * aspectratioreal);
          }
          else 
          if (aspectratioconfig < aspectratioreal)
          {
            // Letter Box
            // set height of image to match source aspect ratio
            height = (int) (width / aspectratioreal);
          }
          
          BufferedImage t_PicToProcess;

          if (width < t_currentImageWidth) // down
          {
            // Use multi-step technique: start with original size, then
            // scale down in multiple passes with drawImage() until
            // the target size is reached

            // Scale the image
            t_PicToProcess = tmpImg;
            t_PicToProcess = downsizeMultiStep(t_PicToProcess, width, height, p_progressListener);
            Thread.sleep(WAITTIME);
          }
          else
          if (width > t_currentImageWidth) // up
          {
            // Scale the image
            t_PicToProcess = transformImageMode(tmpImg,
                                                BufferedImage.TYPE_INT_RGB,
                                                width,
                                                height);
          }
          else
          {
            t_PicToProcess = tmpImg;
          }
          
          // Now we can do the output
          // Get an image writer
          final ImageWriter t_imageWriter = t_imageWriters.next();
          t_outStream = ImageIO.createImageOutputStream(new File(p_DestStreamPath));
          t_imageWriter.setOutput(t_outStream);          
                    
          // Do the Java writing
          // Nexian JPG?
          if (p_OutContainer.getExtraOptions() != null &&
              p_OutContainer.getExtraOptions().contains("NEXIAJPEG") &&
              ( p_OutContainer.getExtension().equalsIgnoreCase("jpg") || 
                p_OutContainer.getExtension().equalsIgnoreCase("jpeg")) )
          {
            writeNexiaJPGImage(p_DestStreamPath,
                               p_OutContainer.getExtension(), 
                               t_PicToProcess,
                               p_OutContainer);
          }
          else // not a Nexian JPG
          {
            writeImage(t_imageWriter,
                       p_DestStreamPath,
                       p_OutContainer.getExtension(), 
                       t_PicToProcess);
          }
          
          t_imageWriter.dispose();
          t_PicToProcess.flush();
          t_PicToProcess = null;

          return true;
        } // End if (t_imageWriters.hasNext())
      } // End if (t_imageReaders.hasNext())
    }
    catch (IOException e)
    {
      t_rootCause = e;
      return false;
    }
    catch (InterruptedException e)
    {
      final LocaleMessageManager t_localeMessageManager = LocaleMessageManager.getInstance();
      final String t_errorTransformInterrupt = t_localeMessageManager.getMessage("$err.TransformInterrupt");
      final String t_uiMessage2 = t_errorTransformInterrupt;
      final MessageInfo t_messageInfo2 = new MessageInfo(2, 
                                                         "ERR-DD-INT001", 
                                                         "$err.UserInterrupt", 
                                                         t_uiMessage2);
      // Add this information to the overall MessageStack
      MessageStack.getInstance().addMessage(t_messageInfo2);
      
      final ExceptionInterrupt t_interruptException = new ExceptionInterrupt();
      t_interruptException.setMessageInfo(t_messageInfo2);
      t_interruptException.initCause(e);
      t_interruptException.fillInStackTrace();
      
      // Attach the Exception to the current progress, and notify the listener
      p_progressListener.addException(t_interruptException);
      return false;
    }
    catch (OutOfMemoryError ooe)
    {
      t_rootCause = ooe;
      return false;
    }
    catch (Exception e)
    {
      t_rootCause = e;
      return false;
    }
    finally
    {
      if (t_rootCause != null)
      {
        final LocaleMessageManager t_localeMessageManager = LocaleMessageManager.getInstance();
        final String[] t_formatArg2 = {p_DestStreamPath};
        final String t_errorCantTransformStream = t_localeMessageManager.getMessage("$err.CantTransformStream", t_formatArg2);
        final String t_uiMessage2 = t_errorCantTransformStream;
        final MessageInfo t_messageInfo2 = new MessageInfo(2, 
                                                           "ERR-DD-DTR001", 
                                                           "$err.TransformError", 
                                                           t_uiMessage2);
        // Add this information to the overall MessageStack
        MessageStack.getInstance().addMessage(t_messageInfo2);
        
        final ExceptionCantTransformStream t_cantTransformStreamException = new ExceptionCantTransformStream();
        t_cantTransformStreamException.setMessageInfo(t_messageInfo2);
        t_cantTransformStreamException.initCause(t_rootCause);
        t_cantTransformStreamException.fillInStackTrace();
        
        // Attach the Exception to the current progress, and notify the listener
        p_progressListener.addException(t_cantTransformStreamException);        
      }
      
      // Clear buffers
      if (t_inStream != null)
      {
        try
        {
          t_inStream.close();
          t_inStream = null;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (t_outStream != null)
      {
        try
        {
          t_outStream.close();
          t_outStream = null;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      
      t_rootCause = null;
      
      // Time to recover some 'lost' memory
      System.gc();
    }

    return false;
  }

  /**
   * Write Image.
   * 
   * @param p_imageWriter  : The image writer.
   * @param p_DestStreamPath  : The Destination path.
   * @param p_image_format    : The image format.
   * @param p_Image           : The image to be written.
   * @throws IOException          Exception.
   */
  private void writeImage(final ImageWriter p_imageWriter,
                          final String      p_DestStreamPath,
                          final String      p_image_format, 
                          final BufferedImage p_Image) throws IOException
  {
    if (p_image_format.equalsIgnoreCase("jpg") || 
        p_image_format.equalsIgnoreCase("jpeg"))
    {
      // Jpeg files are compressible so we can optimise the result
      // Check whether the selected writer can write compressed images (it might not be
      // able to)
      if (p_imageWriter.getDefaultWriteParam().canWriteCompressed())
      {
        // Create customized configuration
        ImageWriteParam t_outWriteParam = null;
        t_outWriteParam = new MyImageWriteParam();
                
        // Wish compression
        t_outWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Customize our configuration
        t_outWriteParam.setCompressionQuality(COMPRESSIONQUALITY);
        // Write using our configuration
        p_imageWriter.write(null, new IIOImage(p_Image, null , null), t_outWriteParam);
      } // end if
    } 
    else if ((p_image_format.equalsIgnoreCase("bmp")) && SystemProperties.getInstance().getManufacturer().equalsIgnoreCase("sandisk"))
    {
      // Convert to 16 bit RGB 565 before writing
      BufferedImage t_Output = transformImageMode(p_Image, BufferedImage.TYPE_USHORT_565_RGB);
      
      p_imageWriter.write(t_Output);
      
      t_Output.flush();
      t_Output = null;
    } 
    else
    {
      // Write image output
      p_imageWriter.write(p_Image);
    }
  }

  /**
   * Write Nexian JPG Image.
   *   
   * @param p_DestStreamPath  : The Destination path.
   * @param p_image_format    : The image format.
   * @param p_Image           : The image to be written.
   * @param p_fileContainer   : Settings for Jpg
   * @throws IOException          Exception.
   */
  private void writeNexiaJPGImage(final String              p_DestStreamPath,
                                  final String              p_image_format,
                                  BufferedImage             p_Image,
                                  final MediaFileContainer  p_fileContainer) throws IOException
  {
    final int t_ThumbSize = 60;
        
    if (p_fileContainer.isForceBlackBorders())
    {
      final int t_Width = p_Image.getWidth();
      final int t_Height = p_Image.getHeight();
      final int t_VideoWidth = p_fileContainer.getVideoWidth();
      final int t_VideoHeight = p_fileContainer.getVideoHeight();
      
      // Pad with black borders unless the image already has the target size
      if ( t_Width != t_VideoWidth    || 
           t_Height != t_VideoHeight )
      {
        // resolve the resolution mismatch
        BufferedImage t_BufferedOutputImage = new BufferedImage(t_VideoWidth,
                                                                t_VideoHeight,
                                                                p_Image.getType());
        
        Graphics2D graphics2D = t_BufferedOutputImage.createGraphics();
        
        if (MODE_HQ)
        {
          graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        else
        {
          graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
  
        graphics2D.setBackground(Color.BLACK);
        graphics2D.clearRect(0, 0, t_VideoWidth, t_VideoHeight);
        
        graphics2D.drawImage(p_Image,
                             (t_VideoWidth-t_Width) / 2,
                             (t_VideoHeight-t_Height) / 2,
                             t_Width, 
                             t_Height,
                             null);
        
        graphics2D.dispose();
        
        // memory free
        p_Image.flush();
        p_Image = null;
        graphics2D = null;
        
        p_Image = t_BufferedOutputImage;
      }
    }

    // Generate Thumb
    BufferedImage t_BufferedImageNormal = transformImageMode(p_Image, BufferedImage.TYPE_USHORT_565_RGB, t_ThumbSize, t_ThumbSize);

    // Generate Normal
    ByteArrayOutputStream t_OutTmpNormal = new ByteArrayOutputStream();
    JPEGWriter jpegWriterNormal = new JPEGWriter(p_Image, 90, t_OutTmpNormal);
    jpegWriterNormal.HsampFactor = new int[] {2, 1, 1};
    jpegWriterNormal.initDefaults();
    jpegWriterNormal.Compress();
    // destroy the temporary object
    jpegWriterNormal = null;
    
    // Generate Rotated
    BufferedImage t_BufferedImageRotated = rotateImage90(p_Image);

    ByteArrayOutputStream t_OutTmpRotated = new ByteArrayOutputStream();
    JPEGWriter jpegWriterRotated = new JPEGWriter(t_BufferedImageRotated, 90, t_OutTmpRotated);
    jpegWriterRotated.HsampFactor = new int[] {2, 1, 1};
    jpegWriterRotated.initDefaults();
    jpegWriterRotated.Compress();
    // free
    t_BufferedImageRotated.flush();
    t_BufferedImageRotated = null;
    // destroy the temporary object
    jpegWriterRotated = null;

    byte[] nor = t_OutTmpNormal.toByteArray();
    // free
    t_OutTmpNormal = null;
    FileOutputStream t_OutFile = new FileOutputStream(p_DestStreamPath);
    t_OutFile.write(nor, 0, 2);

    byte[] rot = t_OutTmpRotated.toByteArray();
    // free
    t_OutTmpRotated = null;

    // NXIF header segment
    t_OutFile.write(255);
    t_OutFile.write(232);

    t_OutFile.write(0);
    t_OutFile.write(254);  
    t_OutFile.write(78);  // 'N'
    t_OutFile.write(88);  // 'X'
    t_OutFile.write(73);  // 'I'
    t_OutFile.write(70);  // 'F'
    t_OutFile.write(0);   // '\0'
    t_OutFile.write(3);
    t_OutFile.write(0);
    t_OutFile.write(4);
    for (int i = 0; i < 26; i = i + 1) t_OutFile.write(     0);
    
    t_OutFile.write(0);
    t_OutFile.write(60);
    t_OutFile.write(0);
    t_OutFile.write(60);
    t_OutFile.write(0);
    t_OutFile.write(0);
    t_OutFile.write(28);
    t_OutFile.write(32);
    t_OutFile.write(0);
    t_OutFile.write(1);
    t_OutFile.write(0);
    t_OutFile.write(0);
    t_OutFile.write(1);
    t_OutFile.write(6);
    for (int i = 0; i < 16; i = i + 1) t_OutFile.write(     0);
    
    // SEQUENCE #1 : normal picture
    t_OutFile.write(     1 );
    t_OutFile.write(     1 );
    t_OutFile.write(     1 );
    t_OutFile.write(    64 );
    t_OutFile.write(     0 );
    t_OutFile.write(   240 );
    t_OutFile.write(     0 );
    t_OutFile.write(     0 );
    t_OutFile.write(nor.length >> 8 & 255); // normal data size
    t_OutFile.write(nor.length & 255);      // normal data size
    t_OutFile.write(     0 );
    t_OutFile.write(     1 );
    t_OutFile.write(     0 );
    t_OutFile.write(     0 );
    
    // Position of the normal picture data in the file
    final int NORMAL_DATA_OFFSET = 7466;
    
    t_OutFile.write(NORMAL_DATA_OFFSET >> 8 & 255);
    t_OutFile.write(NORMAL_DATA_OFFSET & 255);
    for (int i = 0; i < 16; i = i + 1) t_OutFile.write(     0 );
    
    // SEQUENCE #2 : rotated picture
    t_OutFile.write(     2 );
    t_OutFile.write(     1 );
    t_OutFile.write(     1 );
    t_OutFile.write(    64 );
    t_OutFile.write(     0 );
    t_OutFile.write(   240 );
    t_OutFile.write(     0 );
    t_OutFile.write(     0 );
    t_OutFile.write(rot.length >> 8 & 255); // rotated data size
    t_OutFile.write(rot.length & 255);      // rotated data size
    t_OutFile.write(     0 );
    t_OutFile.write(     1 );
    t_OutFile.write(     0 );
    t_OutFile.write(     0 );
    
    // Position of the rotated picture data in the file
    final int ROTATED_DATA_OFFSET = NORMAL_DATA_OFFSET + (nor.length + 4);
    
    t_OutFile.write(ROTATED_DATA_OFFSET >> 8 & 255);
    t_OutFile.write(ROTATED_DATA_OFFSET & 255);
    for (int i = 0; i < 140; i = i + 1) t_OutFile.write(     0 );

    short[] t_pixels = ((DataBufferUShort) t_BufferedImageNormal.getData().getDataBuffer()).getData();

    final byte[] bytearray = new byte[t_pixels.length * 2];

    for (int t = 0; t < t_pixels.length; t++) 
    {
      bytearray[t*2] = (byte) (t_pixels[t] >> 8 & 255);
      bytearray[t*2+1] = (byte) (t_pixels[t] & 255);
    }
    // free
    t_pixels = null;

    // WRITING THUMB FOR NORMAL
    t_OutFile.write(255);
    t_OutFile.write(232);
    t_OutFile.write((bytearray.length + 2) >> 8 & 255);
    t_OutFile.write((bytearray.length + 2) & 255);
    t_OutFile.write(bytearray);

    // WRITING NORMAL DATA
    t_OutFile.write(255);
    t_OutFile.write(232);
    t_OutFile.write(((nor.length + 2) >> 8) & 255);
    t_OutFile.write(((nor.length + 2)) & 255);
    t_OutFile.write(nor);

    // WRITING ROTATED
    t_OutFile.write(255);
    t_OutFile.write(232);
    t_OutFile.write(((rot.length + 2) >> 8) & 255);
    t_OutFile.write(((rot.length + 2)) & 255);
    t_OutFile.write(rot);

    // Remainder of the normal JPEG
    t_OutFile.write(nor, 2, nor.length - 2);
    // free
    t_BufferedImageNormal.flush();
    t_BufferedImageNormal = null;
    
    // close the file anyway
    t_OutFile.close();
  }
  
  /**
   * MyImageWriteParam Class.
   */
  @SuppressWarnings("all")
  public final class MyImageWriteParam extends JPEGImageWriteParam
  {
    private static final int H256 = 256;

    public MyImageWriteParam()
    {
      super(Locale.getDefault());
    }

    @Override
    public void setCompressionQuality(final float q)
    {      
      if (q < 0.0F || q > 1.0F)
      {
        throw new IllegalArgumentException("Quality out-of-bounds!");
      }
      this.compressionQuality = H256 - (q * H256);
    }
  }
}
