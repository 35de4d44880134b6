/*
 * Receives every ProgressEvent through progress, and also progressDone when the event marks the
 * work as ended.
 */
package com.galretia.events;

public interface ProgressListener 
	extends StateListener {
	
	public void progress(ProgressEvent evt);
	public void progressDone(ProgressEvent evt, boolean abort);

}
