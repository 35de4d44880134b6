/*
 * Empty MainProgressListener implementation; a subclass overrides progress or allJobFinished as
 * needed.
 */
package com.galretia.events;

public class MainProgressAdapter 
	implements MainProgressListener {
	

	public void progress(MainProgressEvent progEvent) {
		
	}

	public void allJobFinished(MainProgressEvent progressEvent) {
		
	}

}
