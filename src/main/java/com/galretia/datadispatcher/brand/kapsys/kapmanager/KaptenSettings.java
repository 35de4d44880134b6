package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.interfaces.IDeviceInstance;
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
 * Accesses the settings file of the first generation Kapten devices
 * (system/settings/settings.xml).
 */
public final class KaptenSettings {

	private static final String VALUE = "value";
	private static final String NAME = "name";

	private static final String PAIR = "pair";

	private static final String KEY_FWPROP_VERSION = "FWPROP_VERSION";

	private static final String FWPROP = "fwprop";
	private static final String FWPROP_VERSION = "version";

	private static final String KEY_REGPROP_STATUS = "REGPROP_STATUS";

	private static final String REGPROP = "regprop";
	private static final String REGPROP_STATUS = "status";

	/**
	 * Not registered
	 */
	private static final int NOTREGISTERED = 0;

	private KaptenSettings() {
	}

	/**
	 * Reads the settings file (system/settings/settings.xml)
	 * and returns a hashmap of [k,v] describing the device
	 * settings. If readSettings is called on a non
	 * connected device instance, the returned value is an empty hashmap.
	 * @param di The Device Instance Descriptor
	 * @return a hashmap of [k,v] describing the device settings
	 */
	private static HashMap<String, String> readSettings(IDeviceInstance di) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if(di == null || !di.isReadyToSynchronize()) {
			System.err.println("ERROR readSettings: no device or device not conected: di = "+di);
			return ret;
		}
		String datadir = KapsysUtils.getDataDir(di);
		if(datadir == null || datadir.length() == 0) {
			System.err.println("ERROR readSettings: datadir = "+datadir);
			return ret;
		}
		return readSettings(datadir+KapsysUtils.KAPSYSSETTINGSXML);
	}

	private static HashMap<String, String> readSettings(String path) {
		HashMap<String, String> ret = new HashMap<String, String>();

		if(!FileHelper.fileExist(path)) return ret;

		DocumentBuilderFactory factory = XMLHelper.newDBFactoryNonValidating();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document d = null;
			try {
				d = builder.parse(new File(path));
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

			NodeList pairElems = d.getElementsByTagName(PAIR);
			for(int i=0; i<pairElems.getLength(); i++) {
				Element pair = (Element)pairElems.item(i);
				Element parent = (Element)pair.getParentNode();
				if(parent != null) {
					if(parent.getNodeName().equals(FWPROP)) {
						if(pair.getAttribute(NAME).equals(FWPROP_VERSION)) {
							ret.put(KEY_FWPROP_VERSION, pair.getAttribute(VALUE));
						}
					}
					else if(parent.getNodeName().equals(REGPROP)) {
						if(pair.getAttribute(NAME).equals(REGPROP_STATUS)) {
							ret.put(KEY_REGPROP_STATUS, pair.getAttribute(VALUE));
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			MessageInfo m = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(m);
		}

		return ret;
	}

	public static String getFirmwareVersion(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		return settings.get(KEY_FWPROP_VERSION);
	}

	/**
	 * Get the registration status written on the device.
	 * @param di The Device Instance Descriptor
	 * @return the registration status, 0 when the device is not registered
	 * 		or when the status can not be read
	 */
	public static int getRegisterStatus(IDeviceInstance di) {
		HashMap<String, String> settings = readSettings(di);
		String status = settings.get(KEY_REGPROP_STATUS);
		if(status == null || status.length() == 0) return NOTREGISTERED;
		try {
			return Integer.parseInt(status.trim());
		} catch (NumberFormatException e) {
			return NOTREGISTERED;
		}
	}
}
