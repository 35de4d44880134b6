/*
 * Marker type with no methods; each event's fire method tests every element against a subtype
 * before calling it.
 */
package com.galretia.events;

import java.util.EventListener;

public interface StateListener
		extends EventListener {

}
