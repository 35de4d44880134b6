/*
 * Reads an OPML outline tree and adds its feeds and categories to a podcast directory or an RSS
 * directory, whichever the constructor was given. The root tag opml and element tag body are given
 * to the RepositoryLoader base class. initElement(Element) starts a recursive walk over outline
 * children with an empty category path. An outline with a type becomes a feed reference; one
 * without a type becomes a category, and its children are walked under that category's path.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.XMLHelper;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class loads an OPML repository and stores it in the persistent model.
 */
public final class OPMLLoader extends RepositoryLoader {

	private final static String ROOTELEMENT = "opml";

	private final static String BODYELEMENT = "body";

	private static final String OUTLINEELEMENT = "outline";

	private static final String TEXTATTRIBUTE = "text";

	private static final String TYPEATTRIBUTE = "type";

	private static final String URLATTRIBUTE = "url";

	private static final String XMLURLATTRIBUTE = "xmlUrl";

	/**
	 * Each constructor sets only one of these two directories and leaves the other null, so
	 * entries go to a single directory.
	 */
	private PodcastDirectory podDirectory;

	private RSSDirectory rssDirectory;

	public OPMLLoader(String fileName, PodcastDirectory podDirectory) {
		super(fileName);
		this.podDirectory = podDirectory;
	}

	public OPMLLoader(String fileName, RSSDirectory rssDirectory) {
		super(fileName);
		this.rssDirectory = rssDirectory;
	}

	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	@Override
	protected String getElementTag() {
		return BODYELEMENT;
	}

	@Override
	public int initElement(Element element) {
		// Top-level outlines have no parent category, so the walk starts with the empty path; the
		// count returned is always 1.
		initElement(element, "");
		return 1;
	}

	public void initElement(Element element, String currentCategory) {
		for (Element child : XMLHelper.getChildElementsByName(element, OUTLINEELEMENT)) {
			// Any non-empty type marks a feed; the type's value itself is not checked.
			if (child.getAttribute(TYPEATTRIBUTE) != null && !child.getAttribute(TYPEATTRIBUTE).equalsIgnoreCase("")) {
				// This is a feed, so we add it in its category
				if (podDirectory != null) {
					PodcastReference podcast = new PodcastReference();
					podcast.setTitle(child.getAttribute(TEXTATTRIBUTE));
					// xmlUrl takes precedence, and url is the fallback; a feed with neither is
					// skipped.
					String url = child.getAttribute(XMLURLATTRIBUTE);
					if (url.equals(""))
						url = child.getAttribute(URLATTRIBUTE);
					if (!url.equals("")) {
						podcast.setRssURL(url);
						// The id is derived from the URL, so the same URL always yields the same
						// id.
						podcast.setId(FileHelper.md5FromString(url));
						// Feeds outside any category are filed under "Unsorted".
						if (currentCategory.equals(""))
							podDirectory.addPodcast("Unsorted", podcast);
						else
							podDirectory.addPodcast(currentCategory, podcast);
					}
				}
				if (rssDirectory != null) {
					RSSReference rss = new RSSReference();
					rss.setTitle(child.getAttribute(TEXTATTRIBUTE));
					String url = child.getAttribute(XMLURLATTRIBUTE);
					if (url.equals(""))
						url = child.getAttribute(URLATTRIBUTE);
					if (!url.equals("")) {
						rss.setRssURL(url);
						rss.setId(FileHelper.md5FromString(url));
						if (currentCategory.equals(""))
							rssDirectory.addRSS("Unsorted", rss);
						else
							rssDirectory.addRSS(currentCategory, rss);
					}
				}
			} else {
				// An outline without type is a category
				String category = currentCategory;
				// For example, "Tech" nested in "News" gives "News/Tech", while a top-level
				// category gets no leading slash.
				if (!category.equals(""))
					category += "/";
				category += child.getAttribute(TEXTATTRIBUTE);
				String categoryIcon = "32-unknown-gray.png";
				if (podDirectory != null)
					podDirectory.addCategory(category, categoryIcon);
				if (rssDirectory != null)
					rssDirectory.addCategory(category, categoryIcon);
				initElement(child, category);
			}
		}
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

}
