/*
 * Media-library event that calls back only the AudioVideoLibListener entries of a mixed listener
 * list, choosing the callback from its type code.
 */
package com.galretia.userinterface.events.medialibs;

import java.util.Vector;

public final class AudioVideoLibEvent extends MediaLibEvent {

	private static final long	serialVersionUID	= 8900872073678483332L;

	public AudioVideoLibEvent(Object w,int type) {
		super(w,type);
	}

	public void fire(Vector<MediaLibListener> l) {
		for (int i = 0; i < l.size(); i++) {
			if (l.elementAt(i) instanceof AudioVideoLibListener) {
				final AudioVideoLibListener listener =  (AudioVideoLibListener)l.elementAt(i);
				// A type code other than the two constants matches no case, so no callback runs.
				switch(getType()) {
				case MEDIALIBCONTENTADDED:
					listener.mediaLibContentAdded(this);
					break;
				case MEDIALIBSCANNED:
					listener.mediaLibScanned(this);
					break;
				}
			}
		}
	}

}
