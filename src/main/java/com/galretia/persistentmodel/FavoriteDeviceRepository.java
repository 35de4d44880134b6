package com.galretia.persistentmodel;

import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class is the model for the persistent list of favorite devices of the user.
 */
public final class FavoriteDeviceRepository extends RepositoryLoader {

	private static final String ROOTELEMENT = "FavoriteDevices";

	/**
	 * Keyed by device id, so adding an id that is already present replaces the earlier device.
	 */
	private HashMap<String, DeviceInstance> favoriteDevices = new HashMap<String, DeviceInstance>();

	private AllRepositories allRepositories;

	public FavoriteDeviceRepository(AllRepositories allRepositories) {
		super(SystemProperties.getInstance().getUserConfigPath() + "favoritedevicesrepository.xml");
		this.allRepositories = allRepositories;
	}

	public FavoriteDeviceRepository(AllRepositories allRepositories, String repositoryPath) {
		super(repositoryPath);
		this.allRepositories = allRepositories;
	}

	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	@Override
	protected String getElementTag() {
		return "Device";
	}

	/**
	 * Load a device; it is kept only if it has an id and a known transport.
	 */
	@Override
	public int initElement(Element element) {
		DeviceInstance fd = new DeviceInstance(allRepositories);
		fd.load(element);
		// A device with no id, no transport, or an unknown transport is dropped without a message.
		if (fd.getId() != null && fd.getTransportId() != null && allRepositories.getTransportRepository().getTransport(fd.getTransportId()) != null) {
			add(fd);
		}
		// Returns 1 even when the device was dropped.
		return 1;
	}

	@Override
	protected void initLoad(Element element) {
		// nothing to do here
	}

	@Override
	protected void initSave(Element element) {
		// nothing to do here
	}

	@Override
	protected void addElement(String key, Element element) {
		// nothing to do here
	}

	@Override
	protected Set<String> getKeys() {
		return null;
	}

	/**
	 * Empty the list of favorites devices.
	 */
	public void clear() {
		favoriteDevices.clear();
	}

	/**
	 * Add a device to the list.
	 * 
	 * @param device the device to add, keyed by its id
	 */
	public void add(DeviceInstance device) {
		favoriteDevices.put(device.getId(), device);
	}

	/**
	 * @return an iteration on the favorite devices.
	 */
	public Iterator<DeviceInstance> getFavoriteDevices() {
		return favoriteDevices.values().iterator();
	}

	/**
	 * @param id
	 * @return the device having this id
	 */
	public DeviceInstance getFavoriteDevice(String id) {
		return favoriteDevices.get(id);
	}

	public int getVisibleCount() {
		int i = 0;
		for (DeviceInstance fm : favoriteDevices.values()) {
			// Iterates in HashMap order, so count and default are independent of file order.
			if (fm.isVisible())
				i++;
		}
		return i;
	}

	public String getDefaultDeviceId() {
		for (DeviceInstance fm : favoriteDevices.values()) {
			// HashMap order, so which visible device becomes the default is not defined by the
			// file.
			if (fm.isVisible())
				return fm.getId();
		}
		return null;
	}

	public void save() {
		String path = getRepositoryPath();
		try {
			File f = new File(path);
			// Overwrites the whole file. The root tags are written here around each device's own
			// save output.
			FileOutputStream fos = new FileOutputStream(f);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
			osw.write("<" + ROOTELEMENT + ">\n");
			for (DeviceInstance plugin : favoriteDevices.values()) {
				plugin.save(osw);
			}
			osw.write("</" + ROOTELEMENT + ">");
			osw.flush();
			osw.close();
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			MessageInfo err = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", path);
			err.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(err);
		} catch (IOException e) {
			MessageInfo err = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", path);
			err.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(err);
		}
	}


}
