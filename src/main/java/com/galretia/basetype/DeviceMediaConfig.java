package com.galretia.basetype;

import com.galretia.utils.OutputType;
import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of the generated media output.
 * <p>
 * <p>This data model belongs to devices. 
 * <p>
 * <p>It allow to store standard settings easilly manipulate by the user interface AND
 * advanced settings not managed directly by the user interface. Usually parameters 
 * associated to file format specifics.
 * <p>
 * <p>One output could contain various parts. Indeed, un media output could be a video OR
 * an audio OR whatever! button only a single type (Audio, Video, Image) could be associated
 * to a media..
 * 
 *
 */
public final class DeviceMediaConfig
{
	
	/**
	 * Tag and attribute names are shared by load and save. Renaming one stops existing files from
	 * loading.
	 */
	private static final String FORMAT = "Format" ;

	private static final String TYPEATTRIBUTE = "type" ;
	private static final String FMTATTRIBUTE = "fmt" ;
/**
 * Aspect mode attribute identifier.
 */
	public static final String ASPECTMODEATTRIBUTE = "aspect" ;
	
/**
 * Full screen aspect mode.
 */
	public static final String ASPECTMODEFULLSCREEN = "0" ;
/**
 * Letter box aspect mode.
 */
	public static final String ASPECTMODELETTERBOX = "1" ;

	private static final String FMTAUDIO = "Audio" ;
	private static final String FMTIMAGE = "Image" ;
	private static final String FMTVIDEO = "Video" ;

	private static final String PROPERTY = "property" ;

/**
 * The conteiner audio file format.
 */
	private String audioFileContainerFormat ;
/**
 * The conteiner video file format.
 */
	private String videoFileContainerFormat ;
/**
 * The conteiner image file format.
 */
	private String imageFileContainerFormat ;

/**
 * Targeted {@link OutputType}.
 */
	private OutputType type ;
	
/**
 * List of properties related to an {@link OutputType}.
 */
	private HashMap<OutputType, HashMap<String, String>> options = null ;
	
	/**
	 * Custom constructor.
	 */
	public DeviceMediaConfig()
	{	
		// Starts with no properties. All formats and the type stay null until set or loaded.
		options = new HashMap<OutputType, HashMap<String, String>>() ;
	}
	
/**
 * Copy constructor
 * <p>
 * 
 * @param mc media configuration to create a copy of.
 */
	public DeviceMediaConfig(DeviceMediaConfig mc)
	{
		this. type = mc.type ;
		this.audioFileContainerFormat = mc.audioFileContainerFormat ;
		this.videoFileContainerFormat = mc.videoFileContainerFormat ;
		this.imageFileContainerFormat = mc.imageFileContainerFormat ;
		// We need to recreate all assiaciated options!
		if ( mc.options != null )
		{
			// The outer map is copied, then each inner map is replaced by its own copy, so
			// property edits on the copy leave the source untouched. If the source has no options,
			// this copy has none either.
			this.options = new HashMap<OutputType, HashMap<String, String>>(mc.options) ;
			for ( OutputType key:mc.options.keySet() )
				if ( mc.options.get(key) != null )
					this.options.put(key, new HashMap<String, String>( mc.options.get(key))) ;
		}
}

/**
 * Get the associated {@link OutputType}.
 *
 * @return associated {@link OutputType}
 */
	public OutputType getType()
	{
		return type ;
	}

/**
 * Set the associated {@link OutputType}.
 *
 * @param ot desired {@link OutputType}
 */
	public void setType(OutputType ot )
	{
		this.type = ot ;
	}
	
	/**
	 * Get the associated container type.
	 * 
	 * @return the container file format for the actually associated {@link OutputType}.
	 */
	public String getFileContainerFormat()
	{
		return getFileContainerFormat(type) ;
	}

/**
 * Get the associated container type.
 * 
 * @param ot the requested {@link OutputType} to get the corresponding container type.
 * 
 * @return the container file format for the requested {@link OutputType}.
 */
	public String getFileContainerFormat(OutputType ot)
	{
		// Auto resolves to the first non-null format in the order video, audio, image. With all
		// three null it matches no branch and returns null.
		if ( ot == OutputType.Auto )
		{
			if ( videoFileContainerFormat != null )
				return videoFileContainerFormat ;
			if ( audioFileContainerFormat != null )
				return audioFileContainerFormat ;
			if ( imageFileContainerFormat != null )
				return imageFileContainerFormat ;
		}
		if ( ot == OutputType.Audio )
			return audioFileContainerFormat ;
		if ( ot == OutputType.Video )
			return videoFileContainerFormat ;
		if ( ot == OutputType.Image )
			return imageFileContainerFormat ;
		
		return null ;
	}

/**
 * Get the audio container file format.
 *
 * @return associated audio file container format
 */
	public String getAudioFileContainerFormat()
	{
		return audioFileContainerFormat ;
	}

/**
 * Get the video container file format.
 *
 * @return associated video file container format
 */
	public String getVideoFileContainerFormat()
	{
		return videoFileContainerFormat ;
	}

/**
 * Get the image container file format.
 *
 * @return associated image file container format
 */
	public String getImageFileContainerFormat()
	{
		return imageFileContainerFormat ;
	}
	
/**
 * Set the audio container file format.
 *
 * @param fmt the desired audio file container format
 */
	public void setAudioFileContainerFormat(String fmt )
	{
		this.audioFileContainerFormat = fmt ;
	}

/**
 * Set the video container file format.
 *
 * @param fmt the desired video file container format
 */
	public void setVideoFileContainerFormat(String fmt )
	{
		this.videoFileContainerFormat = fmt ;
	}

/**
 * Set the image container file format.
 *
 * @param fmt the desired image file container format
 */
	public void setImageFileContainerFormat(String fmt )
	{
		this.imageFileContainerFormat = fmt ;
	}

/**
 * Re-load this object from an XML document.
 * <p>
 * 
 * @param xmlelem the top XML element where to get the information.
 */
	public void load(Element xmlelem )
	{
		// Only the first Format element is used, wherever it sits below xmlelem. Without one, the
		// object is left unchanged.
		NodeList list = xmlelem.getElementsByTagName(FORMAT);
		
		if ( list.getLength() < 1 ) return;
		
		// The type is read even when the Format element has no children.
		type = XMLHelper.getOutputTypeAttribute((Element)list.item(0), TYPEATTRIBUTE);
		
		// The formats are reset only when Format has child nodes, whitespace included. An empty
		// Format keeps the formats already held.
		if ( list.item(0).hasChildNodes() )
		{
			// Cleared first, so a missing or empty Audio element leaves no audio format.
			audioFileContainerFormat  = null ;
			NodeList lnItem = ((Element)list.item(0).getChildNodes()).getElementsByTagName(FMTAUDIO);
			if ( lnItem.getLength() > 0 )
			{
				Element child = (Element) lnItem.item(0) ;
				String str = child.getAttribute(FMTATTRIBUTE) ;
				// An empty attribute or the text "null" in any case means no format. The section's
				// properties are then skipped.
				if ( str != null && !str.equals("") && !str.equalsIgnoreCase("null") )
				{
					audioFileContainerFormat = str ;
					// Properties are merged into the existing map, so properties from an earlier
					// load are kept unless overwritten.
					loadOptions(OutputType.Audio, child) ;
				}
			}
			
			videoFileContainerFormat = null ;
			lnItem = ((Element)list.item(0).getChildNodes()).getElementsByTagName(FMTVIDEO);
			if ( lnItem.getLength() > 0 )
			{
				Element child = (Element) lnItem.item(0) ;
				String str = child.getAttribute(FMTATTRIBUTE) ;
				if ( str != null && !str.equals("") && !str.equalsIgnoreCase("null") )
				{
					videoFileContainerFormat = str ;
					// The aspect attribute is stored as the Video property "aspect". save writes
					// it back as a property element, which loadOptions reads in again.
					str = child.getAttribute(ASPECTMODEATTRIBUTE);
					if ( str != null && !str.equals("") )
						setProperty(OutputType.Video, ASPECTMODEATTRIBUTE, str ) ;
					loadOptions(OutputType.Video, child) ;
				}
			}
			
			imageFileContainerFormat = null ;
			lnItem = ((Element)list.item(0).getChildNodes()).getElementsByTagName(FMTIMAGE);
			if ( lnItem.getLength() > 0 )
			{
				Element child = (Element) lnItem.item(0) ;
				String str = child.getAttribute(FMTATTRIBUTE) ;
				if ( str != null && !str.equals("") && !str.equalsIgnoreCase("null") )
				{
					imageFileContainerFormat = str ;
					loadOptions(OutputType.Image, child) ;
				}
			}
		}
	}
	
	private void loadOptions(OutputType oType, Element xmlElement)
	{
		// Matches property elements at any depth. A missing name or value attribute reads as an
		// empty string.
		NodeList lnOptions = xmlElement.getElementsByTagName(PROPERTY);

		for ( int i = 0 ; i < lnOptions.getLength() ; i++ )
		{

			Element node = (Element) lnOptions.item(i) ;
			setProperty(oType,
						node.getAttribute("name"),
						node.getAttribute("value")
						) ;
		}
	}

/**
 * Save this object as an XML {@link String}.
 * <p>
 * 
 * @param zout the output stream where to write the result.
 * 
 * @throws IOException when problem occur while writing the String.
 */
	public void save(OutputStreamWriter zout) throws IOException
	{
		// A section is written only for a non-null format, so a later load restores a missing
		// format as null.
		zout.write("<"+ FORMAT + " " + TYPEATTRIBUTE + "=\"" + type  + "\">") ;
		
		if ( audioFileContainerFormat  != null )
		{
			zout.write("\n\t<"+ FMTAUDIO + " " + FMTATTRIBUTE + "=\"" + audioFileContainerFormat + "\"" + ">");
			writeTypeOptions(OutputType.Audio, zout) ;
			zout.write("\n\t</"+ FMTAUDIO +">");
		}
		if ( videoFileContainerFormat  != null )
		{
			zout.write("\n\t<"+ FMTVIDEO + " " + FMTATTRIBUTE + "=\"" + videoFileContainerFormat + "\"" + ">");
			writeTypeOptions(OutputType.Video, zout) ;
			zout.write("\n\t</"+ FMTVIDEO +">");
		}
		if ( imageFileContainerFormat  != null )
		{
			zout.write("\n\t<"+ FMTIMAGE + " " + FMTATTRIBUTE + "=\"" + imageFileContainerFormat + "\"" + ">");
			writeTypeOptions(OutputType.Image, zout) ;
			zout.write("\n\t</"+ FMTIMAGE +">");
		}
		
		zout.write("\n</"+ FORMAT + ">\n") ;
	}
	
	private void writeTypeOptions(OutputType type, OutputStreamWriter zout) throws IOException
	{
		// HashMap order is unspecified, so properties may be written in a different order on each
		// save.
		if ( options.get(type) != null )
			for ( String name:options.get(type).keySet() )
			{
				String value = options.get(type).get(name) ;
				zout.write("\n\t\t<" + PROPERTY + " name=\"" + XMLHelper.xmlEncode(name) + "\" " +
							"value=\"" + XMLHelper.xmlEncode(value) + "\"/>" ) ;
			}
	}
	
/**
 * Set a particular property value.
 * <p>
 * <p>The property is associated to an {@link OutputType}.
 * 
 * @param ot the requested {@link OutputType}
 * @param name the name of the {@link String} property to set
 * @param value the value of the {@link String} property to set
 */
	
	public void setProperty(OutputType ot, String name, String value )
	{
		// The per-type map is created on first use. Setting an existing name replaces its value.
		if ( options.get(ot) == null )
			options.put(ot, new HashMap<String, String>()) ;
		options.get(ot).put(name, value) ;
	}
	
/**
 * Get a particular property value.
 * <p>
 * <p>The associated {@link OutputType} is requested.
 * 
 * @param ot the requested {@link OutputType}
 * @param name the name of the {@link String} property to set
 * 
 * @return associated property value if any or null.
 */
	public String getProperty(OutputType ot, String name)
	{
		if ( options.get(ot) != null )
			return options.get(ot).get(name) ;
		return null ;
	}
	
/**
 * Get all properties value.
 * <p>
 * <p>The associated {@link OutputType} is requested.
 * 
 * @param ot the requested {@link OutputType} to match the desired properties.
 * 
 * @return associated all properties if any or null.
 */
	public HashMap<String, String> getProperties(OutputType ot)
	{
		// Returns the live map, so changes made through it alter this configuration. Null when
		// nothing was set for that type.
		return options.get(ot) ;
	}

}
