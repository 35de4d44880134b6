/*
 * Empty ProgressListener implementation; a subclass overrides progress, progressDone or both to
 * react to a ProgressEvent.
 */
package com.galretia.events;

public class ProgressAdapter 
	implements ProgressListener {
	
/* (non-Javadoc)
 * @see com.galretia.events.ProgressListener#progress(com.galretia.events.ProgressEvent)
 */
public void progress(ProgressEvent evt) {
}

public void progressDone(ProgressEvent evt, boolean abort) {
}
}
