package com.galretia.userinterface.util;

import org.eclipse.swt.widgets.Event;

/**
 * This class define an enable event
 *
 */
public final class EnableEvent extends Event {

	/**
	 * Ids of the component raising the change and of its target. value is the enabled state to
	 * apply.
	 */
	private String idSrc;
	private String idDest;
	private boolean value;
	
	/**
	 * Constructor.
	 * 
 	 * @param value : target state value
	 * @param idSrc : source component id
	 * @param idDest : target component id
	 */
	public EnableEvent(boolean value, String idSrc, String idDest) {
		this.idSrc = idSrc;
		this.idDest = idDest;
		this.value = value;
	}

	/**
	 * Gets target id
	 */
	public String getIdDest() {
		return idDest;
	}

	/**
	 * Gets source id
	 */
	public String getIdSrc() {
		return idSrc;
	}

	/**
	 * Gets value
	 */
	public boolean getValue() {
		return value;
	}
	
}
