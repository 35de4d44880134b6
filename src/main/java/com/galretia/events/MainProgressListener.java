/*
 * Callbacks that MainProgressEvent.fire invokes for its PROGRESS and ALLJOBFINISHED types.
 */
package com.galretia.events;

import java.util.EventListener;

public interface MainProgressListener 
	extends EventListener {
	
	public void progress(MainProgressEvent progEvt);
	public void allJobFinished(MainProgressEvent progEvt);

}
