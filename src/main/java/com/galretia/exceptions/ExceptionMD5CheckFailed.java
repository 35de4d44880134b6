/*
 * Subclass of GalreTiaException for failed MD5 checks; it adds no state.
 */
package com.galretia.exceptions;

public class ExceptionMD5CheckFailed extends GalreTiaException
{
    private static final long serialVersionUID = 4186485180070864643L;
}
