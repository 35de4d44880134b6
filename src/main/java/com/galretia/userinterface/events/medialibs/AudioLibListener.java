/*
 * Tags listeners that AudioLibEvent delivers its notifications to.
 */
package com.galretia.userinterface.events.medialibs;

public interface AudioLibListener extends MediaLibListener {

}
