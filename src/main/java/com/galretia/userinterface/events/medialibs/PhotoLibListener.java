/*
 * Tags listeners that PhotoLibEvent delivers its notifications to.
 */
package com.galretia.userinterface.events.medialibs;

public interface PhotoLibListener extends MediaLibListener {

}
