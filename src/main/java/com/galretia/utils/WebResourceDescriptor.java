/*
 * Serializable holder for a web resource's URL and its metadata: content disposition, content
 * type, date, expiry time and file length. The URL constructor sets only the URL, so the other
 * fields start at null or zero until their setters are called.
 */
package com.galretia.utils;

import java.io.Serializable;

public class WebResourceDescriptor implements Serializable {

	/**
	 * A fixed serial version lets stored instances keep deserializing as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3249865891145942079L;
    
    private String contentDisposition;
    private String contentType;
    private long date;
    private long expires;
    private String url;
    private long fileLength;
        
    public WebResourceDescriptor(String url) {
        this.url = url;
    }

    /**
     * Copies all six fields one by one. Strings are immutable, so later setter calls on either
     * object never affect the other.
     */
    public WebResourceDescriptor(WebResourceDescriptor wrd) {
    	contentDisposition = wrd.contentDisposition;
    	contentType = wrd.contentType;
    	date = wrd.date;
    	expires = wrd.expires;
    	url = wrd.url;
    	fileLength = wrd.fileLength;
    }
    
    public final String getContentDisposition() {
        return contentDisposition;
    }

    public final String getContentType() {
        return contentType;
    }

    public final long getDate() {
        return date;
    }

    public final long getExpires() {
        return expires;
    }

    public final String getUrl() {
        return url;
    }

    public final void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
 
    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final void setExpires(long expires) {
        this.expires = expires;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

	public final long getFileLength() {
		return fileLength;
	}

	public final void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

}
