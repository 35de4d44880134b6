/*
 * Subclass of GalreTiaException for firmware download failures; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionCantDownloadFirmware extends GalreTiaException
{
    private static final long serialVersionUID = 6065538086364272096L;
}
