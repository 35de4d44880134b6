/*
 * Reads the UI repository XML and fills a UIRepository with skins, main tabs, a favorite pane and
 * a side item class name. As a RepositoryLoader subclass it supplies the root and element tag
 * names and two hooks. initLoad reads the skins, the first favpane and the first sideitem from the
 * root element. initElement turns each element handed to it into a MainTab through the recursive
 * parseTab. Skins are built in two steps: scalar attributes are set on a new Skin, the skin is
 * registered, and then loadSkin fills in its gradients and its flattened style table. The
 * repository given to the constructor is the only state, and it receives every result.
 */
package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Gradient;
import com.galretia.userinterface.util.IconFilterFactory;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.XMLHelper;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the loader for UI Main repository.
 * 
 */
public final class UIRepositoryLoader extends RepositoryLoader
{
	/**
	 * Destination for everything parsed. It is the repository given to the constructor, written by
	 * initLoad and initElement and never replaced.
	 */
	private UIRepository uiRepo;

	private static final String ROOTELEMENT = "uirepository";

	/**
	 * Tag name returned by getElementTag. parseTab also builds subtab elements into MainTab
	 * objects, reading the same id, title, class and icon attributes.
	 */
	private static final String MAINTABELEMENT = "maintab";
	private static final String SUBTABELEMENT = "subtab";

	private static final String IDATTRIBUTE = "id";
	private static final String TITLEATTRIBUTE = "title";
	private static final String TITLEHIDDENATTRIBUTE = "titlehidden";
	private static final String CLASSATTRIBUTE = "class";
	private static final String ICONATTRIBUTE = "icon";
	private static final String ICONHOVERATTRIBUTE = "iconhover";
	private static final String ICONSELELECTEDATTRIBUTE = "iconselected";

	private static final String PARAMELEMENT = "param";
	private static final String PARAMNAMEATTRIBUTE = "name";
	private static final String PARAMVALUEATTRIBUTE = "value";

	private static final String GRADIENTTAGNAME = "gradient";

	private static final String SKINTAGNAME = "skin";

	private static final String FAVPANETAGNAME = "favpane";

	private static final String SIDEITEMTAGNAME = "sideitem";

	private static final String TABSTYLE = "tabstyle";

	private static final String TOOLBARSTYLE = "toolbarstyle";

	private static final String MENUBARSTYLE = "menubarstyle";

	private static final String TABDECORATOR = "tabdecorator";

	private static final String ICONFILTER = "iconfilter";

	private static final String STYLETAGNAME = "style";

	private static final String BGCOLORATTRIBUTE = "bgcolor";

	private static final String BGCOLORSELECTATTRIBUTE = "bgcolorselect";

	private static final String BGCOLORSELECTINACTIVEATTRIBUTE = "bgcolorselectinactive";

	private static final String BGMODEATTRIBUTE = "bgmode";

	private static final String BGIMAGEATTRIBUTE = "bgimage";

	private static final String BGIMAGEMODEATTRIBUTE = "bgimagemode";

	private static final String BGIMAGEALPHAATTRIBUTE = "bgimagealpha";

	private static final String FILLODDATTRIBUTE = "fillodd";

	private static final String FILLODDALPHAATTRIBUTE = "filloddalpha";

	private static final String FGCOLORATTRIBUTE = "fgcolor";

	private static final String VISIBLEATTRIBUTE = "visible";

	private static final String BORDERATTRIBUTE = "border";

	private static final String FONTATTRIBUTE = "font";

	/**
	 * Style elements use the same "id" attribute name as tabs. Styles whose id is empty are
	 * skipped in loadSkin.
	 */
	private static final String STYLEIDATTRIBUTE = "id";

	private static final String GRADIENTIDATTRIBUTE = "gradientid";

	private static final String FAVORITEPOSATTRIBUTE = "favoritepos";

	private static final String TOOLBARPOSATTRIBUTE = "toolbarpos";

	private static final String DEFAULTATTRIBUTE = "default";

	private static final String SIDETABMINATTRIBUTE = "sidetabmin";

	private static final String SIDETABMAXATTRIBUTE = "sidetabmax";

	private static final String DEVICESUMMARYPOSATTRIBUTE = "devicesummarypos";

	private static final String DEVICESUMMARYSTYLEATTRIBUTE = "devicesummarystyle";

	private static final String WIDTHATTRIBUTE = "width";

	private static final String HEIGHTATTRIBUTE = "height";

	private static final String MARGINTOPATTRIBUTE = "margin-top";

	private static final String MARGINBOTTOMATTRIBUTE = "margin-bottom";

	private static final String MARGINLEFTATTRIBUTE = "margin-left";

	private static final String MARGINRIGHTATTRIBUTE = "margin-right";

	private static final String TEXTALIGNATTRIBUTE = "text-align";

	private static final String WEBBROWSERUIROUNDED = "webbrowseruirounded";
	
	private static final String WEBBROWSERUITOOLBAR = "webbrowseruitoolbar";

	private static final String MENUBARHIDEVIEWITEM = "menubarhideviewitem";
	/**
	 * Creates the Repository Loader for UI
	 * 
	 * @param rootPath
	 *            The root path
	 * @param rep
	 *            The repository instance
	 */
	public UIRepositoryLoader(String rootPath, UIRepository rep)
	{
		// The root path goes to the base loader; this class keeps only the repository.
		super(rootPath);
		uiRepo = rep;
	}

	@Override
	protected void addElement(String id, Element element)
	{

	}

	@Override
	protected String getElementTag()
	{
		return MAINTABELEMENT;
	}

	@Override
	protected Set<String> getKeys()
	{
		return null;
	}

	@Override
	protected String getRootTag()
	{
		return ROOTELEMENT;
	}

	@Override
	protected int initElement(Element element)
	{
		// Each element handed in is parsed as a whole tab tree, subtabs included, and appended to
		// the repository as a main tab. The method returns 1 for it.
		uiRepo.addMainTab(parseTab(element));
		return 1;
	}

	@Override
	protected void initLoad(Element element)
	{
		// When the SKINID application property is set, it overrides every skin's own default
		// attribute when the default skin is chosen below.
		String defaultSkinId = ApplicationProperties.getInstance().getValue("SKINID");
		boolean isDefault;

		// Load Skins
		NodeList nl = element.getElementsByTagName(SKINTAGNAME);
		// Every skin element anywhere under the root is read, because getElementsByTagName
		// searches all descendants and not just direct children.
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element skinElem = (Element) nl.item(i);

			String skinId = skinElem.getAttribute("id");
			String skinName = skinElem.getAttribute("name");

			Skin newSkin = new Skin(skinId, skinName);
			String inTabStyle = skinElem.getAttribute(TABSTYLE);
			// Only a single decimal digit is accepted. "3" sets tab style 3, while "12", "a" or an
			// absent attribute leave the skin's own value untouched.
			if (inTabStyle != null && inTabStyle.length() == 1)
			{
				if ("0123456789".indexOf(inTabStyle) > -1)
				{
					newSkin.setTabStyle(Integer.parseInt(inTabStyle));
				}
			}
			String inTabDecor = skinElem.getAttribute(TABDECORATOR);

			// The decorator is kept only if it contains the %1 placeholder. For example, "[%1]" is
			// stored and "[]" is ignored.
			if (inTabDecor != null && inTabDecor.indexOf("%1") >= 0)
			{
				newSkin.setTabDecor(inTabDecor);
			}

			String iconFilter = skinElem.getAttribute(ICONFILTER);
			if (iconFilter != null)
				newSkin.setIconFilter(IconFilterFactory.newInstance(iconFilter));

			// Each of the three position attributes is converted from its text form by
			// PositionType.getId.
			String favoritePosition = skinElem.getAttribute(FAVORITEPOSATTRIBUTE);
			if (favoritePosition != null)
			{
				newSkin.setFavoritePosition(PositionType.getId(favoritePosition));
			}

			String toolbarPosition = skinElem.getAttribute(TOOLBARPOSATTRIBUTE);
			if (toolbarPosition != null)
			{
				newSkin.setToolbarPosition(PositionType.getId(toolbarPosition));
			}
			
			String deviceSummaryPosition = skinElem.getAttribute(DEVICESUMMARYPOSATTRIBUTE);
			if (deviceSummaryPosition != null)
			{
				newSkin.setDeviceSummaryPosition(PositionType.getId(deviceSummaryPosition));
			}
	
			String webBrowserUIRounded = skinElem.getAttribute(WEBBROWSERUIROUNDED);
			// Only the exact strings "true" and "false" change the flag. "TRUE", "yes" or an
			// absent attribute leave the skin's value as it was, and the two flags below follow
			// the same rule.
			if(webBrowserUIRounded!=null && webBrowserUIRounded.length()>0 && (webBrowserUIRounded.equals("true") || webBrowserUIRounded.equals("false")))
				newSkin.setWebBrowserUIRounded(webBrowserUIRounded.equals("true"));

			String menuBarHideViewItem = skinElem.getAttribute(MENUBARHIDEVIEWITEM);
			if(menuBarHideViewItem!=null && menuBarHideViewItem.length()>0 && (menuBarHideViewItem.equals("true") || menuBarHideViewItem.equals("false")))
				newSkin.setMenuBarHideViewItem(menuBarHideViewItem.equals("true"));
			
			String webBrowserUIToolbar = skinElem.getAttribute(WEBBROWSERUITOOLBAR);
			if(webBrowserUIToolbar!=null && webBrowserUIToolbar.length()>0 && (webBrowserUIToolbar.equals("true") || webBrowserUIToolbar.equals("false")))
				newSkin.setWebBrowserUIToolbar(webBrowserUIToolbar.equals("true"));

			// 170 and -1 are passed to XMLHelper as the fallback values for the minimum and
			// maximum side tab widths.
			int defaultMinSideTab = 170;
			newSkin.setMinSideTabWidth(XMLHelper.getIntegerAttribute(skinElem, SIDETABMINATTRIBUTE, defaultMinSideTab));

			int defaultMaxSideTab = -1;
			newSkin.setMaxSideTabWidth(XMLHelper.getIntegerAttribute(skinElem, SIDETABMAXATTRIBUTE, defaultMaxSideTab));
			
			// The inTabStyle variable is reused for the menu bar style and then the toolbar style,
			// each with the same single-digit rule as the tab style.
			inTabStyle = skinElem.getAttribute(MENUBARSTYLE);
			if (inTabStyle != null && inTabStyle.length() == 1)
			{
				if ("0123456789".indexOf(inTabStyle) > -1)
				{
					newSkin.setMenuBarStyle(Integer.parseInt(inTabStyle));
				}
			}
			
			inTabStyle = skinElem.getAttribute(TOOLBARSTYLE);
			if (inTabStyle != null && inTabStyle.length() == 1)
			{
				if ("0123456789".indexOf(inTabStyle) > -1)
				{
					newSkin.setToolbarStyle(Integer.parseInt(inTabStyle));
				}
			}

			// When SKINID is set, only the skin whose id matches it exactly is flagged as default:
			// SKINID "blue" flags skin id "blue" but not "Blue". Otherwise the skin's boolean
			// default attribute decides, so more than one skin can be flagged.
			isDefault = (defaultSkinId == null) ? XMLHelper.getBooleanAttribute(skinElem, DEFAULTATTRIBUTE)
					: (defaultSkinId.compareTo(skinId) == 0);

			// loadSkin then adds gradients and styles to the same Skin instance that was just
			// passed to addSkin.
			uiRepo.addSkin(newSkin, isDefault);
			loadSkin(skinElem, newSkin);
		}

		// Load favorite pane
		nl = element.getElementsByTagName(FAVPANETAGNAME);
		Element favPaneElem;
		// several Favorite pane defined? Take only the first one.
		if (nl.getLength() > 0)
		{
			// Only the first favpane element counts. It becomes a MainTab with its id, title,
			// class and parameters, empty icon strings and null subtabs.
			favPaneElem = (Element) nl.item(0);

			String tabId = favPaneElem.getAttribute(IDATTRIBUTE);
			String title = favPaneElem.getAttribute(TITLEATTRIBUTE);
			String styleClass = favPaneElem.getAttribute(CLASSATTRIBUTE);
			Hashtable parameters = readParameters(favPaneElem);

			MainTab mainTab = new MainTab(tabId, title, "", "", "", styleClass, parameters, null);
			uiRepo.setFavPane(mainTab);
		}

		// Load sideitem parameters
		nl = element.getElementsByTagName(SIDEITEMTAGNAME);
		if (nl.getLength() > 0)
		{
			// As with the favorite pane, only the first sideitem element is read, and only its
			// class attribute is kept.
			Element sideItemElem = (Element) nl.item(0);
			String className = sideItemElem.getAttribute(CLASSATTRIBUTE);
			uiRepo.setTopSideItemClassName(className);
		}

	}

	@Override
	protected void initSave(Element element)
	{
	}

	private void loadGradients(Element parent, Skin newSkin)
	{
		// Gradients are keyed by their id. Elements with an empty id are skipped, and when two
		// elements share an id, the later one in document order replaces the earlier. Gradient
		// elements at any depth under the skin element are included.
		Hashtable gradients = new Hashtable();

		// Get gradient
		NodeList nl = parent.getElementsByTagName(GRADIENTTAGNAME);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element gradientElem = (Element) nl.item(i);
			String gradientId = gradientElem.getAttribute(IDATTRIBUTE);
			if (gradientId != null && !gradientId.equals(""))
			{
				Gradient newGradient = new Gradient();
				newGradient.loadGradient(gradientElem);

				gradients.put(gradientId, newGradient);
			}
		}

		// The table is set on the skin even when no gradient was found.
		newSkin.setGradients(gradients);

	}

	private void loadSkin(Element parent, Skin newSkin)
	{
		// Fills the skin's style table. Each style element with a non-empty id contributes one
		// entry per non-empty attribute, keyed as the id, a dot and the attribute name.
		if (parent == null)
			return;

		// Gradients are loaded first. Styles refer to a gradient only through the gradientid
		// string, which is stored as text and not resolved here.
		loadGradients(parent, newSkin);

		Hashtable skinStyles = new Hashtable();

		NodeList nl = parent.getElementsByTagName(STYLETAGNAME);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element styleElem = (Element) nl.item(i);
			String styleId = styleElem.getAttribute(STYLEIDATTRIBUTE);
			if (styleId != null && !styleId.equals(""))
			{
				String str;

				// bgcolor
				str = styleElem.getAttribute(BGCOLORATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGCOLORATTRIBUTE, str);

				// bgcolorselect
				str = styleElem.getAttribute(BGCOLORSELECTATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGCOLORSELECTATTRIBUTE, str);

				// bgcolorselectinactive
				str = styleElem.getAttribute(BGCOLORSELECTINACTIVEATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGCOLORSELECTINACTIVEATTRIBUTE, str);

				// bgmode
				str = styleElem.getAttribute(BGMODEATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGMODEATTRIBUTE, str);

				// bgimage
				str = styleElem.getAttribute(BGIMAGEATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGIMAGEATTRIBUTE, str);

				// bgimagemode
				str = styleElem.getAttribute(BGIMAGEMODEATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGIMAGEMODEATTRIBUTE, str);

				// bgimagealpha
				str = styleElem.getAttribute(BGIMAGEALPHAATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BGIMAGEALPHAATTRIBUTE, str);

				// fillodd
				str = styleElem.getAttribute(FILLODDATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + FILLODDATTRIBUTE, str);

				// filloddalpha
				str = styleElem.getAttribute(FILLODDALPHAATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + FILLODDALPHAATTRIBUTE, str);

				// Fg color
				str = styleElem.getAttribute(FGCOLORATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + FGCOLORATTRIBUTE, str);

				// font
				str = styleElem.getAttribute(FONTATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + FONTATTRIBUTE, str);

				// Border
				str = styleElem.getAttribute(BORDERATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + BORDERATTRIBUTE, str);

				// Visible
				str = styleElem.getAttribute(VISIBLEATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + VISIBLEATTRIBUTE, str);

				// Gradient id
				str = styleElem.getAttribute(GRADIENTIDATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + GRADIENTIDATTRIBUTE, str);

				// Width
				str = styleElem.getAttribute(WIDTHATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + WIDTHATTRIBUTE, str);

				// Height
				str = styleElem.getAttribute(HEIGHTATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + HEIGHTATTRIBUTE, str);

				// Margin top
				str = styleElem.getAttribute(MARGINTOPATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + MARGINTOPATTRIBUTE, str);

				// Margin bottom
				str = styleElem.getAttribute(MARGINBOTTOMATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + MARGINBOTTOMATTRIBUTE, str);

				// Margin left
				str = styleElem.getAttribute(MARGINLEFTATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + MARGINLEFTATTRIBUTE, str);

				// Margin right
				str = styleElem.getAttribute(MARGINRIGHTATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + MARGINRIGHTATTRIBUTE, str);

				// Text align
				str = styleElem.getAttribute(TEXTALIGNATTRIBUTE);
				if ((str != null) && !str.equals(""))
					skinStyles.put(styleId + "." + TEXTALIGNATTRIBUTE, str);
			}

		}
		// The table is set even when it is empty, as it is for a skin with no style elements.
		newSkin.setSkinStyles(skinStyles);
	}

	/**
	 * Builds a MainTab from a maintab or subtab element and calls itself for each subtab element
	 * found under it. subTabs stays null, rather than an empty Vector, when there are none.
	 */
	private MainTab parseTab(Element parent)
	{
		String tabId = parent.getAttribute(IDATTRIBUTE);
		String title = parent.getAttribute(TITLEATTRIBUTE);
		String styleClass = parent.getAttribute(CLASSATTRIBUTE);
		String icon = parent.getAttribute(ICONATTRIBUTE);
		String iconHover = parent.getAttribute(ICONHOVERATTRIBUTE);
		String iconSelected = parent.getAttribute(ICONSELELECTEDATTRIBUTE);

		// Get parameters
		Hashtable parameters = readParameters(parent);

		// Get subtabs
		Vector subTabs = null;
		NodeList nl = parent.getElementsByTagName(SUBTABELEMENT);
		if (nl.getLength() > 0)
		{
			subTabs = new Vector();
			for (int i = 0; i < nl.getLength(); i++)
			{
				MainTab t = parseTab((Element) nl.item(i));
				subTabs.add(t);
			}
		}
		boolean titleVisible = true;
		String titleHidden = parent.getAttribute(TITLEHIDDENATTRIBUTE);
		// A non-empty titlehidden replaces the title and hides it. For example, title="Home" with
		// titlehidden="home.key" gives the title "home.key" with titleVisible set to false.
		if (titleHidden != null && titleHidden.length() > 0)
		{
			title = titleHidden;
			titleVisible = false;
		}
		MainTab mainTab = new MainTab(tabId, title, icon, iconHover, iconSelected, styleClass, parameters, subTabs);
		mainTab.setTitleVisible(titleVisible);
		return mainTab;
	}

	// Read the parameters of a tab
	private Hashtable<String, String> readParameters(Element parent)
	{
		// Get parameters
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		NodeList nl = parent.getElementsByTagName(PARAMELEMENT);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element paramElem = (Element) nl.item(i);
			// getElementsByTagName also returns the params of nested subtabs. This check keeps
			// only params that are direct children of this element, so each tab gets only its own.
			if (paramElem.getParentNode() != parent)
				continue;
			String paramName = paramElem.getAttribute(PARAMNAMEATTRIBUTE);
			String value = paramElem.getAttribute(PARAMVALUEATTRIBUTE);
			if (paramName != null && !paramName.equals(""))
			{
				// The value attribute takes precedence. Only when it is empty is the element's
				// text used, as in <param name="query">abc</param>. A param with an empty name, or
				// with both an empty value and empty text, is dropped, and a repeated name keeps
				// its last value.
				if (value != null && !value.equals(""))
				{
					parameters.put(paramName, value);
				}
				else
				{
					String fromChildValue = paramElem.getTextContent();
					if (fromChildValue != null && !fromChildValue.equals(""))
					{
						parameters.put(paramName, fromChildValue);
					}
				}
			}
		}
		return parameters;
	}

}
