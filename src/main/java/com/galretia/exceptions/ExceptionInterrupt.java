package com.galretia.exceptions;

/**
 * This is an exception that is thrown into a job when the user requests to stop.
 *
 */
public class ExceptionInterrupt extends GalreTiaException
{

    private static final long serialVersionUID = -3242710528013455377L;

    public ExceptionInterrupt()
    {

    }

    /**
     * The err argument is not stored; getMessage() stays null.
     */
    public ExceptionInterrupt(String err)
    {

    }

}
