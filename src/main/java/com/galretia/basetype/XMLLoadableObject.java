package com.galretia.basetype;

import org.w3c.dom.Element;

/**
 * An object that can be loaded from an XML element.
 *
 */
public abstract class XMLLoadableObject
{
/**
 * Load this object from an XML element.
 * 
 * @param xmlElement the element to read.
 * 
 * @return true if the element was loaded.
 */
	public abstract boolean load(Element xmlElement) ;
}
