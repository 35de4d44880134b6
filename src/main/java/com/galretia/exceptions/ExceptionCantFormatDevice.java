/*
 * Subclass of GalreTiaException for device format failures; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionCantFormatDevice extends GalreTiaException
{
    private static final long serialVersionUID = -951598843364742091L;
}
