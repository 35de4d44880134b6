/*
 * Media-library event that calls back only the VideoLibListener entries of a mixed listener list,
 * choosing the callback from its type code.
 */
package com.galretia.userinterface.events.medialibs;

import java.util.Vector;

public final class VideoLibEvent extends MediaLibEvent {

	private static final long serialVersionUID = 810785623631171115L;

	public VideoLibEvent(Object w,int type) {
		super(w,type);
	}

	public void fire(Vector<MediaLibListener> l) {
		for (int i = 0; i < l.size(); i++) {
			if (l.elementAt(i) instanceof VideoLibListener) {
				final VideoLibListener listener =  (VideoLibListener)l.elementAt(i);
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
