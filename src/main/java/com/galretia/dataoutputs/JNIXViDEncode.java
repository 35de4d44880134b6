package com.galretia.dataoutputs;

/**
 * JNI link to Xvid video encoder.
 */
public final class JNIXViDEncode {
	static {
		// The loaded library must export this class's lameEncode under the JNI name for
		// JNIXViDEncode.
		System.loadLibrary("jnilame");
	}

	private JNIXViDEncode() {
	};

	/**
	 * Encode a file to xvid avi.
	 * 
	 * @param wavFile the wav file to encode
	 * @param aviFile the resulting avi
	 * @param title the title
	 * @param bitrate Target bitrate.
	 * @param mono true will encode in mono.
	 * @return >=0 if ok. -1 error (ex: no wavFile), -2 can't open aviFile.
	 */
	static public native int lameEncode(String wavFile, String aviFile, String title, int bitrate, boolean mono);

}
