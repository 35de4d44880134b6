package com.galretia.dataoutputs.tools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * A <code>JPEGWriter</code> writes an image as a baseline JPEG, with a given quality
 * and given sampling factors of its Y, Cb and Cr components.
 *  
 */
public final class JPEGWriter
{
  private static final String JPEGMETADATA = "javax_imageio_jpeg_image_1.0";

  private static final float PERCENT = 100F;

  /**
   * Horizontal sampling factors of the Y, Cb and Cr components.
   */
  public int[] HsampFactor = {1, 1, 1};

  private final Image image;

  private final int quality;

  private final OutputStream outStream;

  private BufferedImage rgbImage;

  private ImageWriter writer;

  private ImageWriteParam param;

  private IIOMetadata metadata;

  /**
   * Construct a new instance of <code>JPEGWriter</code>.
   * @param p_image the image to write
   * @param p_quality the quality, from 0 to 100
   * @param p_outStream the stream to write the JPEG to
   */
  public JPEGWriter(final Image p_image, final int p_quality, final OutputStream p_outStream)
  {
    this.image = p_image;
    this.quality = p_quality;
    this.outStream = p_outStream;
  }

  /**
   * Prepares the image and the JPEG settings, once the sampling factors are set.
   */
  public void initDefaults()
  {
    this.rgbImage = new BufferedImage(this.image.getWidth(null), this.image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    final Graphics2D t_graphics = this.rgbImage.createGraphics();
    t_graphics.drawImage(this.image, 0, 0, null);
    t_graphics.dispose();

    this.writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    this.param = this.writer.getDefaultWriteParam();
    this.param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    this.param.setCompressionQuality(this.quality / PERCENT);
    this.metadata = this.writer.getDefaultImageMetadata(new ImageTypeSpecifier(this.rgbImage), this.param);
  }

  /**
   * Writes the JPEG to the output stream.
   * @throws IOException if the JPEG cannot be written
   */
  public void Compress() throws IOException
  {
    // set the sampling factors of the Y, Cb, Cr components in the frame header (no vertical subsampling)
    final IIOMetadataNode t_tree = (IIOMetadataNode) this.metadata.getAsTree(JPEGMETADATA);
    final NodeList t_components = t_tree.getElementsByTagName("componentSpec");
    for (int i = 0; i < t_components.getLength(); i++)
    {
      final IIOMetadataNode t_component = (IIOMetadataNode) t_components.item(i);
      t_component.setAttribute("HsamplingFactor", String.valueOf(this.HsampFactor[i]));
      t_component.setAttribute("VsamplingFactor", "1");
    }
    this.metadata.setFromTree(JPEGMETADATA, t_tree);

    final ImageOutputStream t_imageOut = ImageIO.createImageOutputStream(this.outStream);
    try
    {
      this.writer.setOutput(t_imageOut);
      this.writer.write(null, new IIOImage(this.rgbImage, null, this.metadata), this.param);
    }
    finally
    {
      t_imageOut.close();
      this.writer.dispose();
    }
  }
}
