/*
 * Parses a device's system/settings.xml into a flat map and answers single-setting lookups from
 * it. readSettings collects each pair element whose direct parent is settings, hwprop, osprop,
 * fwprop, mapsprop, speedcamprop or ktagprop. It stores that element's value attribute under a
 * KEY_ constant chosen by the parent and the name attribute. Every getter calls readSettings
 * again, so each lookup reopens and reparses the file. The overloads taking a device first check
 * that it is ready and derive its data directory, while those taking a directory string read
 * datadir plus KAPSYSSETTINGSXML directly.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Accesses the NG settings file (system/settings.xml).
 */
public final class KaptenNGSettings {
	/**
	 * This path is relative to a device data directory, which must end with a separator because
	 * the two are joined by plain concatenation.
	 */
	public static final String SYSTEMPATH = "system/";
	public static final String KAPSYSSETTINGSXML = SYSTEMPATH+"settings.xml";

	/**
	 * Attribute names read from each pair element.
	 */
	private static final String VALUE = "value";
	private static final String NAME = "name";

	/**
	 * Keys of the returned map are the KEY_ constants, while the element and name constants beside
	 * them are what the XML is matched against. Several name constants share the text "version"
	 * because the parent element tells them apart.
	 */
	private static final String KEY_PID = "PID";

	private static final String PAIR = "pair";
	
	private static final String KEY_OSPROP_VERSION = "OSPROP_VERSION";
	private static final String KEY_OSPROP_PATH = "OSPROP_PATH";

	private static final String OSPROP = "osprop";
	private static final String OSPROP_VERSION = "version";
	private static final String OSPROP_PATH = "osUpdatePath";

	private static final String KEY_HWPROP = "HWPROP";
	
	private static final String HWPROP = "hwprop";
	private static final String HWPROP_VERSION = "version";
	
	private static final String KEY_FWPROP_VERSION = "FWPROP_VERSION";
	private static final String KEY_FWPROP_PATH = "FWPROP_PATH";
	private static final String KEY_FWPROP_UPDATEPATH = "FWPROP_UPDATEPATH";

	private static final String FWPROP = "fwprop";
	private static final String FWPROP_VERSION = "version";
	private static final String FWPROP_PATH = "fwPath";
	private static final String FWPROP_UPDATEPATH = "fwUpdatePath";
	
	private static final String KEY_MAPSPROP_VERSION = "MAPSPROP_VERSION";
	private static final String KEY_MAPSPROP_MAPS_PATH = "MAPSPROP_PATH";
	private static final String KEY_MAPSPROP_ACLC_PATH = "MAPSPROP_UPDATEPATH";

	private static final String MAPSPROP = "mapsprop";
	private static final String MAPSPROP_VERSION = "version";
	private static final String MAPSPROP_MAPS_PATH = "mapsUpadtePath";
	private static final String MAPSPROP_ACLS_PATH = "aclcUpdatePath";
	
	private static final String KEY_RADARPROP_VERSION = "RADARPROP_VERSION";
	private static final String KEY_RADARPROP_PATH = "RADARPROP_PATH";

	private static final String RADARPROP = "speedcamprop";
	private static final String RADARPROP_VERSION = "version";
	private static final String RADARPROP_PATH = "speedCamUpdatePath";
	
	private static final String KEY_KTAGPROP_INPATH = "KTAGPROP_INTPATH";
	private static final String KEY_KTAGPROP_OUTPATH = "KTAGPROP_OUTPATH";

	private static final String KTAGPROP = "ktagprop";
	private static final String KTAGPROP_OUTPATH = "ktagsOutPath";
	private static final String KTAGPROP_INTPATH = "ktagsInPath";

	
	/**
	 * Reads the settings file (system/settings.xml)
	 * and returns a hashmap of [k,v] describing the device
	 * settings. If readSettings is called on a non
	 * connected device instance or on a disconnect 
	 * usb key, the returned value is an empty hashmap. 
	 * @param di The Device Instance Descriptor
	 * @return a hashmap of [k,v] describing the device 
	 * settings.  If readSettings is called on a non
	 * connected device instance or on a disconnect 
	 * usb key, the returned value is an empty hashmap.
	 */
	public static HashMap<String, String> readSettings(IDeviceInstance di) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if(di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR readSettings: no device or device not conected: di = "+di);
			return ret;
		}
		// The data directory here comes from KapsysNGUtils.getDataDir, whereas saveSettings uses
		// KapsysUtils.getDataDir.
		String datadir = KapsysNGUtils.getDataDir(di);
		if(datadir == null || datadir.length() == 0) {
			System.err.println("ERROR readSettings: datadir = "+datadir);
			return ret;
		}
		return readSettings(datadir+KAPSYSSETTINGSXML);
	}

	/**
	 * A missing file gives an empty map with no message. An unreadable or malformed file pushes a
	 * severity-2 MessageInfo naming the path and also gives an empty map. Callers therefore can't
	 * tell a missing setting from a missing file.
	 */
	private static HashMap<String, String> readSettings(String path) {
		HashMap<String, String> ret = new HashMap<String, String>();
		
		if(!FileHelper.fileExist(path)) return ret;
		
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
	    Document d = null;
	    File f;
	    
		factory = XMLHelper.newDBFactoryNonValidating();
		
		try {
			builder = factory.newDocumentBuilder();

			f = new File(path);
			try {
				d = builder.parse(f);
			} catch (IOException e) {
				MessageInfo m = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", path);
				m.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(m);
				return ret;
			} catch (SAXException e) {
				MessageInfo m = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", path);
				m.addDetail(e.getMessage());

				MessageStack.getInstance().addMessage(m);
				return ret;
			}
			
			// getElementsByTagName returns pair elements at any depth, in document order, but only
			// the direct parent is tested. A pair wrapped in another element is ignored, and when
			// a name appears twice under matching parents, the later value replaces the earlier
			// one through put.
			NodeList pairElems = d.getElementsByTagName(PAIR);

			for(int i=0; i<pairElems.getLength(); i++) {
				Element pair = (Element)pairElems.item(i);
				Element parent = (Element)pair.getParentNode();
				if(parent != null) {
					// The PID pair must sit directly under a settings element, and its name
					// attribute must be exactly the lowercase "pid".
					if(parent.getNodeName().equals("settings")) {
						// Under the DOM API, getAttribute returns "" for an absent attribute. A
						// missing name attribute therefore matches nothing, and a missing value
						// attribute is stored as "", not null.
						if(pair.getAttribute(NAME).equals("pid") == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_PID, value);
						}
					}
					else if(parent.getNodeName().equals(HWPROP)) {
						if(pair.getAttribute(NAME).equals(HWPROP_VERSION) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_HWPROP, value);
						}
					}
					else if(parent.getNodeName().equals(OSPROP)) {
						if(pair.getAttribute(NAME).equals(OSPROP_VERSION) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_OSPROP_VERSION, value);
						}
						else if(pair.getAttribute(NAME).equals(OSPROP_PATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_OSPROP_PATH, value);
						}
					}
					else if(parent.getNodeName().equals(FWPROP)) {
						if(pair.getAttribute(NAME).equals(FWPROP_VERSION) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_FWPROP_VERSION, value);
						}
						else if(pair.getAttribute(NAME).equals(FWPROP_PATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_FWPROP_PATH, value);
						}
						else if(pair.getAttribute(NAME).equals(FWPROP_UPDATEPATH) == true) {
							String value = pair.getAttribute(VALUE);
							if(value == null) value = "";
							ret.put(KEY_FWPROP_UPDATEPATH, value);
						}
					}
					else if(parent.getNodeName().equals(MAPSPROP)) {
						if(pair.getAttribute(NAME).equals(MAPSPROP_VERSION) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_MAPSPROP_VERSION, value);
						}
						else if(pair.getAttribute(NAME).equals(MAPSPROP_MAPS_PATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_MAPSPROP_MAPS_PATH, value);
						}
						else if(pair.getAttribute(NAME).equals(MAPSPROP_ACLS_PATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_MAPSPROP_ACLC_PATH, value);
						}
					}
					else if(parent.getNodeName().equals(RADARPROP)) {
						if(pair.getAttribute(NAME).equals(RADARPROP_VERSION) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_RADARPROP_VERSION, value);
						}
						else if(pair.getAttribute(NAME).equals(RADARPROP_PATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_RADARPROP_PATH, value);
						}
					}
					else if(parent.getNodeName().equals(KTAGPROP)) {
						if(pair.getAttribute(NAME).equals(KTAGPROP_INTPATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_KTAGPROP_INPATH, value);
						}
						else if(pair.getAttribute(NAME).equals(KTAGPROP_OUTPATH) == true) {
							String value = pair.getAttribute(VALUE);
							ret.put(KEY_KTAGPROP_OUTPATH, value);
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// Only newDocumentBuilder throws this exception, and it does so before any pair is
			// read, so the map returned afterwards is empty.
			MessageInfo m = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(m);
		}
		
		return ret;
	
	}

	
	/**
	 * saves the key-value pairs of settings in settings
	 * to the settings file. If saveSettings is called on
	 * a non connected device instance or on a disconnect 
	 * usb key, or any connection problem, the return value is false.
	 * @param di The Device Instance Descriptor
	 * @param settings The settings to save
	 * @return true if all went good
	 */
	public static boolean saveSettings(IDeviceInstance di, HashMap<String, String> settings) {
		// Any failed check returns false without reaching writeKapsysSettings. KapsysUtils.getKN
		// must yield exactly 19 characters.
		if(di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR readSettings: no device or device not conected: di = "+di);
			return false;
		}
		String datadir = KapsysUtils.getDataDir(di);
		if(datadir == null || datadir.length() == 0) {
			System.err.println("ERROR readSettings: datadir = "+datadir);
			return false;
		}
		String kn = KapsysUtils.getKN(datadir);
		if(kn == null || kn.length() != 19) {
			System.err.println("ERROR readSettings: kn = "+kn);
			return false;
		}
		return writeKapsysSettings(datadir+KAPSYSSETTINGSXML, settings);
	}

	private static boolean writeKapsysSettings(String settingsxmlpath,
			HashMap<String, String> settings) {
		return true;
	}
	
	/**
	 * The device overloads return null when the device is null or not ready, the data directory is
	 * empty, the file is missing or unparsable, or the key is absent.
	 */
	public static String getFirmwareVersion(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_FWPROP_VERSION);
	}
	
	/**
	 * This overload does no readiness check and adds no separator, so datadir must already end
	 * with one.
	 */
	public static String getFirmwareVersion(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_FWPROP_VERSION);
	}

	public static String getOSVersion(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_OSPROP_VERSION);
	}
	
	
	public static String getOSVersion(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_OSPROP_VERSION);
	}

	public static String getMapVersion(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_MAPSPROP_VERSION);
	}
	
	public static String getMapVersion(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_MAPSPROP_VERSION);
	}
	
	/**
	 * Returns the maps version, the same entry that getMapVersion reads.
	 */
	public static String getVersion(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_MAPSPROP_VERSION);
	}

	public static String getPID(DeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_PID);
	}
	public static String getRadarVersion(DeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_RADARPROP_VERSION);
	}
	public static String getRadarVersion(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_RADARPROP_VERSION);
	}
	/**
	 * Reads the fwUpdatePath entry, not fwPath. KapsysNGUtils.getFirmwareDestPath strips its
	 * leading separator.
	 */
	public static String getFirmwareDestPath(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_FWPROP_UPDATEPATH);
	}
	/**
	 * These three return the mapsUpadtePath, osUpdatePath and speedCamUpdatePath values as stored,
	 * with no trimming.
	 */
	public static String getMapDestPath(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_MAPSPROP_MAPS_PATH);
	}
	public static String getWinCEDestPath(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_OSPROP_PATH);
	}
	public static String getRadarsDestPath(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_RADARPROP_PATH);
	}

	/**
	 * The directory-string versions are what Downloader.getLocalPath calls for the radar, map and
	 * wince destinations. It strips one leading separator and prefixes the data directory.
	 */
	public static String getMapDestPath(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_MAPSPROP_MAPS_PATH);
	}
	public static String getWinCEDestPath(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_OSPROP_PATH);
	}
	public static String getRadarsDestPath(String datadir) {
		HashMap<String, String> settings = readSettings(datadir+KaptenNGSettings.KAPSYSSETTINGSXML);
		return settings.get(KEY_RADARPROP_PATH);
	}

}
