package com.galretia.persistentmodel;

import com.galretia.basetype.DeviceFormat;
import com.galretia.utils.Crypter;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.USBId;
import com.galretia.utils.USBInfo;
import com.galretia.utils.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is the repository of the device formats. It does not extend RepositoryLoader.
 */
public final class DeviceRepository {

	/**
	 * Keys are lower-cased ids, so id lookups ignore case. The first device loaded with a given id
	 * is kept and later ones are skipped.
	 */
	private HashMap<String, DeviceFormat> deviceById = new HashMap<String, DeviceFormat>();

	/**
	 * Sorted by name, so getKeyIterator yields names in ascending order. A later device with the
	 * same name but a different id replaces the entry here, while deviceById keeps both.
	 */
	private TreeMap<String, DeviceFormat> deviceByName = new TreeMap<String, DeviceFormat>();

	/**
	 * One USB id can map to several devices, kept in load order. getDeviceByVidPid depends on that
	 * order when choosing between them.
	 */
	private HashMap<USBId, Vector<DeviceFormat>> deviceByVidPid = new HashMap<USBId, Vector<DeviceFormat>>();

	
	private final static String ROOTELEMENT = "DeviceRepository";

	private final static String INCLUDETAG = "Include";

	private final static String SRCATTRIBUTE = "src";


	private final static String REPO_EXTENSION = ".xml";
	private final static String REPO_EXTENSION_CRYPTED = ".xmc";

	private String repoName;

	/**
	 * Only changed through setCrypted. Loading decides whether to decrypt from the file extension,
	 * not from this flag.
	 */
	private boolean crypted = false;

	/**
	 * Recomputed at the start of every loadRepository call, including calls made for included
	 * files.
	 */
	private boolean forceManufacturer = false;

	/**
	 * Running total across every load on this instance, included files counted, and never reset.
	 */
	private int nbValid = 0;

	/**
	 * The repository is chosen in this order :<br>
	 * - devicerepository_<product>.xml<br>
	 * - devicerepository_<manufacturer>.xml<br>
	 * - devicerepository.xml<p>
	 * (.xmc instead of .xml when a DeviceRepoKey is defined).<br>
	 * Each repository may load an included repository in the form of : <br>
	 * &lt;Include src="includerepository.xml"/><br>
	 * <br>
	 * at the end, if no valid devices are found, an error is added to the MessageStack.
	 */
	public DeviceRepository() {
		// Example: product "X1" with DeviceRepoKey defined gives "devicerepository_x1.xmc" under
		// the config path.
		String name = "devicerepository";
		String extension = REPO_EXTENSION;
		SystemProperties sp = SystemProperties.getInstance();
		// Only the presence of the key matters here. Its value is read again when decrypting.
		if (sp.getCustomProperty("DeviceRepoKey") != null)
			extension = REPO_EXTENSION_CRYPTED;
		String product = sp.getProductID();
		if (product != null) {
			String productRepo = name + "_" + product.toLowerCase() + extension;
			if (FileHelper.fileExist(sp.getConfigPath() + productRepo)) {
				repoName = productRepo;
				// The first candidate file that exists wins, and the later candidates are not
				// checked.
				return;
			}
		}
		String manufacturer = sp.getManufacturer();
		if (manufacturer != null) {
			String manufacturerRepo = name + "_" + manufacturer.toLowerCase() + extension;
			if (FileHelper.fileExist(sp.getConfigPath() + manufacturerRepo)) {
				repoName = manufacturerRepo;
				return;
			}
		}
		// The fallback is taken without checking that it exists. A missing file is reported when
		// loading.
		repoName = name + extension;
	}

	/**
	 * The name is relative to the config path, and its extension decides whether the file is
	 * decrypted.
	 */
	public DeviceRepository(String name) {
		repoName = name;
	}

	/**
	 * Load the device repository.
	 * If an error occurs the loading is stopped, and the error is added to the messageStack.
	 */
	public void loadRepository() {
		loadRepository(repoName, false);
	}

	public void loadRepository(String fileName, boolean skipManufacturerCheck) {
		// Includes pass !forceManufacturer as the skip flag, so they end up with the same setting
		// as the file that includes them.
		forceManufacturer = !skipManufacturerCheck && SystemProperties.getInstance().isForceDeviceManufacturer();
		String fullPath = SystemProperties.getInstance().getConfigPath() + fileName;
		InputStream inputStream = null;
		try {
			if (fileName.endsWith(REPO_EXTENSION_CRYPTED)) {
				String key = SystemProperties.getInstance().getCustomProperty("DeviceRepoKey");
				Crypter crypter = new Crypter(key);
				byte[] content = FileHelper.readCryptedFile(fullPath, crypter);
				inputStream = new ByteArrayInputStream(content);
				loadRepo(inputStream, fullPath);
			} else {
				inputStream = new FileInputStream(fullPath);
				loadRepo(inputStream, fullPath);
			}
		} catch (IOException e) {
			MessageInfo err = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fullPath);
			err.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(err);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					MessageStack.getInstance().addException(e);
				}
			}
		}
	}

	private void loadRepo(InputStream stream, String fullPath) {
		DocumentBuilderFactory dbf = XMLHelper.newDBFactoryNonValidating();
		try {
			final DocumentBuilder db = dbf.newDocumentBuilder();
			try {
				Element racine = db.parse(stream).getDocumentElement();
				if (racine.getNodeName().equals(ROOTELEMENT)) {
					// Includes are loaded before this file's devices, so on a duplicate id the
					// included device is kept. The search covers all descendants, not only direct
					// children.
					NodeList includes = racine.getElementsByTagName(INCLUDETAG);
					for (int i = 0; i < includes.getLength(); i++) {
						Element include = (Element) includes.item(i);
						String src = include.getAttribute(SRCATTRIBUTE);
						if (src != null && src.length() > 0)
							loadRepository(src, !forceManufacturer);
					}
					// Matches Device elements at any depth below the root.
					NodeList children = racine.getElementsByTagName("Device");
					for (int i = 0; i < children.getLength(); i++) {
						Element element = (Element) children.item(i);
						nbValid += initDevice(element);
					}
					// Because nbValid spans earlier loads, this error appears only while no device
					// at all has been added on this instance.
					if (nbValid == 0) {
						MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-MDR002", "$err.NoValidMediaInRepo", fullPath));
					}
				} else {
					MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", fullPath));
				}
			} catch (IOException e) {
				MessageInfo err = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fullPath);
				err.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(err);
			} catch (SAXException e) {
				MessageInfo err = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", fullPath);
				err.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(err);
			}
		} catch (ParserConfigurationException e) {
			MessageInfo err = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(err);
		}
	}

	private int initDevice(Element element) {
		String name = element.getAttribute("name");
		String id = element.getAttribute("id");
		String manufacturer = element.getAttribute("manufacturer");
		
		// A missing manufacturer attribute reads as "", so when forced, devices without one are
		// dropped. The comparison ignores case.
		if (forceManufacturer && !manufacturer.equalsIgnoreCase(SystemProperties.getInstance().getManufacturer())) {
			//manufacturer doesn't match the one defined for this version
			return 0;
		}
		
		
		// A duplicate is skipped silently and is not counted.
		if (deviceById.containsKey(id.toLowerCase()))
			//already in the repository
			return 0;

		DeviceFormat device = new DeviceFormat();
		// A missing name or id gives a warning of severity 0, and the device is not counted.
		if (name.length() == 0 || id.length() == 0) {
			MessageInfo err = new MessageInfo(0, "WNG-DD-MDR001", "$err.NoNameMediaRepo", name);
			err.addDetail(id);
			MessageStack.getInstance().addMessage(err);
			return 0;
		}
		// The device is registered in all maps only if its own load succeeds.
		if (device.load(element)) {
			deviceById.put(id.toLowerCase(), device);
			deviceByName.put(name, device);
			Vector<USBInfo> usbInfos = device.getAllVidPids();
			if (usbInfos != null) {
				for (USBInfo info : usbInfos) {
					Vector<DeviceFormat> dfs = deviceByVidPid.get(info.getUSBid());
					if (dfs == null) {
						dfs = new Vector<DeviceFormat>();
						deviceByVidPid.put(info.getUSBid(), dfs);
					}
					dfs.add(device);
				}
			}
			return 1;
		}
		return 0;
	}


	public DeviceFormat getDeviceById(String id) {
		// id must not be null. It is lower-cased to match the stored keys.
		return deviceById.get(id.toLowerCase());
	}

	public DeviceFormat getDeviceByName(String name) {
		return deviceByName.get(name);
	}


	public Iterator<String> getKeyIterator() {
		return deviceByName.keySet().iterator();
	}

	public int getCount() {
		return deviceById.size();
	}

	public int getVisibleCount() {
		int i = 0;
		for (DeviceFormat fm : deviceById.values()) {
			if (!fm.isHidden())
				i++;
		}
		return i;
	}

	public String getDefaultDeviceId() {
		// Iterates in HashMap order, so the chosen default does not follow file order.
		for (DeviceFormat fm : deviceById.values()) {
			if (!fm.isHidden())
				return fm.getId();
		}
		return null;
	}

	public boolean isCrypted() {
		return crypted;
	}

	public void setCrypted(boolean crypted) {
		this.crypted = crypted;
	}

	/**
	 * Scan the device repository looking for a device matching the vidPid provided.
	 * A device whose manufacturer matches is preferred over one without manufacturer.
	 * @param vidPid USB id of the device
	 * @return the DeviceFormat matching the USB id or null
	 */
	public DeviceFormat getDeviceByVidPid(USBInfo vidPid) {
		// The first device whose entry has the requested manufacturer (ignoring case) is returned
		// at once. Otherwise the last matching entry without a manufacturer is returned, or null.
		Vector<DeviceFormat> dfs = deviceByVidPid.get(vidPid.getUSBid());
		if (dfs == null) {
			return null;
		}
		DeviceFormat rv = null;
		for (int i = 0; i < dfs.size(); i++) {
			DeviceFormat df = dfs.get(i);
			USBInfo info = df.getUSBInfo(vidPid);
			if (info != null) {
				if (info.getManufacturer() != null) {
					if (vidPid.getManufacturer() != null && info.getManufacturer().equalsIgnoreCase(vidPid.getManufacturer()))
						return dfs.get(i);
				} else {
					rv = dfs.get(i);
				}
			}
		}
		return rv;
	}

	/**
	 * Find the device matching the USB info provided, and check that this USB info
	 * is among the ones the device lists under the given key.
	 * @param vidPid the key passed to DeviceFormat.getUSBInfo
	 * @param serial the USB info of the device
	 * @return the matching DeviceFormat or null
	 */
	public DeviceFormat getDeviceByVidPid(String vidPid, USBInfo serial) {
		// The device is found by the USB info first, and only then is vidPid used to check that
		// this info is listed under it.
		DeviceFormat device = getDeviceByVidPid(serial);
		if (device != null) {
			Vector<USBInfo> propertyIds = device.getUSBInfo(vidPid);
			if (propertyIds != null) {
				for (USBInfo id : propertyIds) {
					if (serial.equals(id)) {
						return device;
					}
				}
			}
		}
		return null;
	}


}
