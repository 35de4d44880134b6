package com.galretia.persistentmodel;

import com.galretia.utils.Brand;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * This class is the model for the list of published flows.
 */
public final class FlowRepository extends RepositoryLoader {

	private static final String ROOTELEMENT = "FlowRepository";

	private static final String FLOWELEMENT = "FlowReference";

	/**
	 * A later flow with the same name replaces the earlier one here.
	 */
	private HashMap<String, FlowReference> flowByName = new HashMap<String, FlowReference>();

	/**
	 * Sorted by id, so getIterator yields flows in id order. A duplicate id replaces the earlier
	 * flow.
	 */
	private TreeMap<String, FlowReference> flowById = new TreeMap<String, FlowReference>();

	/**
	 * Determine the repository path: the brand flow repository URL if it is an http(s) URL,
	 * otherwise the local flow repository (podcast-only variant when applicable).
	 * 
	 * @return the repository path
	 */
	private static String getPath() {
		String repoUrl= Brand.getInstance().getFlowRepoURL();
		if(repoUrl.indexOf("http://")==0||repoUrl.indexOf("https://")==0)
			return repoUrl;
		String repoName = "flowrepository";
		if (SystemProperties.getInstance().isPodCatcherOnly()) {
			repoName = "podflowrepository";
		}
		repoName = findRepository(SystemProperties.getInstance().getConfigPath(), repoName);
		return repoName;
	}

	public FlowRepository() {
		super(getPath());
	}

	public FlowRepository(String flowRepoPath) {
		super(flowRepoPath);
	}

	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	@Override
	protected String getElementTag() {
		return FLOWELEMENT;
	}

	@Override
	protected void initLoad(Element element) {
		// nothing to do here
	}

	@Override
	protected void initSave(Element element) {
		// nothing to do here
	}

	/**
	 * Load each flow in the model.
	 */
	@Override
	public int initElement(Element element) {
		FlowReference flowReference = new FlowReference();
		flowReference.load(element);
		flowByName.put(flowReference.getName(), flowReference);
		flowById.put(flowReference.getId(), flowReference);
		return 1;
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
	 * @return an iteration of flow reference by id.
	 */
	public Iterator<FlowReference> getIterator() {
		return flowById.values().iterator();
	}

	/**
	 * @return the flow reference with this id.
	 */
	public FlowReference getFlowById(String id) {
		return flowById.get(id);
	}

	public FlowReference getFlowByName(String name) {
		return flowByName.get(name);
	}

	/**
	 * Reload the repository when its path has changed.
	 */
	public void changeLanguage() {
		String path = getPath();
		// Reloads only when the path really changed. Both maps are cleared first so no flow from
		// the old repository remains.
		if (path != null && path.compareTo(getRepositoryPath()) != 0) {
			setRepositoryPath(getPath());
			flowByName.clear();
			flowById.clear();
			loadRepository();
		}
	}

}
