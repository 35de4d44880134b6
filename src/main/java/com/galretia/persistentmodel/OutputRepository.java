package com.galretia.persistentmodel;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.OutputInterface;
import com.galretia.utils.OutputType;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * This class loads a repository of Output plugin and stores them in the persistent model.
 */
public final class OutputRepository extends BaseRepository<OutputInterface> {

	private static final String ROOTELEMENT = "OutputRepository";

	private static final String PLUGINELEMENT = "OutputPlugin";

	public OutputRepository() {
		super("outputrepository.xml");
	}

	/**
	 * Create a repository with a file other than outputrepository.xml.
	 *
	 * @param filename name of repository
	 */
	public OutputRepository(String filename) {
		super(filename);
	}

	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	@Override
	protected String getPluginTag() {
		return PLUGINELEMENT;
	}

	@Override
	public boolean initPluginSpecific(OutputInterface iPlugin, Element element) {
		// Whether the plugin is kept depends only on the plugin's own initPlugin result.
		return iPlugin.initPlugin(element);
	}

	/**
	 * Return the StreamToStream output plugin. The arguments are not used.
	 * If there is no StreamToStream plugin, the last plugin of the repository is returned.
	 *
	 * @param outputType
	 * @param selectedDevice
	 * @return the matching plugin or null if the repository is empty
	 */
	public OutputInterface getMatchingPlugin(OutputType outputType, IDeviceInstance selectedDevice) {
		// The loop stops at the first plugin named exactly "StreamToStream", case-sensitive. If
		// none matches, the last plugin iterated is returned, and null only when the repository is
		// empty.
		OutputInterface plugin = null;
		Iterator<OutputInterface> iterator = getIterator();
		while (iterator.hasNext()) {
			plugin = iterator.next();
			if (plugin.getName().equals("StreamToStream")) {
				break;
			}
		}
		return plugin;
	}


}
