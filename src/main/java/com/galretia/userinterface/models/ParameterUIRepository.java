package com.galretia.userinterface.models;

import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

public final class ParameterUIRepository extends RepositoryLoader
{	
	/**
	 * Root and element tags, plus attribute names, of the parameter UI repository XML file.
	 */
	private final static String ROOTELEMENT = "ParameterUIRepository";

	private final static String PARAMETERUI = "ParameterUI";
	private final static String NAMEATTRIBUTE = "name";
	private final static String CLASSATTRIBUTE = "class";
	
	/**
	 * Keyed by the name attribute. Lookups are exact and case-sensitive, and a null name throws in
	 * TreeMap.get.
	 */
	private TreeMap<String,Class<?>> parameterUIs;
	
	/**
	 * Constructor for XML repository.
	 */
	public ParameterUIRepository()
	{	super( SystemProperties.getInstance().getConfigPath() + "parameterui.xml");
		parameterUIs = new TreeMap<String,Class<?>>();
	}

	/**
	 * Return the tag used by the root XML element of the repository.
	 * @see RepositoryLoader#getRootTag()
	 * @return the tag of the root element of the repository.
	 */
	protected String getRootTag() { return ROOTELEMENT; }

	/**
	 * Return the tag used by the parameter UI XML element of the repository.
	 * @see RepositoryLoader#getElementTag()
	 * @return the tag of the element of the repository.
	 */
	protected String getElementTag() { return PARAMETERUI; }

	/**
	 * Initialize properties of the object based on the content of the element.
	 * @see RepositoryLoader#initElement(Element)
	 * @param paramUiELement the element that contain the parameter UI info.
	 * @return 1 if class return OK, 0 if a failure occurs 
	 */
	public int initElement(Element paramUiELement)
	{	
		String className;
		Class<?> dataCacheClass = null;
		
		className = paramUiELement.getAttribute(CLASSATTRIBUTE);
		try
		{	dataCacheClass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{	return 0;
		}
		if (dataCacheClass==null) return 0;
		
		// A later element with the same name replaces the earlier class.
		parameterUIs.put(paramUiELement.getAttribute(NAMEATTRIBUTE), dataCacheClass);
		
		return 1;
	}

	/**
	 * @see RepositoryLoader#initLoad(Element)
	 * @param root the root element of the repository
	 */
	@Override
	protected void initLoad(Element root) { }

	/**
	 * @see RepositoryLoader#getKeys()
	 * @return Keys set is not used in this repository.
	 */
	@Override
	protected Set<String> getKeys() { return null; }

	/**
	 * @see RepositoryLoader#initSave(Element)
	 * @param root the root element to write on
	 */
	@Override
	protected void initSave(Element root) { }

	/**
	 * @see RepositoryLoader#addElement(String, Element)
	 * @param key the name of the element
	 * @param element the element to write on
	 */
	@Override
	protected void addElement(String key, Element element) {	}
	
	/**
	 * Get the class of a param UI plugin 
	 * @param className the name of the parameter UI in the config file
	 * @return the class or null if not found
	 */
	public Class<?> getParamUIClass(String className)
	{	return parameterUIs.get(className);
	}

}
