/*
 * Describes one condition that tests an input, named by its id, against a value using an operator
 * code. load and save carry the three fields as attributes of a Filter XML element, with the
 * operator written as a decimal string, and toString turns the operator into a localized message
 * for display.
 */
package com.galretia.basetype;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Filter
{
	public static final int OP_CONTAIN    	= 1 ;
	public static final int OP_NOTCONTAIN 	= 2 ;
	public static final int OP_EQUAL      	= 3 ;
	public static final int OP_NOTEQUAL   	= 4 ;
	public static final int OP_MATCHREGEXP 	= 5 ;
	public static final int OP_CONTAINWORD	= 6 ;
	public static final int OP_NOTCONTAINWORD = 7 ;
	
	public static final String FILTER		= "Filter" ;
	
	public static final String INPUTATTR	= "input" ;
	public static final String OPERATORATTR	= "operator" ;
	public static final String VALUEATTR	= "value" ;
	
	/**
	 * Message keys indexed by the OP_ codes 1 to 7, so an operator outside 0 to 7 makes toString
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] OPERSTR = { "", "$ui.opContains", "$ui.opNotContains", "$ui.opEqual",
				"$ui.opNotEqual", "$ui.opMatchRegExp", "$ui.opContainsWord", "$ui.opNotContainsWord" } ;
	
	private String inputId ;
	private int operator ;
	private String value ;

	public void load(Element xmlElem)
	{
		inputId = xmlElem.getAttribute(INPUTATTR) ;
		operator = XMLHelper.getIntegerAttribute(xmlElem, OPERATORATTR) ;
		value = xmlElem.getAttribute(VALUEATTR) ;
	}
	
	public void save(Document dom, Element elem)
	{
		Element filter = dom.createElement(FILTER) ;
		filter.setAttribute(INPUTATTR, inputId) ;
		filter.setAttribute(OPERATORATTR, Integer.toString(operator)) ;
		filter.setAttribute(VALUEATTR, value) ;
		
		elem.appendChild(filter) ;
	}
	
	public String getInputId()
	{
		return inputId;
	}

	public void setInputId(String inputId)
	{
		this.inputId = inputId;
	}

	public int getOperator()
	{
		return operator;
	}

	public void setOperator(int operator)
	{
		this.operator = operator;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		String fmtMsg = LocaleMessageManager.getInstance().getMessage(OPERSTR[operator]);
		
		// Operator 1 with input "title" and value "news" yields "title", the localized
		// $ui.opContains text and "news", joined by spaces.
		return inputId + " " + fmtMsg + " " + value ;
	}

	public Filter copy()
	{
		// The fields are a String, an int and a String, so copying the references gives an
		// independent filter.
		Filter filter = new Filter() ;
		filter.inputId = inputId ;
		filter.operator = operator ;
		filter.value = value ;
		
		return filter ;
	}
}
