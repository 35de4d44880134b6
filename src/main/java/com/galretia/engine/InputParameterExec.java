/*
 * An input parameter whose value text may reference other results as "$(id)". parseValueField
 * records each reference under its start position, and getValue splits the text around those
 * positions and puts in the context's result for each id. A locale-specific value, if one exists,
 * replaces the plain text. copy() clones both dependency maps.
 */
package com.galretia.engine;

import com.galretia.basetype.DataResultUnit;
import com.galretia.complextype.InputParameter;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IInputParameterExec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public final class InputParameterExec extends InputParameter implements IInputParameterExec {

	private HashMap<String, Integer> dependencies = new HashMap<String, Integer>();
	private TreeMap<Integer, String> posDependencies = new TreeMap<Integer, String>();
	private static final int DECORATIONSIZE = 3;

	public InputParameterExec copy() {
		InputParameterExec l = new InputParameterExec();
		copy(l);
		l.posDependencies = (TreeMap<Integer, String>) posDependencies.clone();
		l.dependencies = (HashMap<String, Integer>) dependencies.clone();
		return l;
	}

	public Object getValue(IExecutionContext exCtxt) {
		String val = getUnparsedValue();
		// When locale values exist, the context's locale picks the text. A missing locale entry
		// gives null, which parses to false and falls back to the inherited value.
		if (getValueForLocale().size() > 0) {
			dependencies.clear();
			posDependencies.clear();
			val = (String) getValueForLocale().get(exCtxt.getLocale());
		}
		// Example: "a$(x)b" records x at 1; the loop gives parts "a" and "b" (next start 1+1+3=5,
		// DECORATIONSIZE counting "$(" and ")"), so the result is "a" + result(x) + "b".
		if (parseValueField(val) && dependencies.size() > 0) {
			Vector<String> parts = new Vector<String>();
			int i = 0;
			int nbPart = 0;
			String depVal = null;
			for (Integer pos : posDependencies.keySet()) {
				depVal = posDependencies.get(pos);
				parts.add(val.substring(i, pos));
				i = pos + depVal.length() + DECORATIONSIZE;
				nbPart++;
			}
			parts.add(val.substring(i, val.length()));
			// A value made only of one reference, such as "$(x)", returns the result object itself
			// rather than a string, or "Unknown" if there is no result.
			if (nbPart == 1 && parts.get(0).length() == 0 && parts.get(1).length() == 0) {
				DataResultUnit depRes = exCtxt.getResult(depVal);
				return depRes != null ? depRes.getValue() : "Unknown";
			} else {
				StringBuffer value = new StringBuffer();
				Iterator<Integer> iter = posDependencies.keySet().iterator();
				int partNum = 0;
				while (iter.hasNext()) {
					value.append(parts.get(partNum));
					Integer dep = iter.next();
					DataResultUnit resVal = exCtxt.getResult(posDependencies.get(dep));
					if (resVal != null) {
						value.append(resVal.getValue().toString());
					} else {
						value.append("Unknown");
					}
					partNum++;
				}
				value.append(parts.get(partNum));
				return value.toString();
			}
		} else {
			return getValue();
		}

	}

	protected boolean parseValueField(String val) {
		if (val == null) return false;
		boolean isParsed = false;
		for (int i = 0; i != -1;) {
			i = val.indexOf("$(", i);
			if (i != -1) {
				int escapeCount = 1;
				// escapeCount is 1 plus the number of backslashes before "$(". An odd count means
				// an even number of backslashes, so the reference is parsed. "\$(x)" gives 2 and
				// is skipped, "\\$(x)" gives 3 and is parsed; the backslashes stay in the text.
				while (i - escapeCount >= 0 && val.charAt(i - escapeCount) == '\\') {
					escapeCount++;
				}
				if ((escapeCount / 2 * 2) != escapeCount) {
					int ip = val.indexOf(")", i + 2);
					if (ip != -1) {
						String fld = val.substring(i + 2, ip);
						dependencies.put(fld, new Integer(i));
						posDependencies.put(new Integer(i), fld);
						i = ip + 1;
						isParsed = true;
					} else {
						// A "$(" with no closing ")" is stepped over one character at a time.
						i++;
					}
				} else {
					// escaped "$(": skip past it
					i += 2;
				}
			}
		}
		return isParsed;
	}
	
	public void merge(InputParameterExec param) {
		// Locale values win over the plain text, and the plain text is copied unparsed.
		if (param.getValueForLocale().size() > 0)
			setValueForLocale(param.getValueForLocale());
		else
			setValue(param.getUnparsedValue());
	}
	
	public Iterator<String> getDependencies() {
		return dependencies.keySet().iterator();
	}
}
