package com.galretia.exceptions;

/**
 * This exception (as it name mentions it) is launch when a parseMedia has fail.
 *
 */
public class ExceptionCantParseMediaFile extends GalreTiaException
{
    /**
     * Any fixed value works, but changing it breaks older serialized forms.
     */
    private static final long serialVersionUID = 1L;
}
