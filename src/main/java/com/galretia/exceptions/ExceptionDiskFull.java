package com.galretia.exceptions;

/**
 * This exception is thrown when no space is left to write something.
 *
 */
public class ExceptionDiskFull extends GalreTiaException
{
    private static final long serialVersionUID = -3906734919753518158L;

    public ExceptionDiskFull()
    {

    }

    /**
     * The err argument is not stored; getMessage() returns null with either constructor.
     */
    public ExceptionDiskFull(String err)
    {

    }
}
