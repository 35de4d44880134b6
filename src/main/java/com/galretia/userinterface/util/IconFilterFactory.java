/*
 * Supplies an IIconFilter. newInstance loads a named class by reflection and falls back to this
 * class's own filter when the name is null or empty, or when one of the caught reflection errors
 * occurs; that error is first logged to MessageStack. The default filter draws the source image,
 * scaled, into a copy of a shadow background image chosen by the requested size.
 */
package com.galretia.userinterface.util;

import com.galretia.utils.MessageStack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public final class IconFilterFactory implements IIconFilter {
	private static final String SHADOWFILENAME64 = "64-shadow.png";
    /**
     * Area inside the 64-pixel shadow image where the icon is drawn, leaving a 4-pixel border.
     */
    private static final Rectangle SHADOWRECT64 = new Rectangle(4,4,56,56);
    
    private static final int SIZE96 = 96;
    private static final String SHADOWFILENAME96 = "96-shadow.png";
    private static final Rectangle SHADOWRECT96 = new Rectangle(6,6,84,84);
    
    private IconFilterFactory()
    {
    }
    
	public static IIconFilter newInstance(String clsName)
	{
		if(clsName==null || clsName.length()==0)
		{
			return new IconFilterFactory();
		}
		
		try
		{
			// Uses the class's no-argument constructor.
			return (IIconFilter)(Class.forName(clsName).newInstance());
		}
		catch(ClassNotFoundException exCNF)
		{
			MessageStack.getInstance().addException(exCNF);
		} catch (IllegalArgumentException exIAE) {
			MessageStack.getInstance().addException(exIAE);
		} catch (InstantiationException exIE) {
			MessageStack.getInstance().addException(exIE);
		} catch (IllegalAccessException exIAE2) {
			MessageStack.getInstance().addException(exIAE2);
		} catch (SecurityException exSE) {
			MessageStack.getInstance().addException(exSE);
		}	
		
		// Reached only after one of the caught exceptions has been logged.
		return new IconFilterFactory();
	}

	/* (non-Javadoc)
	 * @see com.galretia.userinterface.util.IIconFilter#doIcon(org.eclipse.swt.widgets.Display, org.eclipse.swt.graphics.Image, int)
	 */
	public Image doIcon(Display display, Image src, int size)
	{
		Image shadow = null;
	    String filename = SHADOWFILENAME64;
	    Rectangle rect = SHADOWRECT64;
	    // Any size other than 96 uses the 64-pixel assets; e.g. size 48 uses 64-shadow.png with
	    // rectangle 4,4,56,56.
	    if(size==SIZE96)
	    {
	    	filename = SHADOWFILENAME96;
	    	rect = SHADOWRECT96;
	    }
	    shadow = UIUtil.getIcon(display,filename);
	    // Draws on a new copy so the loaded shadow image itself stays unchanged; the caller must
	    // dispose the returned image.
	    Image dest = new Image(display,shadow,SWT.NULL);
		GC gc = new GC(dest);
	    gc.setAntialias(SWT.ON);
	    // Scales the whole source image into the rectangle, e.g. a 32x32 source is stretched to
	    // 56x56 at 4,4.
	    gc.drawImage(src,0,0,src.getBounds().width,src.getBounds().height,rect.x,rect.y,rect.width,rect.height);
	    gc.dispose();
	    return dest;
	}
}
