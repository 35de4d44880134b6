package com.galretia.dataoutputs;

/**
 * JNI link to LAME mp3 encoder.
 */
public final class JNILameEncode {
	static {
		// On first use of the class, a missing library throws UnsatisfiedLinkError. Any later use
		// of the class fails with NoClassDefFoundError.
		System.loadLibrary("jnilame");
	}

	/**
	 * Holds only static natives, so instances are blocked.
	 */
	private JNILameEncode() {
	};

	/**
	 * Encode a file to mp3.
	 * 
	 * @param wavFile the wav file to encode
	 * @param mp3File the resulting mp3
	 * @param title Mp3 tagging. Can be null.
	 * @param bitrate Target bitrate.
	 * @param mono true will encode in mono.
	 * @return >=0 if ok. -1 error (ex: no wavFile), -2 can't open mp3File.
	 */
	static public native int lameEncode(String wavFile, String mp3File, String title, int bitrate, boolean mono);

	/**
	 * Encode a RAW PCM file to a mp3 file.
	 * 
	 * @param pcmFile RAW PCM
	 * @param mp3File the resulting mp3
	 * @return >=0 if ok. -1 error (ex: no pcmFile), -2 can't open mp3File.
	 */
	static public native int lameEncodePCM(String pcmFile, String mp3File, int bitrate, boolean mono);

}
