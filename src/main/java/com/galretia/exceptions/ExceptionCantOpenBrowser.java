/*
 * Subclass of GalreTiaException for browser opening failures; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionCantOpenBrowser extends GalreTiaException
{
    private static final long serialVersionUID = 4365020652011276076L;
}
