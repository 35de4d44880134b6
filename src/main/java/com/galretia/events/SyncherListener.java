package com.galretia.events;

import java.util.EventListener;

/**
 * Receives syncher job notifications; SyncherEvent.fire calls exactly one of these per event,
 * chosen by its type.
 */
public interface SyncherListener extends EventListener
{
    /**
     * Listener when a job starts.
     *
     * @param event the SyncherEvent event
     */
    public abstract void syncherStartJob(SyncherEvent event);

    /**
     * Listener when a job ends.
     *
     * @param event the SyncherEvent event
     */
    public abstract void syncherEndJob(SyncherEvent event);

    /**
     * Listener when the syncher is empty.
     *
     * @param event the SyncherEvent event
     */
    public abstract void syncherEmpty(SyncherEvent event);

    /**
     * Listener when a job is added to the syncher.
     *
     * @param event the SyncherEvent event
     */
    public abstract void syncherAddedJob(SyncherEvent event);
}
