package com.galretia.basetype;

import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * One possible value of a choice input: the value and the message shown for it.
 *
 */
public final class ChoiceItem
{
	private static final String CHOICE = "Choice" ;
	private static final String IDATTRIBUTE = "id" ;
	private static final String MSGATTRIBUTE = "msg" ;

	private String displayName ;
	private String value ;

/**
 * Custom constructor.
 * 
 * @param displayName the message (or message key) shown for this choice.
 * @param value the value of this choice.
 * @param data extra data of the choice, unused (callers pass null).
 */
	public ChoiceItem(String displayName, String value, Object data)
	{
		this.displayName = displayName ;
		this.value = value ;
	}

/**
 * Get the value of this choice.
 * 
 * @return the value.
 */
	public String getValue()
	{
		return value ;
	}

/**
 * Get the message (or message key) shown for this choice.
 * 
 * @return the display name.
 */
	public String getDisplayName()
	{
		return displayName ;
	}

/**
 * Save this choice as a <code>Choice</code> XML element.
 * 
 * @param w the output stream where to write the element.
 * 
 * @throws IOException when problem occur while writing.
 */
	public void save(OutputStreamWriter w) throws IOException
	{
		w.write("\t\t\t<" + CHOICE + " " + IDATTRIBUTE + "=\"" + XMLHelper.xmlEncode(value) + "\" "
				+ MSGATTRIBUTE + "=\"" + XMLHelper.xmlEncode(displayName) + "\"/>\n") ;
	}
}
