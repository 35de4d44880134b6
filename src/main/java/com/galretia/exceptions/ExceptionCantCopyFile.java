package com.galretia.exceptions;

/**
 * Exception for a file that can't be copied.
 *
 */
public class ExceptionCantCopyFile extends GalreTiaException
{
    /**
     * TrackCopyEvent reads this exception's message id when it is the cause of an
     * ExceptionCantSyncFile.
     */
    private static final long serialVersionUID = -3208991936931414677L;
}
