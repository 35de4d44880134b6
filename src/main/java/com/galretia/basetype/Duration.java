/*
 * Holds a limit that is either none, an absolute hours-and-minutes time or a percentage relative
 * to the wallet, chosen by type. load and save map it to a Duration XML element whose type
 * attribute is the XMLTYPE entry at the type's index, with a time or percent attribute only for
 * the matching type; toString renders it for display. second is kept and copied but is never read
 * from or written to XML.
 */
package com.galretia.basetype;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Duration
{
	
	public static final int NOLIMIT 	= 0 ;
	public static final int ABSOLUTE 	= 1 ;
	public static final int RELATIVE 	= 2 ;
	
	/**
	 * Indexed by NOLIMIT, ABSOLUTE and RELATIVE, so save requires type to be 0, 1 or 2.
	 */
	private static final String[] XMLTYPE = {"nolimit", "absolute", "relativetowallet"} ;

	/**
	 * Conversion factors to milliseconds, for example 3600 s × 1000 = 3600000 for one hour.
	 */
	public static final int HOURTOMS = 3600000 ;
	public static final int MINTOMS = 60000 ;
	public static final int SECTOMS = 1000 ;
	
	public static final String TYPEATTRIBUTE = "type" ;

	public static final String PERCENTATTRIBUTE = "percent" ;

	public static final String TIMEATTRIBUTE = "time" ;
	
	private int type = NOLIMIT ;
	
	private int hour , minute , second ;
	private int percent ;
	
	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public void load(Element xmlelem)
	{
		String s = xmlelem.getAttribute(TYPEATTRIBUTE) ; 
		type = -1 ;
		for ( int i = 0 ; i < XMLTYPE.length ; i++ )
			if ( XMLTYPE[i].equals(s) )
			{
				type = i ;
				break ;
			}
		// Unknown or absent type values fall back to NOLIMIT.
		if ( type == -1 )
			type = NOLIMIT ;

		if ( type == ABSOLUTE )
		{
			// A time of "1:30" gives hour 1 and minute 30; "2" sets only hour and leaves minute as
			// it was; a non-numeric part makes parseInt throw.
			String []tmp = xmlelem.getAttribute(TIMEATTRIBUTE).split(":") ;

			if ( tmp.length > 0 )
				hour 	= Integer.parseInt(tmp[0]) ;

			if ( tmp.length > 1 )
				minute 	= Integer.parseInt(tmp[1]) ;
		}
		
		if ( type == RELATIVE )
			percent = XMLHelper.getIntegerAttribute(xmlelem, PERCENTATTRIBUTE, 0) ;
	}
	
	public void save(Document dom, Element xmlelem)
	{
		Element root = dom.createElement("Duration") ;
		root.setAttribute(TYPEATTRIBUTE, XMLTYPE[type]) ;
		
		if ( type == ABSOLUTE )
			root.setAttribute(TIMEATTRIBUTE, Integer.toString(hour)+":"+Integer.toString(minute)) ;
		
		if ( type == RELATIVE )
			root.setAttribute(PERCENTATTRIBUTE, Integer.toString(percent)) ;
		
		xmlelem.appendChild(root) ;
	}
	
	
	public void setPercent(int percent)
	{
		this.percent = percent;
	}


	public void setType(int type)
	{
		this.type = type;
	}

	public String toString()
	{
		switch ( type )
		{
		case NOLIMIT:
			return "" ;
			
		case ABSOLUTE:
		{
			String []args = new String[3] ;
			
			args[0] = LocaleMessageManager.integerToString(hour,2) ;
			args[1] = LocaleMessageManager.integerToString(minute,2) ;
			args[2] = LocaleMessageManager.integerToString(second,2) ;
			
			return LocaleMessageManager.getInstance().getMessage("$ui.ExtTimeDesc", args) ;
		}

		case RELATIVE:
			// For percent 25 this gives "25%".
			return percent + "%" ;

		default:
			return "" ;
		}
	}
	
	public Duration copy()
	{
		Duration dur = new Duration() ;
		
		dur.type = type ;
		dur.hour = hour ;
		dur.minute = minute ;
		dur.second = second ;
		dur.percent = percent ;
		return dur ;
	}

	public int getPercent()
	{
		return percent;
	}
	
	public int getType()
	{
		return type;
	}

	public int getSecond()
	{
		return second;
	}

	public void setSecond(int secound)
	{
		this.second = secound;
	}
}
