package com.galretia.exceptions;

/**
 * This is an exception that is thrown when the WP (Write Protect) flag has been set on a device.
 *
 */
public class ExceptionWriteProtect extends GalreTiaException
{
    /**
     * Keep this value so earlier serialized instances still deserialize.
     */
    private static final long serialVersionUID = -4723729485458491478L;
}
