/*
 * Filters SWT events so subclasses get only EnableEvent instances via enableReceived; any other
 * event is ignored.
 */
package com.galretia.userinterface.util;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class EnableListener implements Listener {

	public final void handleEvent(Event event) {
		if (event instanceof EnableEvent)
			enableReceived((EnableEvent)event);
	}

	public abstract void enableReceived(EnableEvent value);
	
}
