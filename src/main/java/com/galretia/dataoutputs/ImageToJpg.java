/*
 * Rasterizes an SVG DOM to a JPEG file with Batik's JPEGTranscoder. transToJPG loads a named SVG
 * from the configured image data folder and passes the parsed document to rasterizeJPG, which
 * writes the image scaled to the device's screen width. Failures are not thrown: each one is
 * pushed to the shared MessageStack as a severity-2 MessageInfo that carries the control name.
 */
package com.galretia.dataoutputs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.w3c.dom.Document;

public final class ImageToJpg {
	/**
	 * JPEG quality factors in Batik's 0 to 1 range; rasterizeJPG uses only the high setting.
	 */
	final static Float JPG_HIGH_QUALITY = new Float(0.8);
	final static Float JPG_MEDIUM_QUALITY = new Float(0.6);
	final static Float JPG_LOW_QUALITY = new Float(0.3);

	private ImageToJpg() {
	}

	/**
	 * 
	 * Generate a JPG using the DOM modified.
	 * 
	 * @param svgDocument A SVG Document beeing modified via Javascript.
	 * @param controlName name used to build the produced jpg file name.
	 * @param inDevFormat DeviceFormat with ScreenWidth property
	 * @return 0 if ok otherwize -1.
	 */
	public static int rasterizeJPG(Document svgDocument, String controlName, DeviceFormat inDevFormat) {
		JPEGTranscoder svgJPG = new JPEGTranscoder();
		// Runs the document's onload scripts before rendering, so changes that scripts make to the
		// DOM appear in the image.
		svgJPG.addTranscodingHint(ImageTranscoder.KEY_EXECUTE_ONLOAD, true);
		svgJPG.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, JPG_HIGH_QUALITY);
		// Only the width is fixed, and Batik derives the height from the SVG's aspect ratio; e.g.
		// a 400x300 document at screen width 800 renders as 800x600.
		svgJPG.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(inDevFormat.getScreenWidth()));
		TranscoderInput svgInput = new TranscoderInput(svgDocument);
		TranscoderOutput svgOutput = null;
		OutputStream WriteFile = null;
		try {
			// The name is the literal prefix, then the control name, then .jpg, resolved against
			// the process working directory.
			String filename = "TODO" + controlName + ".jpg";
			WriteFile = new FileOutputStream(filename);
			svgOutput = new TranscoderOutput(WriteFile);
			svgJPG.transcode(svgInput, svgOutput);
			// An IOException from flush or close is neither a FileNotFoundException nor a
			// TranscoderException, so it lands in the final catch and is reported with the
			// invalid-SVG key.
			WriteFile.flush();
			WriteFile.close();
			return 0;
		} catch (FileNotFoundException e) {
			MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001",
							"$err.CantOpenFile", controlName);
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);
			return -1;
		} catch (TranscoderException e) {
			MessageInfo msg = new MessageInfo(2, "ERR-DD-OUT012",
							"$err.TranscoderErrorSVG", controlName);
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);
			return -1;
		} catch (Exception e) {
			MessageInfo msg = new MessageInfo(2, "ERR-DD-OUT014",
							"$err.InvalidSVG", controlName);
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);
			return -1;
		}
	}

	/**
	 * Convert from MediaReference SVG to MediaReference JPG.
	 * 
	 * @param controlName
	 *            The name of the (source).SVG
	 * @param inDevFormat
	 *            DeviceFormat with ScreenWidth property
	 */
	public static void transToJPG(String controlName, DeviceFormat inDevFormat) {

		// output file will be TODO File + .jpg
		File refFileInput = new File(SystemProperties.getInstance().getDataImagePath() + controlName + ".svg");

		try {
			UserAgentAdapter ua = new UserAgentAdapter();
			DocumentLoader loader = new DocumentLoader(ua);
			// Parses with Batik's DocumentLoader and a default user agent; a load failure surfaces
			// as IOException and is reported below.
			Document svgDocument = loader.loadDocument(refFileInput.toURI().toString());

			rasterizeJPG(svgDocument, controlName, inDevFormat);
		} catch (IOException e) {
			MessageInfo msg = new MessageInfo(2, "ERR-DD-OUT011",
							"$err.ProblemRasterizingJPG", controlName);
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
	}

}
