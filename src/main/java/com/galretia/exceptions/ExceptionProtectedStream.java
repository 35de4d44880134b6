package com.galretia.exceptions;

/**
 * This is an exception that is thrown when a user is trying to open a protected stream.
 *
 */
public class ExceptionProtectedStream extends GalreTiaException
{
    /**
     * Only the implicit constructor exists; details go through setMessageInfo.
     */
    private static final long serialVersionUID = -2987394484850509197L;
}
