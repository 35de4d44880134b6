package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.interfaces.ProgressIndicator;

/**
 * A <code>IStreamTransformerTool</code> converts a stream into the format of a device.
 *  
 */
public interface IStreamTransformerTool
{
  /**
   * Converts a stream.
   * @param p_streamLoadFrom the stream to convert
   * @param p_streamExportTo the stream to write
   * @param p_profileContainer the format to convert to
   * @param p_progressEvent the progress indicator, that also tells when the conversion is interrupted
   * @param p_inContainer the format of the stream to convert
   * @param p_deviceMediaConfig the media configuration of the device
   * @return <code>true</code> if the stream was converted; otherwise the exception is added to the progress indicator
   */
  boolean doTransform(Stream p_streamLoadFrom,
                      Stream p_streamExportTo,
                      MediaFileContainer p_profileContainer,
                      ProgressIndicator p_progressEvent,
                      MediaFileContainer p_inContainer,
                      DeviceMediaConfig p_deviceMediaConfig);
}
