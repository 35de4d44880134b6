package com.galretia.interfaces;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The input set is the collection structure which are holding
 * all input parameters for a plugin. We need to keep an order
 * for the parameters to keep a standard way to set inputs.
 * This is needed because of the parameters which can be
 * dynamically created by a plugin. And so we must not renumber
 * previously associated parameters while loading the content
 * from the xml.
 * 
 *
 */
public final class InputSetExec extends TreeMap<String, IInputParameterExec> {

	/**
	 * Changing this value makes previously serialized input sets unreadable.
	 */
	private static final long serialVersionUID = -5220789475647823996L;
	
	/**
	 * Values come out in ascending key order because this is a TreeMap. String keys sort by
	 * character, so "input10" comes before "input2".
	 */
	public Iterator<IInputParameterExec> getValueIterator() {
		return values().iterator();
	}
	
}
