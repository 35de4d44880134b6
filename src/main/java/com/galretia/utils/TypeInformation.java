package com.galretia.utils;

import java.util.HashMap;

/**
 * Defines the different Types that can be used by the data packages.
 */
public final class TypeInformation {

	/**
	 * Unknown type ID.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * String type ID.
	 */
	public static final int STRING 	= 0;

	/**
	 * Float type ID.
	 */	
	public static final int FLOAT	= 1;

	/**
	 * Integer type ID.
	 */	
	public static final int INT	= 2;

	/**
	 * Boolean type ID.
	 */		
	public static final int BOOLEAN	= 3;

	/**
	 * Type type ID.
	 */			
	public static final int TYPE	= 4;
	
	/**
	 * Audio type ID.
	 */			
	public static final int AUDIO	= 5;
	
	/**
	 * Video type ID.
	 */			
	public static final int VIDEO	= 6;
	
	/**
	 * Image type ID.
	 */			
	public static final int IMAGE	= 7;

	/**
	 * HashMap of the association between type and class.
	 */
	private static HashMap<String, Class<?>> typeToClass = new HashMap<String, Class<?>>();

	/**
	 * HashMap of the association between type and integer.
	 */	
	private static HashMap<String, Integer> typeToInt = new HashMap<String, Integer>();

	/**
	 * HashMap of the association between type and output type.
	 */
	private static HashMap<String, OutputType> typeToOutputType = new HashMap<String, OutputType>();

	/**
	 * HashMap of the association between the output type and the type string.
	 */
	private static HashMap<OutputType, String> outputTypeToType = new HashMap<OutputType, String>();

	/**
	 * Flag that tells if this class has been initialized.
	 */
	private static boolean inited = false;


	/**
	 * Default Constructor.
	 */	
	private TypeInformation() {
	}

	/**
	 * Initializes this class and associate types to their class/integer.
	 */
	public static void init() {		
		// Each getter calls this first, so the maps are filled on first use. The names are
		// case-sensitive.
		if (!inited) {
			// Only these three names have a class. "boolean", "Type" and unlisted names give null.
			typeToClass.put("String", String.class);
			typeToClass.put("float", float.class);
			typeToClass.put("int", int.class);

			// AUDIO, VIDEO and IMAGE have no name here, so getId never returns them. An unlisted
			// name returns UNKNOWN (-1).
			typeToInt.put("String", new Integer(STRING));
			typeToInt.put("float", new Integer(FLOAT));
			typeToInt.put("int", new Integer(INT));
			typeToInt.put("boolean", new Integer(BOOLEAN));
			typeToInt.put("Type", new Integer(TYPE));

			
			// These two maps are exact inverses, so getType(getOutputType(s)) returns s for each
			// of the five names.
			typeToOutputType.put("Auto", OutputType.Auto);
			typeToOutputType.put("Video", OutputType.Video);
			typeToOutputType.put("Image", OutputType.Image);
			typeToOutputType.put("Audio", OutputType.Audio);
			typeToOutputType.put("Text", OutputType.Text);
			
			outputTypeToType.put(OutputType.Auto, "Auto");
			outputTypeToType.put(OutputType.Video, "Video");
			outputTypeToType.put(OutputType.Image, "Image");
			outputTypeToType.put(OutputType.Audio, "Audio");
			outputTypeToType.put(OutputType.Text, "Text");

			inited = true;
		}
	}

	/**
	 * Retrieve the associated class of a certain type.
	 * @param type The type of the data package.
	 * @return The class.
	 */
	public static Class<?> getClass(final String type) {
		init();
		return typeToClass.get(type);
	}

	/**
	 * Retrieve the associated ID of a certain type.
	 * @param type The type of the data package.
	 * @return The id.
	 */
	public static int getId(final String type) {
		init();
		Integer result = typeToInt.get(type);
		if (result == null) {
			return UNKNOWN;
		}
		return result.intValue();
	}		
	
	/**
	 * Get the OutputType corresponding to the String type.
	 * @param sType String Type of a result.
	 * @return The output type.
	 */
	public static OutputType getOutputType(final String sType) {
		init();
		OutputType outputType = typeToOutputType.get(sType);
		// An unlisted name maps to OutputType.Nothing, which getType in turn reports as "Unknown".
		if (outputType == null) {
			return OutputType.Nothing;
		}
		return outputType;
	}
	
	/**
	 * Get the String type corresponding to the OutputType.
	 * @param outputType Output Type of a result.
	 * @return The String type.
	 */
	public static String getType(final OutputType outputType) {
		init();
		String sType = outputTypeToType.get(outputType);
		if (sType == null) {
			return "Unknown";
		}
		return sType;
	}
	
}
