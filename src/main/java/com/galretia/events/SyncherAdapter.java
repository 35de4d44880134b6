/*
 * Implements every SyncherListener callback as a no-op, so a subclass can override only the job
 * notifications it needs.
 */
package com.galretia.events;

public class SyncherAdapter implements SyncherListener
{
    public SyncherAdapter()
    {
    }

    public void syncherEmpty(SyncherEvent event)
    {
        // do nothing
    }

    public void syncherEndJob(SyncherEvent event)
    {
        // do nothing
    }

    public void syncherStartJob(SyncherEvent event)
    {
        // do nothing
    }

    public void syncherAddedJob(SyncherEvent event)
    {
        // do nothing
    }
}
