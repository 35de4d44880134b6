package com.galretia.exceptions;

/**
 * This exception is thrown when an error occurs with the player.
 *
 */
public class ExceptionPlayer extends GalreTiaException
{

    /**
     * Keep this fixed; changing it breaks reading earlier serialized instances.
     */
    private static final long serialVersionUID = 1525282102043402358L;

}
