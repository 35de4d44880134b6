package com.galretia.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class allows the Java UI (here) to read configuration items from an
 * external repository. To access configuration items you must call the getinstance method
 */
public final class UIProperties extends RepositoryLoader {

    private final static String ROOTELEMENT = "uiprop";

    private final static String PAIR = "pair";

    private final static String VALUEATTRIBUTE = "value";

    private final static String NAMEATTRIBUTE = "name";

    private static UIProperties uiPropertiesInstance = null;

    private HashMap<String, String> values = new HashMap<String, String>();

    /**
     * Default constructor. Loads from the "properties" repository found in the
     * configured config path.
     */
    private UIProperties() {
        // Call the super constructor with the path to the settings file
        super(UIProperties.getPath());
    }

    /**
     * Find the path of the UI Settings repository
     * 
     * @return the path to the repository (if found)
     */
    private static String getPath() {
        // Static because it runs as the argument of super(...), before the instance exists. It
        // looks for the "properties" repository under the configured config path.
        return RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), "properties");
    }

    /**
     * Implements RepositoryLoader abstract methods: getRootTag()
     */
    @Override
    protected String getRootTag() {
        return UIProperties.ROOTELEMENT;
    }

    /**
     * Implements RepositoryLoader abstract methods: getElementTag()
     */
    @Override
    protected String getElementTag() {
        return UIProperties.PAIR;
    }

    /**
     * Stores the name/value pair of the given element.
     * 
     * @param xmlElem
     *            is the current parsed element
     * @return always 1
     */
    @Override
    public int initElement(Element xmlElem) {
        // A name that appears twice keeps only the last value read.
        values.put(xmlElem.getAttribute(UIProperties.NAMEATTRIBUTE), xmlElem.getAttribute(UIProperties.VALUEATTRIBUTE));
        return 1;
    }

    /**
     * Load the value for a given Key
     * 
     * @param key
     *            UI Key
     * @return a String which contains the value attached to given key
     */
    public String getValue(String key) {
        // Null when the key was not in the repository. Values are returned exactly as read from
        // the attribute.
        return values.get(key);
    }

    /**
     * Implements RepositoryLoader abstract methods: addElement()
     */
    @Override
    protected void addElement(String key, Element value) {
    }

    /**
     * Implements RepositoryLoader abstract methods: getKeys()
     */
    @Override
    protected Set<String> getKeys() {
        // This is a live view of the map, not a copy, so it changes if more pairs are loaded.
        return values.keySet();
    }

    /**
     * This method returns (and if needed initializes) the unique instance of
     * the UIProperties class.
     * 
     * @return UIProperties class singleton instance
     */
    public static UIProperties getInstance() {
        // The instance is created and loaded only on the first call. Later calls return the same
        // object without rereading the repository.
        if (uiPropertiesInstance == null) {
	        uiPropertiesInstance = new UIProperties();
	        uiPropertiesInstance.loadRepository();
        }
        return uiPropertiesInstance;
    }

    @Override
    protected void initLoad(Element root) {
        // do nothing
    }

    @Override
    protected void initSave(Element root) {
        // do nothing
    }

    /**
     * Returns a new set the caller may modify. Matching is case-sensitive, and a null or empty
     * prefix returns every key.
     */
    public Set<String> getPrefixedKeys(String prefix) {
    	Set<String> set = new HashSet<String>();
    	for(String key: this.values.keySet()) {
    		if(prefix == null || prefix.length() == 0 || key.startsWith(prefix)) set.add(key);
    	}
    	return set;
    }

}
