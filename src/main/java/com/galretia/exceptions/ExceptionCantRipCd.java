package com.galretia.exceptions;

/**
 * This exception is thrown when a CD can't be ripped.
 *
 */
public class ExceptionCantRipCd extends GalreTiaException
{
    /**
     * There is no message constructor; callers describe the failure through setMessageInfo.
     */
    private static final long serialVersionUID = -8835871699065030662L;
}
