package com.galretia.exceptions;

import com.galretia.utils.MessageInfo;

/**
 * This is the base class for all galretia exceptions
 *
 */
public class GalreTiaException extends Exception
{

    private static final long serialVersionUID = 6804055805187799041L;

    /**
     * Null until setMessageInfo is called, so readers of its id must allow for that.
     */
    private MessageInfo messageInfo;

    public final MessageInfo getMessageInfo()
    {
        return this.messageInfo;
    }

    public final void setMessageInfo(MessageInfo m)
    {
        this.messageInfo = m;
    }

}
