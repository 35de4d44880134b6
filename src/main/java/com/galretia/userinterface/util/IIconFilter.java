/*
 * Contract for producing a decorated icon of a requested size from a source image.
 */
package com.galretia.userinterface.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public interface IIconFilter {

	public abstract Image doIcon(Display display, Image src, int iconSize);

}
