package com.galretia.persistentmodel;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * This class is the model for the FlowReference persistent model.
 */
public final class FlowReference {
	// The attribute of the XML element
	private static final String NAMEATTRIBUTE = "name";

	private static final String ICONATTRIBUTE = "icon";

	private static final String ICON16ATTRIBUTE = "icon16";

	private static final String ICON32ATTRIBUTE = "icon32";

	private static final String DESCRIPTIONATTRIBUTE = "description";

	private static final String FILEATTRIBUTE = "file";

	private static final String IDATTRIBUTE = "id";

	private static final String ROOTIDATTRIBUTE = "rootid";

	private static final String PARAMETERATTRIBUTE = "parameter";

	private static final String EXPLICITATTRIBUTE = "explicit";
	
	private static final String HIDDENATTRIBUTE = "hidden";
	
	private static final String CATEGATTRIBUTE = "category";


	/**
	 * Until load or the setters run, category is "" and the other strings are null.
	 */
	public FlowReference() {

	}

	/**
	 * Copy constructor; the copy is never hidden.
	 */
	public FlowReference(FlowReference fRef) {
		// References are copied. The Date object is shared, so changing it through one copy shows
		// in the other.
		iconName = fRef.iconName;
		icon16Name = fRef.icon16Name;
		icon32Name = fRef.icon32Name;
		name = fRef.name;
		description = fRef.description;
		filename = fRef.filename;
		parameter = fRef.parameter;
		rootId = fRef.rootId;
		id = fRef.id;
		isExplicit = fRef.isExplicit;
		// The copy is always visible, whatever the source's hidden flag was.
		hidden = false;
		category = fRef.category;
		date = fRef.date;
	}

	// the name of the icon
	private String iconName;

	// the name of the icon for 16 x 16 display
	private String icon16Name;

	// the name of the icon for 32 x 32 display
	private String icon32Name;

	// the name of the flow
	private String name;

	// the description of the flow
	private String description;

	/**
	 * Never read from XML. It is set only through setDate or the copy constructor.
	 */
	private Date date;
	
	// the category of the flow
	private String category = "";

	// the filename of the flow
	private String filename;

	// the parameter of the flow
	private String parameter;

	// the id of the root element
	private String rootId;

	// the id of the flow
	private String id;

	// is this flow explicit
	private boolean isExplicit;

	private boolean hidden = false;
	
	/**
	 * getAttribute returns "" for a missing attribute, so after load no string field is null.
	 */
	void load(Element element) {
		iconName = element.getAttribute(ICONATTRIBUTE);
		icon16Name = element.getAttribute(ICON16ATTRIBUTE);
		icon32Name = element.getAttribute(ICON32ATTRIBUTE);
		name = element.getAttribute(NAMEATTRIBUTE);
		description = element.getAttribute(DESCRIPTIONATTRIBUTE);
		filename = element.getAttribute(FILEATTRIBUTE);
		category = element.getAttribute(CATEGATTRIBUTE);
		id = element.getAttribute(IDATTRIBUTE);
		rootId = element.getAttribute(ROOTIDATTRIBUTE);
		parameter = element.getAttribute(PARAMETERATTRIBUTE);
		// True only for "yes" in any case. Any other value, or none, gives false.
		isExplicit = element.getAttribute(EXPLICITATTRIBUTE).equalsIgnoreCase("yes");
		hidden = element.getAttribute(HIDDENATTRIBUTE).equalsIgnoreCase("yes");
	}

	public String getDescription() {
		return description;
	}

	public String getIconName() {
		return iconName;
	}

	public String getIcon32Name() {
		return icon32Name;
	}

	public String getIcon16Name() {
		return icon16Name;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setIcon32Name(String icon32Name) {
		this.icon32Name = icon32Name;
	}

	public void setIcon16Name(String icon16Name) {
		this.icon16Name = icon16Name;
	}

	public String getName() {
		return name;
	}

	public String getFilename() {
		return filename;
	}

	public String getId() {
		return id;
	}

	public String getRootId() {
		return rootId;
	}

	public String getParameter() {
		return parameter;
	}

	public boolean isExplicit() {
		return isExplicit;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExplicit(boolean isExplicit) {
		this.isExplicit = isExplicit;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public boolean isHidden() {
		return hidden;
	}


	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}


	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}


}
