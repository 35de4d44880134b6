package com.galretia.exceptions;

/**
 * This exception (as it name mentions it) is launch when a writeMedia has fail.
 *
 */
public class ExceptionCantWriteMediaFile extends GalreTiaException
{
    /**
     * Keep this value so earlier serialized instances still load.
     */
    private static final long serialVersionUID = -2657861831423817415L;
}
