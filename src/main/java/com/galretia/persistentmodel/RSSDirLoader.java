/*
 * Maps an RSS directory XML file to and from an RSSDirectory through the category-level callbacks
 * of RepositoryLoader. On load, each category element becomes a category with its icon, and each
 * outline inside it becomes an RSSReference filed under that category. On save, addElement writes
 * one category with its icon and only the references whose repo status is 1. Whether loaded
 * references are added as factory or user entries depends only on where the file lives, decided
 * once in the constructor.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RSSDirLoader extends RepositoryLoader
{
	private static final String ROOTELEMENT = "rssdir";
	private static final String CATEGORYELEMENT = "category";
	private static final String OUTLINEELEMENT = "outline";
	private static final String TEXTATTRIBUTE = "text";
	private static final String XMLURLATTRIBUTE = "xmlUrl";
	private static final String HTMLURLATTRIBUTE = "link";
	private static final String IDATTRIBUTE = "id";
	private static final String TITLEATTRIBUTE = "title";
	private static final String ICONATTRIBUTE = "icon";
	private static final String LANGATTRIBUTE = "dd_lang";
	private static final String EXPLATTRIBUTE = "dd_explicit";
	private static final String TYPEATTRIBUTE = "dd_type";
	private static final String DATEATTRIBUTE = "date";
	public static final String HIDDENATTRIBUTE = "hidden";

	private static final String STYPE_TEXT		= "text";

	private RSSDirectory rssDirectory;
	private boolean factoryRepo = false;

	public RSSDirLoader(String _filename, RSSDirectory rd)
	{
		super(_filename);
		rssDirectory  = rd;
		// A file inside the application directory is loaded as a factory repository; any other
		// path loads as user entries.
		factoryRepo = FileHelper.isParentFolder(new File(SystemProperties.getApplicationDir()), new File(_filename));
	}

	@Override
	protected String getRootTag()
	{
		return ROOTELEMENT;
	}

	@Override
	protected String getElementTag()
	{
		return CATEGORYELEMENT;
	}

	/**
	 * Runs once per category element. Outlines without an xmlUrl are skipped, a missing label gets
	 * the localized unknown text, and a missing id is derived from the RSS URL with
	 * FileHelper.md5FromString. Returns 1 however many outlines were added.
	 */
	@Override
	public int initElement(Element element)
	{
		final String category = element.getAttribute(TITLEATTRIBUTE);
		final String icon = element.getAttribute(ICONATTRIBUTE);
		rssDirectory.addCategory(category, icon);

		// getElementsByTagName searches all descendants, so outlines nested deeper inside the
		// category are collected too.
		NodeList list = element.getElementsByTagName(OUTLINEELEMENT);
		for (int i=0; i<list.getLength(); i++)
		{
			final Element outEl = (Element) list.item(i);
			final RSSReference ref = new RSSReference();
			// RSS URL
			String _url = outEl.getAttribute(XMLURLATTRIBUTE);
			if (_url == null || _url.length() == 0)
				continue;
			ref.setRssURL(_url);
			// Label
			String label = outEl.getAttribute(TEXTATTRIBUTE);
			if (label != null && label.length() > 0)
				ref.setTitle(label);
			else
				ref.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.Unknown"));
			
			// URL
			ref.setHtmlURL(outEl.getAttribute(HTMLURLATTRIBUTE));
			//ID
			String id = outEl.getAttribute(IDATTRIBUTE);
			if (id != null && id.length() > 0)
				ref.setId(id);
			else
				ref.setId(FileHelper.md5FromString(_url));
			// Date
			String date = outEl.getAttribute(DATEATTRIBUTE);
			// The date is stored as epoch milliseconds; a value that does not parse as a long
			// leaves the date null instead of failing the load.
			if (date != null && date.length() > 0)
				try
				{
					long millisecs = Long.parseLong(date);
					ref.setDate(new Date(millisecs));
				}
				catch (NumberFormatException ex)
				{
					ref.setDate(null);
				}
			// Expl
			ref.setExplicit(outEl.getAttribute(EXPLATTRIBUTE));
			// lang
			ref.setLanguage(outEl.getAttribute(LANGATTRIBUTE));

			// type
			int pst = 0;
			String _ptypeName = outEl.getAttribute(TYPEATTRIBUTE);
			if (_ptypeName != null)
			{
				pst = 5;
			}
			ref.setType(pst);
			
			// Hidden
			String hidden = outEl.getAttribute(HIDDENATTRIBUTE);
			// Only the text true, in any letter case, hides the entry; an absent or other value
			// leaves it visible.
			ref.setHidden(hidden != null && hidden.equalsIgnoreCase("true"));
			
			if (factoryRepo)
				rssDirectory.addFactoryRSS(category, ref);
			else
				rssDirectory.addRSS(category, ref);
		}

		return 1;
	}

	@Override
	protected void initLoad(Element element) { }

	@Override
	protected void initSave(Element element) { }

	@Override
	protected void addElement(String key, Element parentElement)
	{
		// Writes the category element first, then its podcasts in the directory's sorted order.
		// The date is written only when set, matching the loader's parse, and hidden is written
		// only when true, matching the loader's default of visible.
		Document doc = parentElement.getOwnerDocument();
		Element catEl = doc.createElement(CATEGORYELEMENT);
		catEl.setAttribute(TITLEATTRIBUTE, key);
		catEl.setAttribute(ICONATTRIBUTE, rssDirectory.getCategoryIcon(key));
		parentElement.appendChild(catEl);
		Iterator iter = rssDirectory.getSortedPodcastIteratorByCategory(key);
		while (iter.hasNext())
		{
			RSSReference ref = (RSSReference) iter.next();
			// only user entries are saved
			if (ref.getRepoStatus() == 1)
			{
				Element outEl = doc.createElement(OUTLINEELEMENT);
				outEl.setAttribute(TEXTATTRIBUTE, ref.getTitle());
				outEl.setAttribute(XMLURLATTRIBUTE, ref.getRssURL());
				outEl.setAttribute(HTMLURLATTRIBUTE, ref.getHtmlURL());
				outEl.setAttribute(IDATTRIBUTE, ref.getId());
				outEl.setAttribute(EXPLATTRIBUTE, ref.getExplicit());
				outEl.setAttribute(LANGATTRIBUTE, ref.getLanguage());
				Date date = ref.getDate();
				if (date != null)
					outEl.setAttribute(DATEATTRIBUTE, String.valueOf(date.getTime()));
				
				outEl.setAttribute(TYPEATTRIBUTE, STYPE_TEXT);
				if (ref.isHidden())
					outEl.setAttribute(HIDDENATTRIBUTE, String.valueOf(ref.isHidden()));
				catEl.appendChild(outEl);
			}
		}
	}

	@Override
	public Set<String> getKeys()
	{
		// Category names; addElement treats its key as one of these.
		return rssDirectory.getCategories();
	}

}
