package com.galretia.userinterface.register;

import com.galretia.utils.RepositoryLoader;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loader of the registration partners directory repository
 */
public final class PartnersDirLoader extends RepositoryLoader {
	/** tags and attributes used for partner definition */
	private static final String ROOTELEMENT = "regpartnersdir";
	private static final String PARTNERELEMENT = "partner";
	private static final String NAMEATTRIBUTE = "name";
	private static final String DESCELEMENT = "description";
	private static final String URLELEMENT = "url";
	private static final String IDATTRIBUTE = "id";
	private static final String ICONELEMENT = "icon";
	private static final String TOOLTIPELEMENT = "tooltip";
	/** Attribute for localized element */
	private static final String LANGATTRIBUTE = "dd_lang";

	/**
	 * List of Partner References
	 */
	private PartnersDirectory partnersDir;

	/** Constructor. */
	public PartnersDirLoader(String repName, PartnersDirectory partnersDir) {
		super(repName);

		// The given directory is filled in place while loading. This loader keeps no partners of
		// its own.
		this.partnersDir = partnersDir;
	}

	/**
	 * @return root tag of repository XML file
	 * */
	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	/**
	 * @return element tag for objects
	 * */
	@Override
	protected String getElementTag() {
		return PARTNERELEMENT;
	}

	/**
	 * Do specific initialization
	 * 
	 * @param root element of XML DOM
	 * */
	@Override
	protected void initLoad(Element root) {
	}

	/**
	 * Do specific initialization
	 * 
	 * @param root element of XML DOM
	 * */
	@Override
	protected void initSave(Element root) {
	}

	/**
	 * Add an object to the DOM; nothing is saved for partners
	 * 
	 * @param key element key
	 * @param element DOM element
	 * */
	@Override
	protected void addElement(String key, Element element) {
	}

	/**
	 * get all the element keys
	 * 
	 * @return set of element key
	 */
	@Override
	protected Set<String> getKeys() {
		// Returns the directory's live key set, so it reflects every partner added so far.
		return partnersDir.getIds();
	}

	/**
	 * Initialize a partner reference from its DOM element
	 * 
	 * @param partnerElement
	 * */
	@Override
	protected int initElement(Element partnerElement) {
		// id
		String id = partnerElement.getAttribute(IDATTRIBUTE);

		// name
		String name = partnerElement.getAttribute(NAMEATTRIBUTE);

		// DOM getAttribute returns an empty string for a missing attribute, so a partner lacking
		// id or name is still created and stored.
		PartnerReference partnerRef = new PartnerReference(id, name);

		// url
		NodeList urls = partnerElement.getElementsByTagName(URLELEMENT);
		// getElementsByTagName searches all descendants in document order. An element without
		// dd_lang gives an empty lang and sets the default value. A later element for the same
		// lang overwrites an earlier one. The same rules apply to the other three lists.
		for (int item = 0; item < urls.getLength(); item++) {
			Element urlElem = (Element) urls.item(item);
			partnerRef.setUrl(urlElem.getTextContent(), urlElem.getAttribute(LANGATTRIBUTE));
		}

		// description
		NodeList descs = partnerElement.getElementsByTagName(DESCELEMENT);
		for (int item = 0; item < descs.getLength(); item++) {
			Element descElem = (Element) descs.item(item);
			partnerRef.setDescription(descElem.getTextContent(), descElem.getAttribute(LANGATTRIBUTE));
		}

		// icon
		NodeList icons = partnerElement.getElementsByTagName(ICONELEMENT);
		for (int item = 0; item < icons.getLength(); item++) {
			Element iconElem = (Element) icons.item(item);
			partnerRef.setIcon(iconElem.getTextContent(), iconElem.getAttribute(LANGATTRIBUTE));
		}

		// tooltip
		NodeList tips = partnerElement.getElementsByTagName(TOOLTIPELEMENT);
		for (int item = 0; item < tips.getLength(); item++) {
			Element tipElem = (Element) tips.item(item);
			partnerRef.setTooltip(tipElem.getTextContent(), tipElem.getAttribute(LANGATTRIBUTE));
		}

		// A partner whose id is already present replaces the earlier one.
		partnersDir.addPartner(partnerRef);

		// Each call reports exactly one element initialized.
		return 1;
	}
}
