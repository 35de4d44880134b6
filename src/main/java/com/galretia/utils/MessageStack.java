/*
 * Writes timestamped diagnostics to a print stream while the static DEBUG flag is true; the stream
 * is System.err by default, or err.log after setLogToFile(true). Messages are rendered with their
 * localized cause, their raw cause and, above LOGLEVELNOSTACK, their details; exceptions also get
 * a stack trace at that level. One lazily created instance owns the stream and the log level. The
 * message and exception lists are static but created by the private constructor, so getInstance
 * must run before they are used.
 */
package com.galretia.utils;

import com.galretia.exceptions.GalreTiaException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

public final class MessageStack {
    /**
     * LOGLEVELNOSTACK omits message details and stack traces; any higher level includes them.
     */
    public final static int LOGLEVELNOSTACK = 0;
    public final static int LOGLEVELALL = 1;
    private final static String LOGFILENAME = "err.log";
    private final static String SEP = "------- ";
    
    private static MessageStack messageStackInstance = null;

    private static ArrayList<MessageInfo> messages = null;
    private static ArrayList<Exception> exceptions = null;
    
    // We need a lock Object to synchronise log lines
    private static final Object LOCK = new Object();
    public static boolean DEBUG = true;
    
    private int logLevel = LOGLEVELALL; 
    
    private PrintStream output = System.err;
    private MessageStack() {
        messages = new ArrayList<MessageInfo>();
        exceptions = new ArrayList<Exception>();
    }
    
    public static MessageStack getInstance() {
        if (messageStackInstance==null) {
            messageStackInstance = new MessageStack();
        }
        
        return messageStackInstance;
    }
    
    public void addMessage(MessageInfo message) {
        if (DEBUG) {
            if (output != null) {
	            // Each entry starts with CRLF, the time in milliseconds since the epoch and the
	            // separator, and the lock keeps an entry's two writes together. dumpMessage may
	            // post warnings through LocaleMessageManager, which re-enters this lock on the
	            // same thread; Java monitors are re-entrant, so this does not block, and that
	            // nested entry appears between this header and its body.
	            synchronized (LOCK) {
		            output.print("\r\n" + new Date().getTime() + ":" + SEP);
	            	output.append(dumpMessage(message));
	            }
            }
        }
    }
    
    public void addException(Exception e) {
        if (DEBUG) {
        synchronized (LOCK) {
            output.print("\r\n" + new Date().getTime() + ":" + SEP);
        	output.append(dumpException(e));
        }
        }
    }
    
    public void addText(String msg) {
    	if(DEBUG) {
            synchronized (LOCK) {
		        output.print("\r\n" + new Date().getTime() + ":" + SEP);
				output.append(msg);
	        }
    	}	
    }
    
    /**
     * Lists the stored messages between separator lines under a MESSAGES header.
     */
    public StringBuffer dumpMessages() {
        StringBuffer buf = new StringBuffer();
        buf.append(SEP).append("\t\tMESSAGES").append(SEP);
        for (int i = 0; i < messages.size(); ++i) {
            buf.append(dumpMessage(messages.get(i)));
            buf.append(SEP);
        }
        return buf;
    }
    
    /**
     * Shows the cause localized and then raw in parentheses: a cause of "$err.InvalidRessource"
     * prints its translated text followed by the key, while plain text appears twice.
     */
    private StringBuffer dumpMessage(MessageInfo mi) {
        StringBuffer buf = new StringBuffer();
        if (mi == null) return buf;
    	
        buf.append(LocaleMessageManager.getInstance().getMessage(mi.getCause()));
        buf.append("\t(").append(mi.getCause()).append(")");
        if (this.logLevel > LOGLEVELNOSTACK) {
            String detail = mi.getDetails();
            if ((detail != null) && (detail.length() > 0)) {
                buf.append("\r\n").append(detail);
            }
        }
        buf.append("\r\n");
        return buf;
    }
    
    public StringBuffer dumpExceptions() {
        StringBuffer buf = new StringBuffer();
        buf.append(SEP).append("\t\tEXCEPTIONS").append(SEP);
        for (int i = 0; i < exceptions.size(); ++i) {
            buf.append(dumpException(exceptions.get(i)));
            buf.append(SEP);
        }
        return buf;
    }
    
    private StringBuffer dumpException(Exception e) {
        StringWriter buffer = new StringWriter();
        // Exceptions carrying a MessageInfo are rendered like messages; others print their
        // getMessage() text.
        if (e instanceof GalreTiaException) {
            buffer.append(this.dumpMessage(((GalreTiaException) e).getMessageInfo()));
        } else {
            buffer.append(e.getMessage()).append("\r\n");
        }
    	if (this.logLevel > LOGLEVELNOSTACK) {
            e.printStackTrace(new PrintWriter(buffer));
            buffer.append("\r\n");
    	}
        return buffer.getBuffer();
    }
    
    public MessageInfo getLastMessage() {
        if (messages.size() > 0) {
            return messages.get(messages.size()-1);
        } else {
            return null;
        }
    }    
    
    public Exception getLastException() {
        if (exceptions.size() > 0) {
            return exceptions.get(exceptions.size()-1);
        } else {
            return null;
        }
    }
    
    
    public void clearMessages() {
        messages.clear();
    }

    /**
     * A file stream is flushed before closing; close is called on whichever stream is current.
     */
    public void close(){
	    if (this.output != null && this.output != System.err) {
		    this.output.flush();
	    }
		this.output.close();    	
    }

    /**
     * With true, an existing err.log in the working directory is deleted and a new one is opened
     * in the platform default encoding, then announced through addText, which prints only under
     * DEBUG. If the file cannot be opened, the stack trace goes to System.err and output stays
     * there.
     */
    public void setLogToFile(boolean b){
           if(b){
            File f = new File(LOGFILENAME);

            if (f.exists()){
                f.delete();
            }

            try {
            	//use default encoding for log
                this.output = new PrintStream(new File(LOGFILENAME));
            	MessageStack.getInstance().addText("Logging to " + LOGFILENAME);
            } catch (FileNotFoundException e) {	
               e.printStackTrace();
               this.output = System.err;
            }
        }else{
        	this.output = System.err;
        } 
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }


}
