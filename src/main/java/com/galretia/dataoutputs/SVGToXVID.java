package com.galretia.dataoutputs;

import com.galretia.basetype.DeviceFormat;

import org.w3c.dom.Document;

public final class SVGToXVID {
	/**
	 * Static-only helper. The private constructor blocks instances.
	 */
	private SVGToXVID() {
	}

	/**
	 * 
	 * Generate a AVI using the DOM modified.
	 * 
	 * @param svgDocument A SVG Document beeing modified via Javascript.
	 * @param controlName name of the control being produced.
	 * @param inDevFormat the target device format.
	 * @return always 0.
	 */
	public static int rasterizeAVI(Document svgDocument, String controlName, DeviceFormat inDevFormat) {
		//TODO implement. 
		return 0;
	}
}
