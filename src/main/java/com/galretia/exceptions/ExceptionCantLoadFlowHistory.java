package com.galretia.exceptions;

/**
 * Class for exceptions during flow history  loading.
 *
 */
public class ExceptionCantLoadFlowHistory extends GalreTiaException
{
    /**
     * Keep this fixed so previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 9189820628219719951L;
}
