/*
 * String-keyed input parameters, kept in key order by the underlying TreeMap.
 */
package com.galretia.interfaces;

import java.util.TreeMap;

public class InputSet extends TreeMap<String, IInputParameter> {

	static final long serialVersionUID = 0L;
}
