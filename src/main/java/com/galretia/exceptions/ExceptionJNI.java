/*
 * Exception whose constructor attaches a MessageInfo holding the fixed id ERR-DD-JNI001 and the
 * given text.
 */
package com.galretia.exceptions;

import com.galretia.utils.MessageInfo;

public class ExceptionJNI extends GalreTiaException
{

    private static final long serialVersionUID = 2378986754040941378L;

    public ExceptionJNI(String info)
    {
        super();
        this.setMessageInfo(new MessageInfo(2,
                "ERR-DD-JNI001", info));
    }
}
