/*
 * Exception that stores the URL given to its only constructor and returns it unchanged from
 * getNonSilentURL. A null url is kept as null.
 */
package com.galretia.exceptions;

public class ExceptionCantAcquireLicenseSilently extends GalreTiaException
{
    private static final long serialVersionUID = -5689182644050812866L;

    private String nonSilentURL = "";

    public ExceptionCantAcquireLicenseSilently(final String url)
    {
        super();

        // Initialize the fields
        this.nonSilentURL = url;
    }

    public final String getNonSilentURL()
    {
        return this.nonSilentURL;
    }
}
