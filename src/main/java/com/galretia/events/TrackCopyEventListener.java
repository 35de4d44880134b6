/*
 * Callbacks that TrackCopyEvent.fire invokes for copy errors and already-existing files, plus
 * three overwrite mode constants and a resetOverwriteMode hook.
 */
package com.galretia.events;

import java.util.EventListener;

public interface TrackCopyEventListener extends EventListener
{
    static public final int MODE_OWR_PROMPT = 0;

    static public final int MODE_OWR_ALL = 1;

    static public final int MODE_SKIP_ALL = 2;

    public abstract void copyError(TrackCopyEvent event);

    public abstract void alreadyExists(TrackCopyEvent event);

    public abstract void resetOverwriteMode();
}
