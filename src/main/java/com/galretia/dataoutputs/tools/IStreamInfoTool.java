package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;

/**
 * A <code>IStreamInfoTool</code> reads the description (format, codecs, sizes...) of a stream.
 *  
 */
public interface IStreamInfoTool
{
  /**
   * Reads the description of a stream.
   * @param p_stream the stream to read
   * @return the description of the stream, or <code>null</code> when nothing can be read
   */
  MediaFileContainer getFileContainer(Stream p_stream);
}
