/*
 * Subclass of GalreTiaException for device eject failures; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionCantEjectDevice extends GalreTiaException
{
    private static final long serialVersionUID = -6071440605108690539L;
}
