/*
 * Base media-library event that stores a source and an integer type code, and leaves to each
 * subclass which listeners in a list it notifies.
 */
package com.galretia.userinterface.events.medialibs;

import java.util.EventObject;
import java.util.Vector;

public abstract class MediaLibEvent extends EventObject {

	public static final int MEDIALIBCONTENTADDED 	= 0; // new items found
	public static final int MEDIALIBSCANNED		 	= 2;

	private int type 	= 0;
	public boolean forceBlockingRescan = false;

	public MediaLibEvent(Object w, int type) {
		super(w);
		this.type = type;
	}

	/**
	 * Subclasses walk the list in order and skip entries of other listener kinds.
	 */
	public abstract void fire(Vector<MediaLibListener> l);

	final public int getType() {
		return type;
	}

}
