/*
 * Describes a job change in a syncher and delivers it to listeners. The source is the syncher,
 * task is the job, and type selects which SyncherListener callback fire invokes. getSyncher
 * recovers the source only when it really is a Syncher.
 */
package com.galretia.events;

import com.galretia.engine.Syncher;
import com.galretia.interfaces.ISyncable;

import java.util.EventObject;
import java.util.Vector;

public final class SyncherEvent extends EventObject
{

    private static final long serialVersionUID = -3463246783795155178L;

    public static final int STARTJOB = 0;

    public static final int ENDJOB = 1;

    public static final int ADDEDJOB = 2;

    public static final int EMPTY = 3;

    /**
     * This STARTJOB default never survives, because the only constructor always assigns type.
     */
    private int type = SyncherEvent.STARTJOB;

    private ISyncable task;

    public SyncherEvent(Object source, ISyncable task, int type)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs a
        // non-null source.
        super(source);

        this.task = task;

        this.type = type;
    }

    public void fire(Vector<SyncherListener> listeners)
    {
        // Null entries fail the instanceof test and are skipped. A type outside 0 to 3 matches no
        // case, so no listener is called.
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) instanceof SyncherListener)
            {
                SyncherListener l = (SyncherListener) listeners.elementAt(i);
                switch (this.getType())
                {
                    case STARTJOB:
                        l.syncherStartJob(this);
                        break;
                    case ENDJOB:
                        l.syncherEndJob(this);
                        break;
                    case ADDEDJOB:
                        l.syncherAddedJob(this);
                        break;
                    case EMPTY:
                        l.syncherEmpty(this);
                        break;
                }
            }
        }
    }

    /**
     * Retrieve the type of this event.
     *
     * @return the type value.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Retrieve the event task.
     *
     * @return the event task.
     */
    public ISyncable getTask()
    {
        return task;
    }

    /**
     * Retrieve the event syncher.
     *
     * @return the event syncher.
     */
    public Syncher getSyncher()
    {
        // Stays null when the event was built with a source that is not a Syncher.
        Syncher result = null;

        if (this.getSource() instanceof Syncher)
        {
            result = (Syncher) this.getSource();
        }

        return result;
    }
}
