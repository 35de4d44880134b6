/*
 * Converts the sound input with ID "1" to MP3 through a native encoder. specificInitPlugin stores
 * the element's "subtype" attribute. generate then reads the input path from the execution context
 * and encodes it to the same path with an "mp3" extension.
 */
package com.galretia.dataoutputs;

import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.OutputInterface;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import org.w3c.dom.Element;

public final class SoundToMP3 extends OutputBase implements OutputInterface {
	private static final String SUBTYPEATTRIBUTE = "subtype";
	/**
	 * Sample rate passed to every encode call.
	 */
	private static final int DEFAULTFREQUENCY = 32000;
	private static final String SOUNDID = "1";

	private String subType;

	public String getPluginName() {
		return "SVGToMPEG4QT Plugin";
	}

	public String getPluginAuthor() {
		return "GalreTia, Inc.";
	}

	public String getSubType() {
		return subType;
	}

	public boolean specificInitPlugin(Element inElement) {
		// Initialisation always succeeds, because the attribute is stored without any check.
		subType = inElement.getAttribute(SUBTYPEATTRIBUTE);
		return true;
	}

	/**
	 * Encode the input sound to MP3.
	 * 
	 */
	public boolean generate(String outputType, IExecutionContext inContext) {
		// get the audio input.
		String wavFile = inContext.getInputStringValue(this, outputType, SOUNDID);

		try {
			// call jni lib to encode wav to mp3.
			JNILameEncode.lameEncodePCM(wavFile, FileHelper.changeFileExtension(wavFile, "mp3"), DEFAULTFREQUENCY, false);
		} catch (UnsatisfiedLinkError e) {
			// Only a native library that fails to load is caught. Any other error from the encoder
			// propagates past this method.
			MessageStack.getInstance().addText("SoundToMP3.java:51 can't load lib JNILameEncode");
			return false;
		}
		return true;
	}
}
