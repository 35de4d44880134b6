package com.galretia.basetype;

import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLWriter;

import java.io.File;
import java.io.FileReader;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;

/**
 * Builds an SVG document whose root is sized in device pixels but drawn in a 100-unit-wide
 * viewBox, with a defs element for scripts and one group holding all displayed elements.
 */
public final class SVGDocProto extends XMLWriter {
	// Constants:
	public static final String SVGNS = "http://www.w3.org/2000/svg";

	public static final int CHUNKSIZE = 4096;
	// Hardcoded for now, but would be better if it's possible to adjust to real device.
	private static final int SVGDOCUMENTWIDTH = 100;

	// Variables
	private int docWidth = SVGDOCUMENTWIDTH;
	private int docHeight = 0;
	
	private Element defs;
	private Element group;
	private String initFunction = "";

	public SVGDocProto (DeviceFormat aDeviceFormat)
	{
		// Keeps the screen's aspect ratio with integer division, e.g. a 240x320 screen gives
		// 100*320/240 = 133. A screen width of 0 throws.
		docHeight = (docWidth * aDeviceFormat.getScreenHeight())/ aDeviceFormat.getScreenWidth() ;
		// Create the document with its SVG root element.
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
		setDocument(impl.createDocument(SVGNS, "svg", null));
		Element svg = getDocument().getDocumentElement();
		
		svg.setAttributeNS(null, "width", Integer.toString(aDeviceFormat.getScreenWidth()));
		svg.setAttributeNS(null, "height", Integer.toString(aDeviceFormat.getScreenHeight()));
		svg.setAttributeNS(null, "viewBox", "0 0 " + Integer.toString(docWidth) + " " + Integer.toString(docHeight));
		// init(evt) exists only once createInitScript has been called.
		svg.setAttributeNS(null, "onload", "init(evt)");
		
		defs = getDocument().createElementNS(SVGNS, "defs");
		svg.appendChild(defs);
		group = getDocument().createElementNS(SVGNS, "g");
		if (aDeviceFormat.isLandscape())
		{
			// Big hack:
			// Change from portrait to landscape is done in two steps:
			// 1. Rotate by 90 degrees
			// 2. Move down by the width (docWidth) to compensate for the
			// fact the origin is top left. 

			group.setAttributeNS(null,"transform","rotate(90) translate(0, -" + Integer.toString(docWidth) + ")");
			// The swap happens after viewBox is written, so viewBox stays portrait-sized while
			// docWidth and docHeight describe the rotated area.
			int temp = docHeight;
			docHeight = docWidth;
			docWidth = temp;
		}
		svg.appendChild(group);
	}

	/**
	 * Add the svg script file found in the svg directory.
	 * @param scriptSVGFilename
	 */
	public void addScript(String scriptSVGFilename) 
	{
		Element scriptElem = getDocument().createElementNS(SVGNS, "script");
		scriptElem.setAttributeNS(null, "type", "text/ecmascript");
		StringBuffer buffer = new StringBuffer();
		String svgPath = SystemProperties.getInstance().getSvgPath();
		// The path is concatenated without a separator, so getSvgPath has to end with one.
		File inputFile = new File(svgPath+scriptSVGFilename);
		try {
			FileReader in = new FileReader(inputFile);
            char []buffChar = new char[CHUNKSIZE];
            int len;
            while((len = in.read(buffChar)) != -1) {
                buffer.append(new String(buffChar, 0, len));
            }
            in.close();
        } 
        catch (Exception e) 
        {
    		// On any failure an error is queued and no script element is added.
    		MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-SVG001", "$err.ProblemAddingScriptSVG",scriptSVGFilename);
			msgInfo.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
			return;
        }
		// CDATA lets the script contain < and & without escaping.
		scriptElem.appendChild(getDocument().createCDATASection(buffer.toString()));
		defs.appendChild(scriptElem);
	}
	
	public void addToInitFunction(String initFct)
	{
		// Fragments are joined in call order with nothing between them. Only code added before
		// createInitScript ends up in init.
		initFunction = initFunction + initFct;
	}
	
	/**
	 * The initScript builds the complete init function: SVGLibInit first,
	 * then all the code added through addToInitFunction.
	 */
	public void createInitScript()
	{
		Element initScript = getDocument().createElementNS(SVGNS, "script");
		initScript.setAttributeNS(null, "type", "text/ecmascript");
		// SVGLibInit is called but not defined in this class, so some script in the document has
		// to define it.
		initScript.appendChild(getDocument().createCDATASection("function init(evt)\n{\n" + "SVGLibInit(evt);\n" + initFunction + "}"));
		defs.appendChild(initScript);

	}
	/**
	 * Add to the document the elements which will be displayed
	 */

	public void addToMainGroup(Element element)
	{
		// Elements go inside the group, so the landscape transform applies to them.
		group.appendChild(element);
	}

}
