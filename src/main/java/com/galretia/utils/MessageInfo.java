/*
 * Carries one diagnostic: a severity, an identifier, a cause text that may hold %N placeholders
 * filled from added parameters, and free-form detail lines. MessageStack renders it, passing the
 * cause through LocaleMessageManager, so a cause can be a $module.id key.
 */
package com.galretia.utils;

import java.util.ArrayList;

public class MessageInfo {
    public final static int WARNING = 0;
    public final static int INFO = 1;
    public final static int ERROR = 2;
    
    private int severity = WARNING;
    private String id = null;
    private String cause;
    private ArrayList<String> parameters = new ArrayList<String>();
    private ArrayList<String> details = new ArrayList<String>();
    
    public MessageInfo(int severity, String id, String res) {
        this.severity = severity;
        this.id = id;
        this.cause = res;
    }

    public MessageInfo(int severity, String id, String res, String detail) {
        this.severity = severity;
        this.id = id;
        this.cause = res;
        // Null or empty details are skipped here, whereas addDetail keeps whatever it is given.
        if (detail != null && detail.length() > 0) {
            this.details.add(detail);
        }
    }
    
    public final void addDetail(String detail) {
        this.details.add(detail);
    }
    
    public final void addParameter(String p) {
        parameters.add(p);
    }
    
    public final int getSeverity() {
        return severity;
    }
    
    public final String getId() {
        return id;
    }
    
    /**
     * Replaces from the highest index down, so with ten parameters "%10" is filled before "%1"
     * could turn it into the first value followed by "0".
     */
    public final String getCause() {
    	String ret = cause;
    	for (int i = parameters.size(); i > 0; --i) {
            ret = ret.replace("%" + Integer.toString(i), parameters.get(i-1));
    	}
    	return ret;
    }
    
    /**
     * Joins details with CRLF between entries and none after the last; with no details the result
     * is an empty string.
     */
    public final String getDetails() {
        String detail = "";
        for (int i = 0; i < details.size(); ++i) {
            detail += details.get(i);
            if (i < details.size() - 1) {
                detail += "\r\n";
            }
        }
        return detail;
    }

}
