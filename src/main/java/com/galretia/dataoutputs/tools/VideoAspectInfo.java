package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;

/**
 * A frame size with its aspect ratio, plus the border and crop amounts that calcNewVideoAspectInfo
 * works out to fit another aspect ratio.
 */
public final class VideoAspectInfo
{
  private static final int ROUNDING = 16;
  
  private int width = 0; 
  private int height = 0;
  private float aspectRatio = 0;
  private int cropTop = 0;
  private int cropBottom = 0;
  private int cropLeft = 0;
  private int cropRight = 0;
  private int borderTop = 0;
  private int borderBottom = 0;
  private int borderLeft = 0;
  private int borderRight = 0;
  
  /**
   * True when the source dimension is a multiple of 16. They are set only by the container
   * constructor and never refreshed by setWidth or setHeight. The default constructor leaves both
   * true.
   */
  private boolean widthMod16 = true;
  private boolean heightMod16 = true;
  
  private boolean rotate90 = false;
  
  private boolean forceBlackBands = false;
  
  /**
   * Instantiates a new VideoAspectInfo
   **/
  public VideoAspectInfo()
  {
  }
  
  /**
   * Constructor with MediaFileContainer parameter
   * to instantize data with the input container 
   * @param p_downLoadedContainer
   */
  public VideoAspectInfo(final MediaFileContainer p_downLoadedContainer)
  {
    // Orientations 1 and 3 are the rotated ones
    this.rotate90 = (p_downLoadedContainer.getOrientation() == 3) || (p_downLoadedContainer.getOrientation() == 1);
    // A width of 0 falls back to the container's maximum width, and the height below works the
    // same way.
    this.width = p_downLoadedContainer.getVideoWidth();
    if (this.width == 0)
    {
      this.width = p_downLoadedContainer.getVideoMaxWidth();
    }
    this.height = p_downLoadedContainer.getVideoHeight();
    if (this.height == 0)
    {
      this.height = p_downLoadedContainer.getVideoMaxHeight();
    }
        
    // Example: 720 gives true, 718 gives false.
    this.widthMod16 = ((this.width % ROUNDING) == 0);
    this.heightMod16 = ((this.height % ROUNDING) == 0);

    this.forceBlackBands = p_downLoadedContainer.isForceBlackBorders();
    
    calcAspectRatio();
  }

  /**
   * Gets the crop bottom
   * @return
   */
  public final int getCropBottom()
  {
    return this.cropBottom;
  }

  /**
   * Sets the crop bottom
   * @param p_cropBottom
   */
  public final void setCropBottom(final int p_cropBottom)
  {
    this.cropBottom = p_cropBottom;
  }

  /**
   * Gets the crop left
   * @return
   */
  public final int getCropLeft()
  {
    return this.cropLeft;
  }

  /**
   * Sets the crop left
   * @param p_cropLeft
   */
  public final void setCropLeft(final int p_cropLeft)
  {
    this.cropLeft = p_cropLeft;
  }

  /**
   * Gets the crop right
   * @return
   */
  public final int getCropRight()
  {
    return this.cropRight;
  }

  /**
   * Sets the crop right
   * @param p_cropRight
   */
  public final void setCropRight(final int p_cropRight)
  {
    this.cropRight = p_cropRight;
  }

  /**
   * Gets the crop top
   * @return
   */
  public final int getCropTop()
  {
    return this.cropTop;
  }

  /**
   * Sets the crop top
   * @param p_cropTop
   */
  public final void setCropTop(final int p_cropTop)
  {
    this.cropTop = p_cropTop;
  }

  /**
   * Gets the height
   * @return
   */
  public final int getHeight()
  {
    return this.height;
  }

  /**
   * Sets the height
   * @param p_height
   */
  public final void setHeight(final int p_height)
  {
    this.height = p_height;
    calcAspectRatio();
  }

  /**
   * Gets the width
   * @return
   */
  public final int getWidth()
  {
    return this.width;
  }

  /**
   * Sets the width.
   * @param p_width the new width
   */
  public final void setWidth(final int p_width)
  {
    this.width = p_width;
    calcAspectRatio();
  }

  
  /**
   * Calc aspect ratio
   * (Shall be called any time width or height change
   */
  private void calcAspectRatio()
  {
    // With either dimension at 0 the ratio keeps its previous value, initially 0.
    if (this.width != 0 && this.height != 0)
    {
      this.aspectRatio = (float)this.width/this.height;
    }
  }
    
  /**
   * Gets the aspect ratio.
   *
   * @return the aspect ratio
   */
  public final float getAspectRatio()
  {
    return this.aspectRatio;
  }

  /**
   * Gets the border bottom.
   *
   * @return the border bottom
   */
  public final int getBorderBottom()
  {
    return this.borderBottom;
  }

  /**
   * Sets the border bottom.
   *
   * @param p_borderBottom the new border bottom
   */
  public final void setBorderBottom(final int p_borderBottom)
  {
    this.borderBottom = p_borderBottom;
  }

  /**
   * Gets the border left.
   *
   * @return the border left
   */
  public final int getBorderLeft()
  {
    return this.borderLeft;
  }

  /**
   * Sets the border left.
   *
   * @param p_borderLeft the new border left
   */
  public final void setBorderLeft(final int p_borderLeft)
  {
    this.borderLeft = p_borderLeft;
  }

  /**
   * Gets the border right.
   *
   * @return the border right
   */
  public final int getBorderRight()
  {
    return this.borderRight;
  }

  /**
   * Sets the border right.
   *
   * @param p_borderRight the new border right
   */
  public final void setBorderRight(final int p_borderRight)
  {
    this.borderRight = p_borderRight;
  }

  /**
   * Gets the border top.
   *
   * @return the border top
   */
  public final int getBorderTop()
  {
    return this.borderTop;
  }

  /**
   * Sets the border top.
   *
   * @param p_borderTop the new border top
   */
  public final void setBorderTop(final int p_borderTop)
  {
    this.borderTop = p_borderTop;
  }

  /**
   * Calculate the new video aspect info from current aspect parameters
   * @param p_targetAspectInfo main aspect parameters
   * @return final aspect parameters
   */
  public final VideoAspectInfo calcNewVideoAspectInfo(final VideoAspectInfo p_targetAspectInfo)
  {
    // Only the result gets borders and crops. This object and the target are left unchanged.
    final VideoAspectInfo t_newVideoAspectInfo = new VideoAspectInfo();
    
    t_newVideoAspectInfo.width = this.width;
    t_newVideoAspectInfo.height = this.height;
    t_newVideoAspectInfo.calcAspectRatio();
    
    int t_Target = 0;
    int t_DiffToFill = 0;
    
    // =============================================================================
    // Calculate Target
    // =============================================================================
    
    // Check if target is WIDER than input
    if (p_targetAspectInfo.aspectRatio > this.aspectRatio)
    {      
      // Example: source 720x576 (1.25), target 16:9 (1.778). round(720 / 1.778) = 405, so the gap
      // is 171. Equal ratios take neither branch and get no borders.
      t_Target = Math.round(this.width / p_targetAspectInfo.aspectRatio);
      
      if (t_Target < this.height)
      {
        // The target would fit, height wise
        
        // Get the gap
        t_DiffToFill = this.height - t_Target;
        
        // Calculate top border (round up)
        t_newVideoAspectInfo.borderTop = (int)(Math.ceil(t_DiffToFill / 2.0));
        // Borders are made even by dropping an odd remainder. Top ceil(85.5) = 86 stays 86 and
        // bottom 85 becomes 84, so the height is 576 - 86 - 84 = 406, slightly above the 405
        // target.
        t_newVideoAspectInfo.borderTop -= t_newVideoAspectInfo.borderTop % 2;
        
        // Calculate bottom border (round down)
        t_newVideoAspectInfo.borderBottom = (int)(Math.floor(t_DiffToFill / 2));
        // t_DiffToFill / 2 is already integer division, so floor changes nothing.
        t_newVideoAspectInfo.borderBottom -= t_newVideoAspectInfo.borderBottom % 2;
        
        // Resolution is source minus border
        t_newVideoAspectInfo.height = this.height - t_newVideoAspectInfo.borderTop - t_newVideoAspectInfo.borderBottom;
      }     
    }
    else if (p_targetAspectInfo.aspectRatio < this.aspectRatio)
    {      
      // In this case, we are WIDER than target
      
      t_Target = Math.round(this.height * p_targetAspectInfo.aspectRatio);
      
      if (t_Target < this.width)
      {
        // The target would fit, width wise
        
        // Get the gap
        t_DiffToFill = this.width - t_Target;
        
        // Calculate left border (round up)
        t_newVideoAspectInfo.borderLeft = (int)(Math.ceil(t_DiffToFill / 2.0));
        t_newVideoAspectInfo.borderLeft -= t_newVideoAspectInfo.borderLeft % 2;
        
        // Calculate right border (round down)
        t_newVideoAspectInfo.borderRight =  (int)(Math.floor(t_DiffToFill / 2));
        t_newVideoAspectInfo.borderRight -= t_newVideoAspectInfo.borderRight % 2;
        
        // Resolution is source minus border
        t_newVideoAspectInfo.width = this.width - t_newVideoAspectInfo.borderLeft - t_newVideoAspectInfo.borderRight;
      }     
    }
    
    // =============================================================================
    // Calculate Horizontal Crop
    // =============================================================================
    // Ensure at this point that the width is MOD2 compliant
    t_newVideoAspectInfo.width += t_newVideoAspectInfo.width % 2; 
    
    // Can we have a leftCrop issue ?
    if (this.widthMod16)
    {
      // Alignment is only attempted when the source width was a multiple of 16. A remainder above
      // 8 is padded up, for example 410 becomes 416. A remainder of 1 to 8 is cropped instead.
      int t_WidthCmod = t_newVideoAspectInfo.width;
      
      // If black borders are forced, add to width
      if (this.forceBlackBands)
      {
        // With forced bands the remainder is taken on the width plus borders, but any extension or
        // crop below still applies to the picture width only.
        t_WidthCmod += t_newVideoAspectInfo.borderLeft + t_newVideoAspectInfo.borderRight;
      }
      
      // Get the remainder
      final int t_Mod = t_WidthCmod % ROUNDING;
      
      // If we are less than 8 remaining
      // we can extend resolution
      if (  t_Mod > (ROUNDING/2) ) 
      {
        // Extend resolution to be mod 16
        t_newVideoAspectInfo.width += (ROUNDING-t_Mod);
      }
      else if (t_Mod > 0)
      {
        // Set left and right crop
        t_newVideoAspectInfo.cropLeft = t_Mod / 2;
        // Ensure left Crop is MOD2 compliant
        t_newVideoAspectInfo.cropLeft -= t_newVideoAspectInfo.cropLeft % 2;
      
        // The two crops always add up to the remainder. A remainder of 6 gives left 2 (3 made
        // even) and right 4.
        t_newVideoAspectInfo.cropRight = t_Mod - t_newVideoAspectInfo.cropLeft;
      }      
    }
      
    // =============================================================================
    // Calculate Vertical Crop
    // =============================================================================
          
    // Ensure at this point that the height is MOD2 compliant
    t_newVideoAspectInfo.height += t_newVideoAspectInfo.height % 2;
    
    // Can we have a topCrop issue ?
    if (this.heightMod16)
    {
      // In the 720x576 example the height 406 leaves a remainder of 6, so cropTop is 2 and
      // cropBottom 4, leaving 400 visible.
      int t_HeightMod = t_newVideoAspectInfo.height;
      
      // If black borders are forced, add to height
      if (this.forceBlackBands)
      {
        t_HeightMod += t_newVideoAspectInfo.borderTop + t_newVideoAspectInfo.borderBottom;
      }
      
      // Get the remainder
      final int t_Mod = t_HeightMod % ROUNDING;
      
      // If we are less than 8 remaining
      // we can extend resolution
      if ( t_Mod > (ROUNDING/2) ) 
      {
        // Extend resolution to be mod 16
        t_newVideoAspectInfo.height += (ROUNDING-t_Mod);
      }
      else if (t_Mod > 0)
      {
        // Set top and bottom crop
        t_newVideoAspectInfo.cropTop = t_Mod / 2;
        // Ensure TopCrop is MOD2 compliant
        t_newVideoAspectInfo.cropTop -= t_newVideoAspectInfo.cropTop % 2;
            
        t_newVideoAspectInfo.cropBottom = t_Mod - t_newVideoAspectInfo.cropTop;
      }     
    }
    
    return t_newVideoAspectInfo;
  }
  
  /**
   * Returns true if input video is rotated
   * @return 
   */
  public final boolean isRotate90()
  {
    return this.rotate90;
  }
}
