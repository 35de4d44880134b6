/*
 * Reads a device's system/settings.xml into a flat map of named values and exposes single-value
 * getters over it. Each getter re-parses the file, taking either a device instance, whose data
 * directory comes from KapsysDVUtils and which must be ready to synchronize, or a data directory
 * path that must end with a separator. The parser keeps a pair's value only when its parent
 * element and name attribute match one of the groups below; a missing or unreadable file yields an
 * empty map. saveSettings checks the device and its KN before passing the map to
 * writeKapsysSettings.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class KaptenDVSettings
{

	/**
	 * Relative to the device data directory and without a leading separator, so it can follow a
	 * path that ends in one.
	 */
	public static final String SYSTEMPATH = "system/";
	public static final String KAPSYSSETTINGSXML = SYSTEMPATH + "settings.xml";

	/**
	 * The lower-case constants are XML element and attribute names; the KEY_ constants are keys of
	 * the returned map. For example, a pair named "version" inside mapsprop is stored under
	 * "MAPSPROP_VERSION".
	 */
	private static final String VALUE = "value";
	private static final String NAME = "name";

	/**
	 * Filled from a pair named "pid" whose parent element is "settings".
	 */
	private static final String KEY_PID = "PID";

	private static final String PAIR = "pair";
	private static final String KEY_HWPROP = "HWPROP";
	private static final String HWPROP = "hwprop";
	private static final String HWPROP_VERSION = "version";

	private static final String KEY_OSPROP_VERSION = "OSPROP_VERSION";
	private static final String KEY_OSPROP_PATH = "OSPROP_PATH";
	private static final String OSPROP = "osprop";
	private static final String OSPROP_VERSION = "version";
	private static final String OSPROP_PATH = "osUpdatePath";

	private static final String KEY_FWPROP_VERSION = "FWPROP_VERSION";
	private static final String KEY_FWPROP_PATH = "FWPROP_PATH";
	private static final String KEY_FWPROP_UPDATEPATH = "FWPROP_UPDATEPATH";
	private static final String FWPROP = "fwprop";
	private static final String FWPROP_VERSION = "version";
	private static final String FWPROP_PATH = "fwPath";
	private static final String FWPROP_UPDATEPATH = "fwUpdatePath";

	private static final String KEY_MAPSPROP_VERSION = "MAPSPROP_VERSION";
	private static final String KEY_MAPSPROP_MAPS_PATH = "MAPSPROP_PATH";
	/**
	 * The aclc path is stored under the map key "MAPSPROP_UPDATEPATH".
	 */
	private static final String KEY_MAPSPROP_ACLC_PATH = "MAPSPROP_UPDATEPATH";
	private static final String MAPSPROP = "mapsprop";
	private static final String MAPSPROP_VERSION = "version";
	/**
	 * Matched exactly as written, so the pair in settings.xml must use this spelling.
	 */
	private static final String MAPSPROP_MAPS_PATH = "mapsUpadtePath";
	private static final String MAPSPROP_ACLS_PATH = "aclcUpdatePath";

	private static final String KEY_RADARPROP_VERSION = "RADARPROP_VERSION";
	private static final String KEY_RADARPROP_PATH = "RADARPROP_PATH";
	private static final String RADARPROP = "speedcamprop";
	private static final String RADARPROP_VERSION = "version";
	private static final String RADARPROP_PATH = "speedCamUpdatePath";

	/**
	 * The map key is "KTAGPROP_INTPATH", and code reading the map must use that spelling.
	 */
	private static final String KEY_KTAGPROP_INPATH = "KTAGPROP_INTPATH";
	private static final String KEY_KTAGPROP_OUTPATH = "KTAGPROP_OUTPATH";
	private static final String KTAGPROP = "ktagprop";
	private static final String KTAGPROP_OUTPATH = "ktagsOutPath";
	private static final String KTAGPROP_INTPATH = "ktagsInPath";

	private KaptenDVSettings()
	{
	}

	/**
	 * Never returns null: it returns an empty map when the device is null, not ready to
	 * synchronize or has no data directory, and otherwise the map parsed from its settings.xml.
	 */
	public static HashMap<String, String> readSettings(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = new HashMap<String, String>();

		if (di == null || !di.isReadyToSynchronize())
		{
			System.err.println("ERROR readSettings: no device or device not conected: di = " + di);
			return settings;
		}

		final String datadir = KapsysDVUtils.getDataDir(di);

		if (datadir == null || datadir.length() == 0)
		{
			System.err.println("ERROR readSettings: datadir = " + datadir);
			return settings;
		}

		return readSettings(datadir + KAPSYSSETTINGSXML);
	}

	/**
	 * Returns an empty map when the file is absent or cannot be parsed.
	 */
	private static HashMap<String, String> readSettings(final String fileName)
	{
		final HashMap<String, String> settings = new HashMap<String, String>();

		if (FileHelper.fileExist(fileName) == false)
		{
			return settings;
		}

		org.w3c.dom.Document doc = null;

		final DocumentBuilderFactory factory = XMLHelper.newDBFactoryNonValidating();

		try
		{
			// external entities are never needed in the settings file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			final DocumentBuilder builder = factory.newDocumentBuilder();
			final File file = new File(fileName);

			try
			{
				doc = builder.parse(file);
				// Collects pair elements at any depth in document order; when a group repeats a
				// name, the later value overwrites the earlier one in the map.
				final NodeList pairs = doc.getElementsByTagName(PAIR);

				for (int i = 0; i < pairs.getLength(); i++)
				{
					final Element pairElement = (Element) pairs.item(i);

					// The parent's tag picks the group and the pair's name attribute picks the
					// field; a pair with an unknown parent or name is skipped.
					final Element parentNode = (Element) pairElement.getParentNode();

					if (parentNode == null)
					{
						continue;
					}

					if (parentNode.getNodeName().equals("settings"))
					{
						if (pairElement.getAttribute(NAME).equals("pid"))
						{
							settings.put(KEY_PID, pairElement.getAttribute(VALUE));
						}
					}
					else if (parentNode.getNodeName().equals(HWPROP))
					{
						if (pairElement.getAttribute(NAME).equals(HWPROP_VERSION))
						{
							settings.put(KEY_HWPROP, pairElement.getAttribute(VALUE));
						}
					}
					else if (parentNode.getNodeName().equals(OSPROP))
					{
						// Every group uses the name "version", so only the parent tag tells which
						// component a version belongs to.
						if (pairElement.getAttribute(NAME).equals(OSPROP_VERSION))
						{
							settings.put(KEY_OSPROP_VERSION, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(OSPROP_PATH))
						{
							settings.put(KEY_OSPROP_PATH, pairElement.getAttribute(VALUE));
						}
					}
					else if (parentNode.getNodeName().equals(FWPROP))
					{
						if (pairElement.getAttribute(NAME).equals(FWPROP_VERSION))
						{
							settings.put(KEY_FWPROP_VERSION, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(FWPROP_PATH))
						{
							settings.put(KEY_FWPROP_PATH, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(FWPROP_UPDATEPATH))
						{
							// The null guard means the stored update path is never null once the
							// pair exists.
							String v = pairElement.getAttribute(VALUE);
							if (v == null)
							{
								v = "";
							}
							settings.put(KEY_FWPROP_UPDATEPATH, v);
						}
					}
					else if (parentNode.getNodeName().equals(MAPSPROP))
					{
						if (pairElement.getAttribute(NAME).equals(MAPSPROP_VERSION))
						{
							settings.put(KEY_MAPSPROP_VERSION, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(MAPSPROP_MAPS_PATH))
						{
							settings.put(KEY_MAPSPROP_MAPS_PATH, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(MAPSPROP_ACLS_PATH))
						{
							settings.put(KEY_MAPSPROP_ACLC_PATH, pairElement.getAttribute(VALUE));
						}
					}
					else if (parentNode.getNodeName().equals(RADARPROP))
					{
						if (pairElement.getAttribute(NAME).equals(RADARPROP_VERSION))
						{
							settings.put(KEY_RADARPROP_VERSION, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(RADARPROP_PATH))
						{
							settings.put(KEY_RADARPROP_PATH, pairElement.getAttribute(VALUE));
						}
					}
					else if (parentNode.getNodeName().equals(KTAGPROP))
					{
						if (pairElement.getAttribute(NAME).equals(KTAGPROP_INTPATH))
						{
							settings.put(KEY_KTAGPROP_INPATH, pairElement.getAttribute(VALUE));
						}
						else if (pairElement.getAttribute(NAME).equals(KTAGPROP_OUTPATH))
						{
							settings.put(KEY_KTAGPROP_OUTPATH, pairElement.getAttribute(VALUE));
						}
					}
				}
			}
			catch (final IOException ex)
			{
				// Read errors and malformed XML are reported on MessageStack with the file name
				// and exception message. The returned map is empty, because parsing fails before
				// any pair is read.
				final MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile",
						fileName);
				msgInfo.addDetail(ex.getMessage());
				MessageStack.getInstance().addMessage(msgInfo);
			}
			catch (final SAXException ex)
			{
				final MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML",
						fileName);
				msgInfo.addDetail(ex.getMessage());

				MessageStack.getInstance().addMessage(msgInfo);
			}
		}
		catch (final ParserConfigurationException ex)
		{
			// An unsupported feature flag above also lands here, with nothing read.
			final MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig",
					ex.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
		}

		return settings;

	}

	/**
	 * Returns false when the device is missing or not ready, when KapsysUtils finds no data
	 * directory, or when the KN read from it is not exactly 19 characters. Otherwise it returns
	 * what writeKapsysSettings reports. Its data directory comes from KapsysUtils, while
	 * readSettings uses KapsysDVUtils.
	 */
	public static boolean saveSettings(final IDeviceInstance di, final HashMap<String, String> props)
	{
		if (di == null || !di.isReadyToSynchronize())
		{
			System.err.println("ERROR readSettings: no device or device not conected: di = " + di);
			return false;
		}

		final String datadir = KapsysUtils.getDataDir(di);

		if (datadir == null || datadir.length() == 0)
		{
			System.err.println("ERROR readSettings: datadir = " + datadir);
			return false;
		}

		final String kn = KapsysUtils.getKN(datadir);

		if (kn == null || kn.length() != 19)
		{
			System.err.println("ERROR readSettings: kn = " + kn);
			return false;
		}

		return writeKapsysSettings(datadir + KAPSYSSETTINGSXML, props);
	}

	private static boolean writeKapsysSettings(final String string, final HashMap<String, String> props)
	{
		// not implemented: nothing is written, success is always reported
		return true;
	}

	/**
	 * Returns null when the file, the fwprop group or its version pair is missing.
	 */
	public static String getFirmwareVersion(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String firmwareVersion = settings.get(KEY_FWPROP_VERSION);

		return firmwareVersion;
	}

	/**
	 * dataDir is joined to "system/settings.xml" without a separator, so it must end with one;
	 * Downloader passes its own data directory here.
	 */
	public static String getFirmwareVersion(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String firmwareVersion = settings.get(KEY_FWPROP_VERSION);

		return firmwareVersion;
	}

	public static String getOSVersion(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String osVersion = settings.get(KEY_OSPROP_VERSION);

		return osVersion;
	}

	public static String getOSVersion(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String osVersion = settings.get(KEY_OSPROP_VERSION);

		return osVersion;
	}

	public static String getMapVersion(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String mapVersion = settings.get(KEY_MAPSPROP_VERSION);

		return mapVersion;
	}

	public static String getMapVersion(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String mapVersion = settings.get(KEY_MAPSPROP_VERSION);

		return mapVersion;
	}

	/**
	 * Returns the value under the maps version key, the same as getMapVersion.
	 */
	public static String getVersion(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String mapVersion = settings.get(KEY_MAPSPROP_VERSION);

		return mapVersion;
	}

	/**
	 * The PID is the pid pair directly under the settings element.
	 */
	public static String getPID(final DeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String pid = settings.get(KEY_PID);

		return pid;
	}

	public static String getRadarVersion(final DeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String radarVersion = settings.get(KEY_RADARPROP_VERSION);

		return radarVersion;
	}

	/**
	 * Downloader compares this value as text with the md5 column of "infile" lines.
	 */
	public static String getRadarVersion(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String radarVersion = settings.get(KEY_RADARPROP_VERSION);

		return radarVersion;
	}

	/**
	 * The fwUpdatePath value; KapsysDVUtils strips its leading separator before use.
	 */
	public static String getFirmwareDestPath(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String path = settings.get(KEY_FWPROP_UPDATEPATH);

		return path;
	}

	/**
	 * The map, OS and radar destinations come from the mapsUpadtePath, osUpdatePath and
	 * speedCamUpdatePath pairs.
	 */
	public static String getMapDestPath(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String path = settings.get(KEY_MAPSPROP_MAPS_PATH);

		return path;
	}

	public static String getWinCEDestPath(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String path = settings.get(KEY_OSPROP_PATH);

		return path;
	}

	public static String getRadarsDestPath(final IDeviceInstance di)
	{
		final HashMap<String, String> settings = readSettings(di);
		final String path = settings.get(KEY_RADARPROP_PATH);

		return path;
	}

	/**
	 * Downloader uses these data-directory variants, then drops one leading separator and prefixes
	 * the data directory.
	 */
	public static String getMapDestPath(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String path = settings.get(KEY_MAPSPROP_MAPS_PATH);

		return path;
	}

	public static String getWinCEDestPath(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String path = settings.get(KEY_OSPROP_PATH);

		return path;
	}

	public static String getRadarsDestPath(final String dataDir)
	{
		final HashMap<String, String> settings = readSettings(dataDir + KAPSYSSETTINGSXML);
		final String path = settings.get(KEY_RADARPROP_PATH);

		return path;
	}

}
