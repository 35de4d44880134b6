/*
 * Builds one device description from an XML element and answers format, transport and USB queries
 * about it. load reads identity attributes, then the Audio, Image, Video, Screen and Transports
 * sections. Those sections fill per-media vectors of MediaFileContainer, default indices, screen
 * geometry, transport ids and parameters, and USB vid/pid lists. A media section can list Type
 * elements inline or refer by name to a Format under the document's Formats element. In that case
 * the shared Type entries are copied and overlaid with the referring element's properties.
 * Repeated sections add a warning to MessageStack and only the first is read. The lookup methods
 * read the collections and fields that load fills, so collections stay empty until load runs.
 */
package com.galretia.basetype;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.USBId;
import com.galretia.utils.USBInfo;
import com.galretia.utils.XMLHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *Define the kind of content to encode
 * 
 */
public final class DeviceFormat
{
	/**
	 * Starting screen width, kept until loadScreen reads a Screen element; the same holds for the
	 * height and size below.
	 */
	static final int DEFAULTWIDTH = 320;

	static final int DEFAULTHEIGHT = 200;
	static final double DEFAULTSCREENSIZE = 1.8;
	/**
	 * Tag names for the shared format catalogue under the document root, which
	 * getTypeNodesFromProfile searches.
	 */
	private final static String FORMATS = "Formats";
	private final static String FORMAT = "Format";
	public static final String DEVICE = "Device";
	public static final String IDATTRIBUTE = "id";
	public final static String NAMEATTRIBUTE = "name";
	public final static String VIDPIDATTRIBUTE = "vidpid";
	public static final String EXTENSIONATTRIBUTE = "extension";
	public static final String PATH = "Path";
	public final static String MANUFACTURERATTRIBUTE = "manufacturer";
	public static final String GROUPATTRIBUTE = "group";
	public static final String AUDIO = "Audio";
	public static final String TYPE = "Type";
	public static final String PROPERTIES = "properties";
	public static final String PROPERTY = "property";
	public static final String DEFAULTATTRIBUTE = "default";
	public static final String SCREEN = "Screen";
	public static final String SIZEATTRIBUTE = "size";
	public static final String WIDTHATTRIBUTE = "width";
	public static final String HEIGHTATTRIBUTE = "height";
	public static final String ORIENTATIONATTRIBUTE = "orientation";
	public static final String COLORDEPTHATTRIBUTE = "colordepth";
	public static final String IMAGE = "Image";
	public static final String VIDEO = "Video";
	public static final String LANDSCAPEVALUE = "landscape";
	public static final String ICONATTRIBUTE = "icon";
	public static final String ICON32ATTRIBUTE = "icon32";
	public static final String IMAGEATTRIBUTE = "image";
	public final static String HIDDENATTRIBUTE = "hidden";
	public static final String TRANSPORTS = "Transports";
	public static final String TRANSPORT = "Transport";
	public static final String PARAMETER = "Parameter";
	public static final String VALUEATTRIBUTE = "value";
	public static final String ROOTPATH = "RootPath";
	public static final String AUDIOPATH = "AudioPath";
	public static final String VIDEOPATH = "VideoPath";
	public static final String IMAGEPATH = "ImagePath";
	public static final String PLAYLISTPATH = "PlaylistPath";
	public static final String HIDDENPATH = "HiddenPath";
	public static final String PLAYLISFORMAT = "PlaylistFormat";
	public static final String FIRMWAREUPGRADER = "FirmwareUpgrader";
	public static final String FILESYS = "filesys";
	public static final String DRMATTRIBUTE = "drm";
    public static final String ENCODABLEATTRIBUTE = "encodable";
	public static final String MAXWIDTHATTRIBUTE = "maxwidth";
	public static final String MAXHEIGHTATTRIBUTE = "maxheight";
	/**
	 * Becomes true only when the Screen orientation attribute equals "landscape" exactly, case
	 * included.
	 */
	private boolean landscape = false;
	private double screenSize = DEFAULTSCREENSIZE;
	
	private int screenWidth = DEFAULTWIDTH;
	
	private int screenHeight = DEFAULTHEIGHT;
	
	public boolean isLandscape()
	{
		return landscape;
	}
	
	public void setLandscape(boolean landscape)
	{
		this.landscape = landscape;
	}
	
	public int getScreenHeight()
	{
		return screenHeight;
	}
	
	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}
	
	public int getScreenWidth()
	{
		return screenWidth;
	}
	
	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}
	
	/**
	 * Returns the live map filled by loadTransports, keyed as transport id, a dot, then parameter
	 * id; for example transport "t1" with parameter "p" gives key "t1.p".
	 */
	public HashMap<String, String> getTransportParameters()
	{
		return transportParametersValue;
	}
	
	/**
	 * getElementsByTagName searches all descendants, not only direct children. With no Screen
	 * element the default geometry and color depth stay. When there are several, a warning is
	 * logged and only the first is read. The size, width, height and colordepth attributes go
	 * straight to parseDouble and parseInt, so a missing or non-numeric value throws
	 * NumberFormatException. The method returns true on every path that does not throw.
	 */
	public boolean loadScreen(Element audioElement)
	{
		NodeList list = audioElement.getElementsByTagName(SCREEN);
		if (list.getLength() == 0)
		{
			return true;
		}
		if (list.getLength() > 1)
		{
			MessageInfo msg = new MessageInfo(0, "WNG-DD-DVF001", "$err.InvalidDocumentMultipleScreen", name);
			msg.addDetail(id);
			MessageStack.getInstance().addMessage(msg);
		}
		Element element = (Element) list.item(0);
		screenSize = Double.parseDouble(element.getAttribute(SIZEATTRIBUTE));
		screenWidth = Integer.parseInt(element.getAttribute(WIDTHATTRIBUTE));
		screenHeight = Integer.parseInt(element.getAttribute(HEIGHTATTRIBUTE));
		landscape = element.getAttribute(ORIENTATIONATTRIBUTE).equals(LANDSCAPEVALUE);
		colorDepth = Integer.parseInt(element.getAttribute(COLORDEPTHATTRIBUTE));
		return true;
	}
	
	/**
	 * Reads the first Image section into supportedImageType. Inline Type elements come first, then
	 * the Type lists pulled in by each Format reference, so indices follow that order. For
	 * example, two inline Types with the second flagged default give defaultImage 1. A following
	 * Format that expands three Types with default naming the third then moves defaultImage to 4.
	 * When several entries are flagged, the last one wins.
	 */
	private boolean loadImage(Element element)
	{
		NodeList list = element.getElementsByTagName(IMAGE);
		if (list.getLength() == 0)
		{
			return true;
		}
		if (list.getLength() > 1)
		{
			MessageInfo msg = new MessageInfo(0, "WNG-DD-DVF005", "$err.InvalidDocumentMultipleImage", name);
			msg.addDetail(id);
			MessageStack.getInstance().addMessage(msg);
		}
		Element element2 = (Element) list.item(0);
		// Load Profiles
		list = element2.getElementsByTagName(TYPE);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			MediaFileContainer mfc = loadFileContainer(e, IMAGE);
			supportedImageType.add(mfc);
			if (XMLHelper.getBooleanAttribute(e, DEFAULTATTRIBUTE))
			{
				defaultImage = supportedImageType.size() - 1;
			}
		}
		// Load Format
		list = element2.getElementsByTagName(FORMAT);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			// The reference is resolved against the whole document's Formats catalogue, not inside
			// this section. A name that matches no catalogue entry gives null and is skipped
			// without a message.
			NodeList nlist = getTypeNodesFromProfile(e.getAttribute(NAMEATTRIBUTE), e.getOwnerDocument().getDocumentElement());
			if (nlist != null)
			{
				String profile = e.getAttribute(DEFAULTATTRIBUTE);
				for (int j = 0; j < nlist.getLength(); j++)
				{
					Element ae = (Element) nlist.item(j);
					MediaFileContainer mfc = loadFileContainer(ae, IMAGE);
					// The properties are applied after loadFileContainer has applied the shared
					// Type's own properties, so a property named on the referring Format overrides
					// the catalogue value for this device only.
					setPropertiesInMFC(e, mfc);
					supportedImageType.add(mfc);
					
					// Marks a default only when the Format names a default profile and an expanded
					// Type carries that name.
					if (profile.length() > 0 && ae.getAttribute(NAMEATTRIBUTE).equals(profile))
					{
						defaultImage = supportedImageType.size() - 1;
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Searches only the first Formats element and returns the Type descendants of the first Format
	 * whose name matches. It returns null when there is no catalogue or no match.
	 */
	private NodeList getTypeNodesFromProfile(String name, Element el)
	{
		NodeList list = el.getElementsByTagName(FORMATS);
		if (list.getLength() > 0)
		{
			NodeList list2 = ((Element) list.item(0)).getElementsByTagName(FORMAT);
			for (int i = 0; i < list2.getLength(); i++)
			{
				Element format = (Element) list2.item(i);
				String value = format.getAttribute(NAMEATTRIBUTE);
				if ((value != null) && (value.equals(name)))
				{
					return format.getElementsByTagName(TYPE);
				}
			}
		}
		return null;
	}
	
	/**
	 * Same steps as loadImage, applied to the first Video section, filling supportedVideoType and
	 * defaultVideo.
	 */
	private boolean loadMovie(Element element)
	{
		NodeList list = element.getElementsByTagName(VIDEO);
		if (list.getLength() == 0)
		{
			return true;
		}
		if (list.getLength() > 1)
		{
			MessageInfo msg = new MessageInfo(0, "WNG-DD-DVF004", "$err.InvalidDocumentMultipleVideo", name);
			msg.addDetail(id);
			MessageStack.getInstance().addMessage(msg);
		}
		Element element2 = (Element) list.item(0);
		// Load Profiles
		list = element2.getElementsByTagName(TYPE);
		
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			MediaFileContainer mfc = loadFileContainer(e, VIDEO);
			supportedVideoType.add(mfc);
			if (XMLHelper.getBooleanAttribute(e, DEFAULTATTRIBUTE))
			{
				defaultVideo = supportedVideoType.size() - 1;
			}
		}
		// Load Format
		list = element2.getElementsByTagName(FORMAT);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			NodeList nlist = getTypeNodesFromProfile(e.getAttribute(NAMEATTRIBUTE), e.getOwnerDocument().getDocumentElement());
			if (nlist != null)
			{
				String profile = e.getAttribute(DEFAULTATTRIBUTE);
				for (int j = 0; j < nlist.getLength(); j++)
				{
					Element ae = (Element) nlist.item(j);
					MediaFileContainer mfc = loadFileContainer(ae, VIDEO);
					setPropertiesInMFC(e, mfc);
					supportedVideoType.add(mfc);
					if (profile.length() > 0 && ae.getAttribute(NAMEATTRIBUTE).equals(profile))
					{
						defaultVideo = supportedVideoType.size() - 1;
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Same steps as loadImage, applied to the first Audio section, filling supportedAudioType and
	 * defaultAudio.
	 */
	private boolean loadAudio(Element element)
	{
		NodeList list = element.getElementsByTagName(AUDIO);
		if (list.getLength() == 0)
		{
			return true;
		}
		if (list.getLength() > 1)
		{
			MessageInfo msg = new MessageInfo(0, "WNG-DD-DVF002", "$err.InvalidDocumentMultipleAudio", name);
			msg.addDetail(id);
			MessageStack.getInstance().addMessage(msg);
		}
		Element element2 = (Element) list.item(0);
		// Load Profils
		list = element2.getElementsByTagName(TYPE);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			MediaFileContainer mfc = loadFileContainer(e, AUDIO);
			supportedAudioType.add(mfc);
			if (XMLHelper.getBooleanAttribute(e, DEFAULTATTRIBUTE))
			{
				defaultAudio = supportedAudioType.size() - 1;
			}
		}
		// Load Format
		list = element2.getElementsByTagName(FORMAT);
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			NodeList nlist = getTypeNodesFromProfile(e.getAttribute(NAMEATTRIBUTE), e.getOwnerDocument().getDocumentElement());
			if (nlist != null)
			{
				String profile = e.getAttribute(DEFAULTATTRIBUTE);
				for (int j = 0; j < nlist.getLength(); j++)
				{
					Element ae = (Element) nlist.item(j);
					MediaFileContainer mfc = loadFileContainer(ae, AUDIO);
					setPropertiesInMFC(e, mfc);
					supportedAudioType.add(mfc);
					if (profile.length() > 0 && ae.getAttribute(NAMEATTRIBUTE).equals(profile))
					{
						defaultAudio = supportedAudioType.size() - 1;
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * Only the first properties element under e is read. Each property is routed by its name to
	 * one setter, names not listed are ignored, and a name repeated later overwrites the earlier
	 * value. vbr and blackbands are parsed with true as the fallback, and subtitleext is split as
	 * a comma-separated list.
	 */
	private void setPropertiesInMFC(Element e, MediaFileContainer mfc)
	{
		NodeList list = e.getElementsByTagName(PROPERTIES);
		if (list.getLength() >= 1)
		{
			list = ((Element) list.item(0)).getElementsByTagName(PROPERTY);
			for (int i = 0; i < list.getLength(); i++)
			{
				Element p = (Element) list.item(i);
				String name = p.getAttribute(NAMEATTRIBUTE);
				if (name.equals("acodec"))
				{
					mfc.setAudioCodec(p.getAttribute(VALUEATTRIBUTE));
				}
				else if (name.equals("vcodec"))
				{
					mfc.setVideoCodec(p.getAttribute(VALUEATTRIBUTE));
				}
				else if (name.equals("maxkbps"))
				{
					mfc.setStreamBitrate(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("maxfreq"))
				{
					mfc.setAudioFreq(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("channels"))
				{
					mfc.setAudioChannels(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("width"))
				{
					mfc.setVideoWidth(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals(DeviceFormat.MAXWIDTHATTRIBUTE))
				{
					mfc.setVideoMaxWidth(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("height"))
				{
					mfc.setVideoHeight(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals(DeviceFormat.MAXHEIGHTATTRIBUTE))
				{
					mfc.setVideoMaxHeight(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("fps"))
				{
					mfc.setVideoFramerate(XMLHelper.getFloatAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("maxfps"))
				{
					mfc.setVideoMaxFramerate(XMLHelper.getFloatAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("vbr"))
				{
					mfc.setVbr(XMLHelper.getBooleanAttribute(p, VALUEATTRIBUTE, true));
				}
				else if (name.equals("pixel"))
				{
					mfc.setVideoPixel(p.getAttribute(VALUEATTRIBUTE));
				}
				else if (name.equals("fourcc"))
				{
					mfc.setFourCC(p.getAttribute(VALUEATTRIBUTE));
				}
				else if (name.equals("orientation"))
				{
					mfc.setOrientation(XMLHelper.getIntegerAttribute(p, VALUEATTRIBUTE));
				}
				else if (name.equals("extra"))
				{
					mfc.setExtraOptions(p.getAttribute(VALUEATTRIBUTE));
				}
				else if (name.equals("blackbands"))
				{
					mfc.setForceBlackBorders(XMLHelper.getBooleanAttribute(p, VALUEATTRIBUTE, true));
				}
				else if (name.equals("subtitleext"))
				{
					mfc.setSubtitleExtensions(XMLHelper.getCSVAttribute(p, VALUEATTRIBUTE));
				}
			}
		}
	}
	
	/**
	 * The section tag passed as name picks the media type; a string other than Audio, Video or
	 * Image leaves the type unset. encodable is read with true as its fallback. Properties nested
	 * under the element are applied last.
	 */
	private MediaFileContainer loadFileContainer(Element element, String name)
	{
		MediaFileContainer mfc = new MediaFileContainer(element.getAttribute(NAMEATTRIBUTE), element.getAttribute(EXTENSIONATTRIBUTE));
		if (name.compareTo(AUDIO) == 0)
		{
			mfc.setMediaType(OutputType.Audio);
		}
		else
		{
			if (name.compareTo(VIDEO) == 0)
			{
				mfc.setMediaType(OutputType.Video);
			}
			else
			{
				if (name.compareTo(IMAGE) == 0)
				{
					mfc.setMediaType(OutputType.Image);
				}
			}
		}
		mfc.setSupportDRM(XMLHelper.getBooleanAttribute(element, DRMATTRIBUTE));
		mfc.setEncodable(XMLHelper.getBooleanAttribute(element, ENCODABLEATTRIBUTE, true));
		setPropertiesInMFC(element, mfc);
		return mfc;
		
	}
	
	/**
	 * Transport ids are recorded in document order. A transport flagged default becomes the
	 * default, and the last flagged one wins.
	 */
	private boolean loadTransports(Element element)
	{
		NodeList list = element.getElementsByTagName(TRANSPORTS);
		if (list.getLength() == 0)
		{
			return true;
		}
		if (list.getLength() > 1)
		{
			MessageInfo msg = new MessageInfo(0, "WNG-DD-DVF003", "$err.InvalidDocumentMultipleTransport", name);
			msg.addDetail(id);
			MessageStack.getInstance().addMessage(msg);
		}
		Element element2 = (Element) list.item(0);
		list = element2.getElementsByTagName(TRANSPORT);
		for (int i = 0; i < list.getLength(); i++)
		{
			// Reusing element2 in the inner loop is harmless, because list and listParameters are
			// read before it is reassigned.
			element2 = (Element) list.item(i);
			// This local id shadows the device id field, so parameter keys and USB lists use the
			// transport id.
			String id = element2.getAttribute(IDATTRIBUTE);
			boolean defaultTransport = XMLHelper.getBooleanAttribute((Element) list.item(i), DEFAULTATTRIBUTE);
			if (id != null)
			{
				if (defaultTransport)
				{
					defaultTransportID = id;
				}
				supportedTransports.add(id);
			}
			NodeList listParameters = element2.getElementsByTagName(PARAMETER);
			for (int j = 0; j < listParameters.getLength(); j++)
			{
				element2 = (Element) listParameters.item(j);
				String idParam = element2.getAttribute(IDATTRIBUTE);
				// A vidpid parameter goes into both allVidPids and the per-transport list, but
				// only when USBInfo reports it valid. Invalid values are dropped without a message
				// and never reach the parameter map.
				if (idParam.equals(VIDPIDATTRIBUTE))
				{
					String usb = element2.getAttribute(VALUEATTRIBUTE);
					USBInfo usbInfo = new USBInfo(usb);
					if (usbInfo.isValid())
					{
						allVidPids.add(usbInfo);
						Vector<USBInfo> tmpUsb = vidPidByTransport.get(id);
						if (tmpUsb == null)
						{
							tmpUsb = new Vector<USBInfo>();
							vidPidByTransport.put(id, tmpUsb);
						}
						tmpUsb.add(usbInfo);
					}
				}
				else
				{
					String transportParam = element2.getAttribute(VALUEATTRIBUTE);
					// A parameter id repeated for the same transport overwrites the earlier value.
					transportParametersValue.put(id + "." + idParam, transportParam);
				}
			}
		}
		// Without an explicit default, the first transport in document order becomes the default.
		if ((defaultTransportID == null) && (supportedTransports.size() > 0))
		{
			defaultTransportID = supportedTransports.firstElement();
		}
		return true;
	}
	
	/**
	 * name and id are read before the sections because the duplicate-section warnings attach them.
	 * The id is lower-cased. supportedOutputTypes is derived only after all media sections are
	 * loaded, from whichever vectors are non-empty. The vectors are never cleared, so a second
	 * call appends to them.
	 */
	public boolean load(Element e)
	{
		// get all the DD info
		name = e.getAttribute(NAMEATTRIBUTE);
		id = e.getAttribute(IDATTRIBUTE).toLowerCase();
		manufacturer = e.getAttribute(MANUFACTURERATTRIBUTE);
		group = e.getAttribute(GROUPATTRIBUTE);
		icon = e.getAttribute(ICONATTRIBUTE);
		icon32 = e.getAttribute(ICON32ATTRIBUTE);
		image = e.getAttribute(IMAGEATTRIBUTE);
		fileSys = e.getAttribute(FILESYS);
		hidden = XMLHelper.getBooleanAttribute(e, HIDDENATTRIBUTE);
		// load the audio info
		loadAudio(e);
		// load the image info
		loadImage(e);
		// load the movie info
		loadMovie(e);
		// load the screen info
		loadScreen(e);
		// load the transport info
		loadTransports(e);
		if (supportedVideoType.size() > 0)
		{
			supportedOutputTypes.add(OutputType.Video);
		}
		if (supportedAudioType.size() > 0)
		{
			supportedOutputTypes.add(OutputType.Audio);
		}
		if (supportedImageType.size() > 0)
		{
			supportedOutputTypes.add(OutputType.Image);
		}
		return true;
	}
	
	public int getColorDepth()
	{
		return colorDepth;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getManufacturer()
	{
		return manufacturer;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public String getName()
	{
		return name;
	}
	
	public double getScreenSize()
	{
		return screenSize;
	}
	
	/**
	 * The bounds check covers the empty case. The index starts at 0 even when no audio type
	 * exists, so with no types this returns null rather than throwing.
	 */
	public MediaFileContainer getDefaultAudioType()
	{
		if (defaultAudio >= 0 && defaultAudio < supportedAudioType.size())
		{
			return supportedAudioType.get(defaultAudio);
		}
		return null;
	}
	
	public MediaFileContainer getDefaultImageType()
	{
		if (defaultImage >= 0 && defaultImage < supportedImageType.size())
		{
			return supportedImageType.get(defaultImage);
		}
		return null;
	}
	
	public MediaFileContainer getDefaultVideoType()
	{
		if (defaultVideo >= 0 && defaultVideo < supportedVideoType.size())
		{
			return supportedVideoType.get(defaultVideo);
		}
		return null;
	}
	
	private String id;
	
	private String name;
	
	private String manufacturer;
	
	private String group;
	
	private String icon;
	
	private String icon32;
	
	private String image;
	
	private boolean hidden;
	
	private String fileSys;
	
	/**
	 * The default output is always Auto, whatever load read.
	 */
	public OutputType getDefaultOutput()
	{
		return OutputType.Auto;
	}
	
	/**
	 * Returns the first entry in the caller's preference order that load registered. For example,
	 * [Video, Audio] on an audio-only device gives Audio. When nothing matches, including for an
	 * empty array, it returns Nothing.
	 */
	public OutputType findBestOutput(OutputType[] outputs)
	{
		for (int i = 0; i < outputs.length; i++)
		{
			if (supportedOutputTypes.contains(outputs[i]))
			{
				return outputs[i];
			}
		}
		return OutputType.Nothing;
	}
	
	/**
	 * The format must equal a container name exactly, case included. Any type other than Video,
	 * Image or Audio gives false.
	 */
	public boolean isSupported(OutputType type, String format)
	{
		if (type == OutputType.Video)
		{
			
			return findContainerFromName(format, supportedVideoType) != null;
		}
		if (type == OutputType.Image)
		{
			
			return findContainerFromName(format, supportedImageType) != null;
		}
		if (type == OutputType.Audio)
		{
			
			return findContainerFromName(format, supportedAudioType) != null;
		}
		return false;
	}
	
	public boolean isSupported(OutputType type)
	{
		if (type == OutputType.Video)
		{
			
			return supportedVideoType.size() > 0;
		}
		if (type == OutputType.Image)
		{
			
			return supportedImageType.size() > 0;
		}
		if (type == OutputType.Audio)
		{
			
			return supportedAudioType.size() > 0;
		}
		return false;
	}
	
	/**
	 * Returns the live vector, so changes made by the caller change this device's lists and
	 * default lookups. Returns null for other types.
	 */
	public Vector<MediaFileContainer> getSupported(OutputType type)
	{
		if (type == OutputType.Video)
		{
			
			return supportedVideoType;
		}
		if (type == OutputType.Image)
		{
			
			return supportedImageType;
		}
		if (type == OutputType.Audio)
		{
			
			return supportedAudioType;
		}
		return null;
	}
	
	/**
	 * @return the icon
	 */
	public String getIcon()
	{
		return icon;
	}
	
	/**
	 * @return the icon 32x32
	 */
	public String getIcon32()
	{
		return icon32;
	}
	
	/**
	 * @return the image
	 */
	public String getImage()
	{
		return image;
	}
	
	public String getFileSys()
	{
		return fileSys;
	}
	
	/**
	 * Each default index was set to size minus one at the time, or starts at 0, and the vectors
	 * only grow. So once size is above zero, elementAt is in range. A media kind with no types
	 * leaves its format unset in the config.
	 */
	public DeviceMediaConfig getDefaultMediaConfig()
	{
		DeviceMediaConfig config = new DeviceMediaConfig();
		config.setType(getDefaultOutput());
		if (supportedVideoType.size() > 0 && defaultVideo >= 0)
		{
			
			config.setVideoFileContainerFormat(supportedVideoType.elementAt(defaultVideo).getName());
		}
		if (supportedAudioType.size() > 0 && defaultAudio >= 0)
		{
			
			config.setAudioFileContainerFormat(supportedAudioType.elementAt(defaultAudio).getName());
		}
		if (supportedImageType.size() > 0 && defaultImage >= 0)
		{
			config.setImageFileContainerFormat(supportedImageType.elementAt(defaultImage).getName());
		}
		return config;
	}
	
	/**
	 * @return the transports
	 */
	public Vector<String> getTransports()
	{
		return supportedTransports;
	}
	
	/**
	 * @return the defaultTransport
	 */
	public String getDefaultTransportID()
	{
		return defaultTransportID;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	/**
	 * In Auto mode, video, then audio, then image containers are searched by name and the first
	 * match wins. A name found in no list, or any other type, gives null.
	 */
	@Deprecated
	public MediaFileContainer getFileContainer(DeviceMediaConfig config)
	{
		if (config.getType() == OutputType.Auto)
		{
			
			// in auto mode priority is video
			if (findContainerFromName(config.getFileContainerFormat(), supportedVideoType) != null)
			{
				return findContainerFromName(config.getFileContainerFormat(), supportedVideoType);
			}
			else if (findContainerFromName(config.getFileContainerFormat(), supportedAudioType) != null)
			{
				return findContainerFromName(config.getFileContainerFormat(), supportedAudioType);
			}
			else if (findContainerFromName(config.getFileContainerFormat(), supportedImageType) != null)
			{
				return findContainerFromName(config.getFileContainerFormat(), supportedImageType);
			}
		}
		else if (config.getType() == OutputType.Video)
		{
			
			return findContainerFromName(config.getFileContainerFormat(), supportedVideoType);
		}
		else if (config.getType() == OutputType.Audio)
		{
			
			return findContainerFromName(config.getFileContainerFormat(), supportedAudioType);
		}
		else if (config.getType() == OutputType.Image)
		{
			
			return findContainerFromName(config.getFileContainerFormat(), supportedImageType);
		}
		return null;
	}
	
	/**
	 * Returns the first container in insertion order whose name matches. If the same name arrives
	 * both inline and through a Format reference, the earlier entry shadows the later one.
	 */
	private MediaFileContainer findContainerFromName(String type, Vector<MediaFileContainer> vector)
	{
		for (MediaFileContainer m : vector)
		{
			if (m.getName().equals(type))
			{
				return m;
			}
		}
		return null;
	}
	
	public MediaFileContainer getMediaFileContainer(String format, OutputType outputType)
	{
		if (outputType == OutputType.Audio)
		{
			return findContainerFromName(format, supportedAudioType);
		}
		if (outputType == OutputType.Video)
		{
			return findContainerFromName(format, supportedVideoType);
		}
		if (outputType == OutputType.Image)
		{
			return findContainerFromName(format, supportedImageType);
		}
		return null;
	}
	
	/**
	 * Returns null for a transport that had no valid vidpid parameter.
	 */
	public Vector<USBInfo> getUSBInfo(String id)
	{
		return vidPidByTransport.get(id);
	}
	
	/**
	 * Returns the stored entry, not the argument. An entry whose manufacturer differs is skipped,
	 * so a later entry with the same USB id can still match.
	 */
	public USBInfo getUSBInfo(USBInfo usb)
	{
		// match on USB id, then on manufacturer when the known entry has one
		USBId valid = usb.getUSBid();
		for (int i = 0; i < allVidPids.size(); i++)
		{
			if (allVidPids.get(i).getUSBid().equals(valid))
			{
				USBInfo old = allVidPids.get(i);
				if (old.getManufacturer() == null)
				{
					return old;
				}
				else
				{
					if (old.getManufacturer().equalsIgnoreCase(usb.getManufacturer()))
					{
						return old;
					}
				}
			}
		}
		return null;
	}
	
	public Vector<USBInfo> getAllVidPids()
	{
		return allVidPids;
	}
	
	/**
	 * List of supported audio format by the device
	 */
	private Vector<MediaFileContainer> supportedAudioType = new Vector<MediaFileContainer>();
	
	private Vector<MediaFileContainer> supportedVideoType = new Vector<MediaFileContainer>();
	
	private Vector<MediaFileContainer> supportedImageType = new Vector<MediaFileContainer>();
	
	/**
	 * Filled only at the end of load and read by findBestOutput.
	 */
	private HashSet<OutputType> supportedOutputTypes = new HashSet<OutputType>();
	
	/**
	 * Starting at 0 makes the first loaded type the default when no Type or Format marks one.
	 */
	private int defaultAudio = 0;
	
	private Vector<String> supportedTransports = new Vector<String>();
	
	private String defaultTransportID;
	
	private HashMap<String, String> transportParametersValue = new HashMap<String, String>();
	
	private HashMap<String, Vector<USBInfo>> vidPidByTransport = new HashMap<String, Vector<USBInfo>>();
	
	private Vector<USBInfo> allVidPids = new Vector<USBInfo>();
	
	private int defaultVideo = 0;
	
	private int defaultImage = 0;
	
	/**
	 * Starting color depth, kept until loadScreen reads the colordepth attribute.
	 */
	private int colorDepth = 200;
	
	/**
	 * @return the localizedName in function of application locale
	 */
	public String getLocalizedName()
	{
		// Uses the raw device name as the message key for the current locale.
		return LocaleMessageManager.getInstance().getMessage(name);
	}
	
	/**
	 * Drops the last parenthesised part before localizing. For example, "Player (8GB)" is looked
	 * up as "Player".
	 */
	public String getLocalizedBaseName()
	{
		String baseName = name;
		if (name.lastIndexOf('(') > -1)
		{
			baseName = name.substring(0, name.lastIndexOf('(')).trim();
		}
		return LocaleMessageManager.getInstance().getMessage(baseName);
	}
	
	/**
	 * Returns the text between the last '(' and the last ')', trimmed, so "Player (8GB)" gives
	 * "8GB". When a '(' is present, the name must also contain a ')' after it, otherwise substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public String getVariantName()
	{
		String variantName = "";
		if (name.lastIndexOf('(') > -1)
		{
			variantName = name.substring(name.lastIndexOf('(') + 1, name.lastIndexOf(')')).trim();
		}
		return variantName;
	}
}
