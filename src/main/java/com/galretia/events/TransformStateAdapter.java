package com.galretia.events;

/**
 * Empty implementation of TransformStateListener.
 *
 */
class TransformStateAdapter implements TransformStateListener
{

    public void flowTransformed(TransformStateEvent event)
    {
        /* do nothing, overwrite if needed */
    }

    /**
     * Also receives events of unrecognised type, since TransformStateEvent.fire routes its default
     * case here.
     */
    public void itemTransformed(TransformStateEvent event)
    {
        /* do nothing, overwrite if needed */
    }

    public void walletTransformed(TransformStateEvent event)
    {
        /* do nothing, overwrite if needed */
    }
}
