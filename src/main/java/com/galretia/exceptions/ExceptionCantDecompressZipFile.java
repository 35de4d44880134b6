package com.galretia.exceptions;

/**
 * Class for exceptions during zip decompression.
 *
 */
public class ExceptionCantDecompressZipFile extends GalreTiaException
{
    /**
     * No constructors are declared, so message and messageInfo start null.
     */
    private static final long serialVersionUID = -8858496411670117926L;
}
