package com.galretia.exceptions;

/**
 *
 * This exception is thrown when a flow can't be identified.
 * This exception embeds the original flow id.
 *
 */
public class ExceptionFlowUnknow extends GalreTiaException
{
    private static final long serialVersionUID = -4089999628672880440L;

    /**
     * Stays 0 until setFlowId is called; no constructor sets it.
     */
    private int flowId;

    public final int getFlowId()
    {
        return this.flowId;
    }

    public final void setFlowId(int id)
    {
        this.flowId = id;
    }
}
