package com.galretia.exceptions;

/**
 * Class for exceptions during transformation of a stream.
 *
 */
public class ExceptionCantTransformStream extends GalreTiaException
{
    /**
     * Keep this fixed; a change breaks deserializing earlier instances.
     */
    private static final long serialVersionUID = -1800344323897865367L;

}
