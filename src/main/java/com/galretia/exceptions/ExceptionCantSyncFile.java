/*
 * Subclass of GalreTiaException that TrackCopyEvent maps to ERROR_COPY or a finer copy error.
 */
package com.galretia.exceptions;

public class ExceptionCantSyncFile extends GalreTiaException
{

    private static final long serialVersionUID = 4787940191045087002L;
}
