/*
 * Tags listeners that VideoLibEvent delivers its notifications to.
 */
package com.galretia.userinterface.events.medialibs;

public interface VideoLibListener extends MediaLibListener {

}
