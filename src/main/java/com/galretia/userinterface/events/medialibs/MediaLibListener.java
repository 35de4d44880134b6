/*
 * Callbacks for newly added library content and for library scans.
 */
package com.galretia.userinterface.events.medialibs;

import java.util.EventListener;

public interface MediaLibListener extends EventListener {

	void mediaLibContentAdded(MediaLibEvent e);
	void mediaLibScanned(MediaLibEvent e);
}
