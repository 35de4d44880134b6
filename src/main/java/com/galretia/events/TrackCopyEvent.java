package com.galretia.events;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantSyncFile;

import java.util.EventObject;
import java.util.Vector;

/***********************************************************************************************************************
 * TrackCopyEvent class to hold event information for the track copy process.
 *
 **********************************************************************************************************************/
public final class TrackCopyEvent extends EventObject
{
    private static final long serialVersionUID = 2905476643696994270L;

    private static final int NOERROR = 0;

    public static final int ERROR_COPY = 1;

    public static final int ERROR_EXISTS = 2;

    public static final int ERROR_DISKFULL = 3;

    public static final int ERROR_DISKRO = 4;

    public static final int ERROR_ACCESS = 5;

    public static final int TODO_IGNORE = 0;

    public static final int TODO_SKIP = 0;

    public static final int TODO_RETRY = 1;

    public static final int TODO_CANCEL = 2;

    public static final int TODO_OVERWRITE = 3;

    private int type = NOERROR;

    private GalreTiaException exception;

    public int todo = TODO_IGNORE;

    private String fileName;

    /**
     * Constructor.
     *
     * @param source the source object.
     * @param type the type of the event.
     */
    public TrackCopyEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    /**
     * Consturctor.
     *
     * @param source the source object.
     * @param exception the exception.
     */
    public TrackCopyEvent(Object source, GalreTiaException exception)
    {
        super(source);
        this.exception = exception;
        // A null exception leaves type at NOERROR, and so does any exception that is not an
        // ExceptionCantSyncFile. In both cases fire then calls no listener.
        if (this.exception != null)
        {
            if (this.exception instanceof ExceptionCantSyncFile)
            {
                this.type = ERROR_COPY;
                // Only a cause of type ExceptionCantCopyFile refines the type; any other cause
                // keeps ERROR_COPY.
                Throwable cause = this.exception.getCause();
                if (cause != null
                        && cause instanceof ExceptionCantCopyFile)
                {
                    ExceptionCantCopyFile e = (ExceptionCantCopyFile) cause;
                    String id = e.getMessageInfo().getId();

                    // The message id picks the kind: ERR-DD-CPY002 gives ERROR_DISKFULL,
                    // ERR-DD-CPY003 gives ERROR_ACCESS and ERR-DD-CPY004 gives ERROR_DISKRO. Any
                    // other id gives ERROR_COPY. compareTo returns 0 only when the strings are
                    // equal.
                    if (id.compareTo("ERR-DD-CPY002") == 0)
                    {
                        this.type = ERROR_DISKFULL;
                    } else if (id.compareTo("ERR-DD-CPY003") == 0)
                    {
                        this.type = ERROR_ACCESS;
                    } else if (id.compareTo("ERR-DD-CPY004") == 0)
                    {
                        this.type = ERROR_DISKRO;
                    } else
                    {
                        this.type = ERROR_COPY;
                    }
                }
            }

        }

    }

    public void fire(Vector<TrackCopyEventListener> listeners)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.elementAt(i) instanceof TrackCopyEventListener)
            {
                TrackCopyEventListener l = (TrackCopyEventListener) listeners
                        .elementAt(i);
                // NOERROR and unknown types match no case, so the listener is skipped.
                // ERROR_EXISTS is reached only through the type constructor, because the exception
                // constructor never assigns it.
                switch (this.getType())
                {
                    case ERROR_COPY:
                    case ERROR_DISKFULL:
                    case ERROR_ACCESS:
                    case ERROR_DISKRO:
                        l.copyError(this);
                        break;
                    case ERROR_EXISTS:
                        l.alreadyExists(this);
                        break;
                }
            }
        }
    }

    public int getType()
    {
        return this.type;
    }

    public GalreTiaException getException()
    {
        return exception;
    }

    public void setException(GalreTiaException exception)
    {
        this.exception = exception;
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * No constructor sets the file name, so it stays null until this is called.
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
