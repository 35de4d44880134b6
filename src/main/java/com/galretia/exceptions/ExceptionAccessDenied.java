package com.galretia.exceptions;

/**
 * This exception occurs when a need for privileged operation fails
 * Ex: access denied / permission denied exception
 *
 */
public class ExceptionAccessDenied extends GalreTiaException
{

    /**
     * Only the implicit constructor exists; attach details with setMessageInfo afterwards.
     */
    private static final long serialVersionUID = 6267393901022679114L;

}
