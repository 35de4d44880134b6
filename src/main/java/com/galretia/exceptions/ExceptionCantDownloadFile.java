/*
 * Download failure exception. Its public httpStatus stays 0 unless set.
 */
package com.galretia.exceptions;

public class ExceptionCantDownloadFile extends GalreTiaException
{
    private static final long serialVersionUID = 7103163894606243091L;

    public int httpStatus = 0;
}
