/*
 * Adapts SWT's Listener to a typed callback: handleEvent passes only InformationEvent instances to
 * informationReceived and ignores all other events.
 */
package com.galretia.userinterface.util;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class InformationListener implements Listener {
		
	public final void handleEvent(Event event)
	{
		if(event instanceof InformationEvent)
			informationReceived((InformationEvent)event);
	}

	public abstract void informationReceived(InformationEvent event);
}
