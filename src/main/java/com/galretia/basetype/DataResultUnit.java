package com.galretia.basetype;

import org.w3c.dom.Document;

/**
 * Document Data representation.
 * <p>
 * <p>A flow request result is transfored into an execution context containing several data. 
 * <p>Each data is mapped to an output defined by the associated data source. Usually, this 
 * is done during the Device update process.
 * <p>This data model associate a value to this particular output name. It could contain an 
 * {@link Object} value, {@link String}, {@link int} or an associated {@link Stream}!
 * 
 * 
 */
public class DataResultUnit
{
	/**
	 * Holds whatever the constructor received. Numbers are boxed, so callers test it with
	 * instanceof.
	 */
	private Object value ;
	private String dataName ;
	/**
	 * Independent of value; stays null unless setDataImage is called.
	 */
	private Document dataImage ;

/**
 * Custom constructor.
 * 
 * @param value any {@link Object}.
 */
	public DataResultUnit(Object value)
	{
		this.value = value ;
	}

/**
 * Custom constructor.
 * 
 * @param sValue any {@link String}.
 */
	public DataResultUnit(String sValue)
	{
		value = sValue ;
	}

/**
 * Custom constructor.
 * 
 * @param iValue any {@link int}.
 */
	public DataResultUnit(int iValue)
	{
		// Boxed so getValue returns an Integer.
		value = new Integer(iValue) ;
	}

/**
 * Custom constructor.
 * 
 * @param fValue any {@link float}.
 */
	public DataResultUnit(float fValue)
	{
		// Boxed so getValue returns a Float.
		value = new Float(fValue) ;
	}
	
/**
 * Custom constructor.
 * 
 * @param svg any {@link SVGDocProto}.
 */
	public DataResultUnit(SVGDocProto svg)
	{
		value = svg ;
	}
	
/**
 * Custom constructor.
 * 
 * @param is any {@link Stream}.
 */
	public DataResultUnit(Stream is)
	{
		value = is ;
	}

/**
 * Get the internal data value.
 * <p>
 * Return as an {@link Object}. It could be a {@link String}, a {@link int} 
 * or a {@link Stream}...
 * 
 * @return data contained.
 */
	public final Object getValue()
	{
		return value ;
	}

/**
 * Get a {@link String} representation.
 * 
 * @return data in a {@link String} format.
 */
	public final String toString()
	{
		// Delegates to the held value, so value must not be null here.
		return value.toString() ;
	}
	
/**
 * Get the data name.
 * <p>
 * <p>This is the name of the data source.
 * 
 * @return data name.
 */
	public final String getDataName()
	{
		return dataName ;
	}

/**
 * Custom setter.
 * <p>
 * <p>Set the data name value. It is used by all data retrieving process to correctly
 * map data resource id with associated output.
 * 
 * @param dataName the data name/id of the data source.
 */
	public final void setDataName(String dataName)
	{
		// The name used to match this value to the output of its data source.
		this.dataName = dataName ;
	}

/**
 * Custom setter.
 * <p>
 * <p>To use to store an XML {@link Document}.
 * 
 * @param dataImage the image for this data source if any.
 */
	public final void setDataImage(Document dataImage)
	{
		this.dataImage = dataImage ;
	}

/**
 * Get the image document for this data resource if any.
 * 
 * @return data image {@link Document}.
 */
	public final Document getDataImage()
	{
		return dataImage ;
	}
}
