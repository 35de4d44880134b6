package com.galretia.userinterface.uimain;

import com.galretia.utils.RepositoryLoader;

import java.util.Hashtable;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for loading the shortcut repository file. The
 * repository file is a xml file containing all information about shortcut.
 * 
 */
public final class ShortcutRepositoryLoader extends RepositoryLoader {

    private static final String ROOTELEMENT = "shortcuts";

    private static final String MAINSHORTCUTELEMENT = "shortcut";

    /* Attributes */

    private static final String IDATTRIBUTE = "id";

    /**
     * Same attribute name as PARAMNAMEATTRIBUTE, but read from the shortcut element rather than
     * from param elements.
     */
    private static final String TITLEATTRIBUTE = "name";

    private static final String ICONATTRIBUTE = "icon";

    private static final String DESTTABATTRIBUTE = "switchtab";

    /* Param Elements */

    private static final String PARAMELEMENT = "param";

    private static final String PARAMNAMEATTRIBUTE = "name";

    private static final String PARAMVALUEATTRIBUTE = "value";

    private ShortcutRepository shortcutRepo;

    /**
     * Contsructs a {@link ShortcutRepositoryLoader} which will load the
     * {@link ShortcutRepository} file into the specified
     * {@link ShortcutRepository}.
     * 
     * @param fileName
     *            String pointing to the file
     * @param shortcutRepo
     *            {@link ShortcutRepository} containig the loaded data
     */
    public ShortcutRepositoryLoader(String fileName, ShortcutRepository shortcutRepo) {
        super(fileName);
        this.shortcutRepo = shortcutRepo;
    }

    /**
     * Nothing to do here.
     */
    @Override
    protected void initSave(Element root) {
    }

    /**
     * Nothing to do here.
     */
    @Override
    protected void initLoad(Element root) {
    }

    /**
     * Returns the xml root element name.
     */
    @Override
    protected String getRootTag() {
        return ROOTELEMENT;
    }

    /** No keys are used. */
    @Override
    protected Set<String> getKeys() {
        // Returning null relies on the base loader accepting a missing key set; addElement is
        // empty as well.
        return null;
    }

    /*
     * Returns the xml shortcut element name.
     */
    @Override
    protected String getElementTag() {
        return MAINSHORTCUTELEMENT;
    }

    /**
     * Reads a shortcut element and adds it to the repository.
     */
    @Override
    protected int initElement(Element e) {
        // Read attributes
        String id = e.getAttribute(IDATTRIBUTE);
        // DOM getAttribute returns an empty string for a missing attribute, so absent values
        // arrive as "" rather than null.
        String title = e.getAttribute(TITLEATTRIBUTE);
        String icon = e.getAttribute(ICONATTRIBUTE);
        String destTab = e.getAttribute(DESTTABATTRIBUTE);
        // Read parameters
        Hashtable<String, String> parameters = this.readParameters(e);
        // Every shortcut element is added, with no check for an empty or repeated id.
        this.shortcutRepo.addShortcut(id, title, icon, destTab, parameters);
        return 1;
    }

    /**
     * Reading all the parameter tag to add them to the hastable.
     * 
     * @param element
     *            the element
     * @return the {@link Hashtable}
     */
    private Hashtable<String, String> readParameters(Element element) {
        // Creation of the hashtable
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Getting all the param tag
        NodeList paramsNodeList = element.getElementsByTagName(PARAMELEMENT);
        // Putting them in the list only if the name and value are not
        // empty
        for (int i = 0; i < paramsNodeList.getLength(); i++) {
            // getElementsByTagName searches all descendants, so nested param elements are
            // collected too; it yields only elements, so the cast holds.
            Element paramElement = (Element) paramsNodeList.item(i);
            String paramName = paramElement.getAttribute(PARAMNAMEATTRIBUTE);
            String paramValue = paramElement.getAttribute(PARAMVALUEATTRIBUTE);
            // A param with an empty or missing name or value is dropped, because getAttribute
            // returns "" for a missing attribute.
            if ((paramName != null && !paramName.equals("")) && (paramValue != null && !paramValue.equals(""))) {
                // A repeated param name overwrites the earlier value, so the last one in the
                // document wins.
                parameters.put(paramName, paramValue);
            }
        }
        return parameters;
    }

    /**
     * Nothing to do here.
     */
    @Override
    protected void addElement(String key, Element e) {
    }

}
