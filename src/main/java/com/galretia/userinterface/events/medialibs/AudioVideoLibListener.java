/*
 * Tags listeners that AudioVideoLibEvent delivers its notifications to.
 */
package com.galretia.userinterface.events.medialibs;

public interface AudioVideoLibListener extends MediaLibListener {

}
