/*
 * SWT event carrying a string value sent from a source id to a destination id, together with its
 * previous value.
 */
package com.galretia.userinterface.util;

import org.eclipse.swt.widgets.Event;

public final class InformationEvent extends Event {
	private String idSrc, idDest, value, oldValue;
	
	/**
	 * Takes the value first, before the ids, which differs from the field order.
	 */
	public InformationEvent(String value, String idSrc, String idDest, String oldValue)
	{
		this.idSrc = idSrc;
		this.idDest = idDest;
		this.value = value;
		this.oldValue = oldValue;
	}

	/**
	 * @return the idDest
	 */
	public String getIdDest() {
		return idDest;
	}

	/**
	 * @return the idSrc
	 */
	public String getIdSrc() {
		return idSrc;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the oldValue
	 */
	public String getOldValue() {
		return oldValue;
	}

}
