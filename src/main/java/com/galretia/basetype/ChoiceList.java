package com.galretia.basetype;

import java.util.Vector;

/**
 * Data model used to store a list of possible value.
 * <p>
 * <p>This model is used to as input or as an output type.
 *
 */
public final class ChoiceList
{
	
	/**
	 * A Vector, so size() reads from a synchronized collection.
	 */
	private Vector<ChoiceItem> vItems = new Vector<ChoiceItem>() ;

/**
 * Construct an empty ChoicListe.
 */
	public ChoiceList() {}
	
/**
 * Get the number of item inside the list.
 * <p>
 * 
 * @return number of ChoiceItem inside the list.
 */
	public int size()
	{
		return vItems.size() ;
	}

}
