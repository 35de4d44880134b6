/*
 * Maps lowercase position keywords to PositionID. The map is filled on first lookup, and any
 * string not in it maps to Default.
 */
package com.galretia.userinterface.util;

import java.util.HashMap;

/*
 * Position type
 * Convert "top" "bottom" "left" "right" "topright" "none" into enumerated type
 */
public final class PositionType {
	public enum PositionID {Default, Top, Bottom, Left, Right, Topright, None};
	private static HashMap<String,PositionID> typeToID = new HashMap<String,PositionID>();
	private static boolean inited = false;
	
	private PositionType()
	{
		// default constructor
	}
	
	public static void init()
	{
		// The flag keeps repeated calls from refilling the map.
		if(inited==false)
		{
			typeToID.put("top",PositionID.Top );
			typeToID.put("bottom",PositionID.Bottom );
			typeToID.put("left",PositionID.Left );
			typeToID.put("right",PositionID.Right );
			typeToID.put("topright",PositionID.Topright );
			typeToID.put("none",PositionID.None );
			inited = true;
		}

	}
	
	public static PositionID getId(String type)
	{
		init();
		
		// Keys are lowercase only, so "Top" or null yields Default.
		PositionID type2 = typeToID.get(type);
		if(type2==null)
		{
			type2 = PositionID.Default;
		}
		return type2;
	}
}
