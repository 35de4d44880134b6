package com.galretia.exceptions;

/**
 * Class for exceptions during zip creation.
 *
 */
public class ExceptionCantCreateZipFile extends GalreTiaException
{
    /**
     * Keep this fixed; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 13422404637756665L;
}
