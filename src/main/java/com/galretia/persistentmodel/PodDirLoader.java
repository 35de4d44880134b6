/*
 * Converts between a podcast directory XML document and the PodcastDirectory model: a "podcastdir"
 * root holds "category" elements, and each of those holds "outline" elements for podcasts. On
 * load, initLoad sets factoryRepo first, and initElement then reads it to send each outline to
 * either addFactoryPodcast or addPodcast. On save, initSave marks the root as a user repository,
 * and addElement writes each category with only its user-status podcasts. Dates, stream types,
 * scores and the hidden flag are encoded so that the read and write paths mirror each other.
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

/**
 * This class implements the XML DOM translation to/from the GalreTia
 * PodcastDirectory model.
 */
public final class PodDirLoader
        extends RepositoryLoader {
    private static final String       ROOTELEMENT         = "podcastdir";
    private static final String       PODDIRTYPEATTRIBUTE = "type";

    private static final String       CATEGORYELEMENT        = "category";

    private static final String       OUTLINEELEMENT        = "outline";
    private static final String       TEXTATTRIBUTE         = "text";
    private static final String       XMLURLATTRIBUTE       = "xmlUrl";
    private static final String       HTMLURLATTRIBUTE      = "link";
    private static final String       IDATTRIBUTE           = "id";
    private static final String       TITLEATTRIBUTE        = "title";
    private static final String       ICONATTRIBUTE         = "icon";
    private static final String       LANGATTRIBUTE         = "dd_lang";
    private static final String       EXPLATTRIBUTE         = "dd_explicit";
    private static final String       TYPEATTRIBUTE         = "dd_type";
    private static final String       DATEATTRIBUTE         = "date";
    /**
     * Written only when a podcast is hidden, so a missing attribute reads back as not hidden.
     */
    public static final String       HIDDENATTRIBUTE       = "hidden";
    private static final String       SCOREATTRIBUTE         = "dd_score";

    // Podcast stream type attribute values
    private static final String STYPE_NONE = "";
    /**
     * Stream type names map to integer codes: audio 1, image 2, video 3, mixed 4; "text" is read
     * as 4 too.
     */
    private static final String STYPE_AUDIO = "audio";
    private static final String STYPE_VIDEO = "video";
    private static final String STYPE_MIXED = "mixed";
    private static final String STYPE_IMAGE = "image";
    private static final String STYPE_TEXT  = "text";

    private PodcastDirectory      podDirectory;

    /**
     * Set by initLoad or initSave and read by initElement for every outline in the file being
     * loaded.
     */
    private boolean                     factoryRepo   = false;

    /**
     * Constructor of class PodDirLoader.
     * 
     * @param pathIni the repository full path
     * @param podDirIni the {@link PodcastDirectory} to populate
     */
    public PodDirLoader(String pathIni, PodcastDirectory podDirIni) {
        super(pathIni);
        podDirectory = podDirIni;

        // Uses the same custom property that PodcastDirectory.load checks to choose the .xmc
        // extension over .xml.
        setCryptKey(SystemProperties.getInstance().getCustomProperty("PoddirXMLKey"));
    }

    protected String getRootTag() {
        return ROOTELEMENT;
    }
    protected String getElementTag() {
        return CATEGORYELEMENT;
    }

    /**
     * reads and translates a category XML DOM element and its podcast outlines
     * to PodcastReferences
     * 
     * @param e the element to read
     */
    public int initElement(Element e) {
        // DOM getAttribute returns an empty string for a missing attribute, so a category with no
        // title or icon gets "" rather than null.
        String category = e.getAttribute(TITLEATTRIBUTE);
        String categIcon = e.getAttribute(ICONATTRIBUTE);
        
        // Calling this again with the same title replaces the earlier icon.
        podDirectory.addCategory(category, categIcon);

        // getElementsByTagName matches outlines at any depth below the category, not only its
        // direct children.
        NodeList podcasts = e.getElementsByTagName(OUTLINEELEMENT);

        for (int i = 0; i < podcasts.getLength(); i++) {
            Element pe = (Element) podcasts.item(i);
            
            PodcastReference pref = new PodcastReference();
            pref.setCategory(category);
            String xmlURL = pe.getAttribute(XMLURLATTRIBUTE);

            // The feed URL is the key in podcastByURL, so an outline without one is dropped.
            if ((xmlURL == null) || (xmlURL.length() == 0)) {
                continue;
            }

            pref.setRssURL(xmlURL);
            
            String title = pe.getAttribute(TEXTATTRIBUTE);
            if ((title != null) && (title.length() > 0)) {
                pref.setTitle(title);
            } else {
                pref.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.Unknown")); //$NON-NLS-1$
            }

            pref.setHtmlURL(pe.getAttribute(HTMLURLATTRIBUTE));
            
            String id = pe.getAttribute(IDATTRIBUTE);            
            if ((id != null) && (id.length() > 0)) {
                pref.setId(id);
            } else {
                // With no id attribute, the id is derived from the feed URL through
                // FileHelper.md5FromString.
                pref.setId(FileHelper.md5FromString(xmlURL));
            }

            // Dates are stored as epoch milliseconds: "1000" becomes one second after the epoch.
            // Unparsable text clears the date, and a missing attribute leaves it untouched.
            String dateStr = pe.getAttribute(DATEATTRIBUTE);            
            if ((dateStr != null) && (dateStr.length() > 0)){
                try {
                    long l = Long.parseLong(dateStr);
                    pref.setDate(new Date(l));
                }
                catch (NumberFormatException e1) {
                    pref.setDate(null);
                }
            }

            pref.setExplicit(pe.getAttribute(EXPLATTRIBUTE));
            pref.setLanguage(pe.getAttribute(LANGATTRIBUTE));
            // Matching ignores case, so "Video" gives 3; "text" shares code 4 with mixed, and
            // empty or unknown values give 0.
            String stype = pe.getAttribute(TYPEATTRIBUTE);
            int type;
            if (stype == null) {
            	type = 0;
            } else if (stype.equalsIgnoreCase(STYPE_AUDIO)) {
            	type = 1;
            } else if (stype.equalsIgnoreCase(STYPE_IMAGE)) {
            	type = 2;
            } else if (stype.equalsIgnoreCase(STYPE_VIDEO)) {
            	type = 3;
            } else if (stype.equalsIgnoreCase(STYPE_MIXED)) {
            	type = 4;
            } else if (stype.equalsIgnoreCase(STYPE_TEXT)) {
            	type = 4;
            } else {
            	type = 0;
            }
            pref.setType(type);
            
            // "3.5" sets 3.5 and unparsable text sets 0; a missing attribute leaves the score
            // untouched.
            String sScore = pe.getAttribute(SCOREATTRIBUTE);
            if ((sScore != null) && (sScore.length() > 0)){
                try {
                    pref.setScore(Double.parseDouble(sScore));
                }
                catch (NumberFormatException e1) {
                    pref.setScore(0);
                }
            }
                
            String hidden = pe.getAttribute(HIDDENATTRIBUTE);
            // Only "true", in any case, hides the podcast.
            pref.setHidden((hidden != null) && (hidden.equalsIgnoreCase("true")));

            // addPodcast forces user status, and if the category already holds an equal reference
            // it switches that one to user and unhides it; addFactoryPodcast leaves the status
            // unchanged.
            if (factoryRepo) {
                podDirectory.addFactoryPodcast(category, pref);
            } else {
                podDirectory.addPodcast(category, pref);
            }
        }

        return 1;
    }

    /**
     * translate the category to DOM node
     * 
     * @param category the category to translate
     * @param root the node to which the category will be appended
     */
    protected void addElement(String category, Element root) {
        // Writes one category element carrying its icon, then one outline per user-status podcast,
        // sorted by title.
        Document d = root.getOwnerDocument();

        Element cel = d.createElement(CATEGORYELEMENT);  

        cel.setAttribute(TITLEATTRIBUTE,category);
        cel.setAttribute(ICONATTRIBUTE,podDirectory.getCategoryIcon(category));
        root.appendChild(cel);

        Iterator it = podDirectory.getSortedPodcastIteratorByCategory(category);

        while (it.hasNext()) {
            PodcastReference pref = (PodcastReference)it.next();
            // Podcasts without user status are not written, so a saved file holds only the user's
            // own entries and factory podcasts the user hid.
            if (pref.getRepoStatus() == PodcastDirectory.REPO_USER) {
                Element e = d.createElement(OUTLINEELEMENT);               
                e.setAttribute(TEXTATTRIBUTE,pref.getTitle());
                e.setAttribute(XMLURLATTRIBUTE,pref.getRssURL());
                e.setAttribute(HTMLURLATTRIBUTE,pref.getHtmlURL());
                e.setAttribute(IDATTRIBUTE,pref.getId());
                e.setAttribute(EXPLATTRIBUTE,pref.getExplicit());
                e.setAttribute(LANGATTRIBUTE,pref.getLanguage());
                Date date = pref.getDate();
                if (date != null) {
                    // Written as milliseconds, so initElement restores the same Date.
                    e.setAttribute(DATEATTRIBUTE,String.valueOf(date.getTime()));
                }
                String stype = STYPE_NONE;
                // Code 4 is always written as "mixed", so a podcast read as "text" is saved as
                // "mixed"; codes outside 0 to 4 keep the empty string.
                switch (pref.getType()) {
                case 0:
                	stype = STYPE_NONE;
                	break;
                case 1:
                	stype = STYPE_AUDIO;
                	break;
                case 3:
                	stype = STYPE_VIDEO;
                	break;
                case 2:
                	stype = STYPE_IMAGE;
                	break;
                case 4:
                	stype = STYPE_MIXED;
                	break;
                }
                e.setAttribute(TYPEATTRIBUTE,stype);
                // Always written; for example 3.5 becomes "3.5", which Double.parseDouble reads
                // back.
                e.setAttribute(SCOREATTRIBUTE,String.valueOf(pref.getScore()));
                if (pref.isHidden()) {
                    e.setAttribute(HIDDENATTRIBUTE,String.valueOf(pref.isHidden()));
                }

                
                cel.appendChild(e);
            }
        }
    }
    
    /**
     * @return the list of categories in this loader
     */
    public Set<String> getKeys() {
        // Returns the live key set of the per-category podcast map, so a category added only
        // through addCategory, with no podcasts, is not listed here.
        return podDirectory.getCategories();
    }
    
    /**
     * Initialize loading: determines whether the repository is a factory or a user one.
     * 
     * @param root the root {@link Element} of the repository
     */
    protected void initLoad(Element root) {
        // An explicit type wins: "user" gives a user repository and "factory" a factory one. A
        // missing or other value gives "", which falls through to the path test.
        String podDirType = root.getAttribute(PODDIRTYPEATTRIBUTE);

        if ((podDirType != null) && (podDirType.equals("user"))) {
            factoryRepo = false;
        } else if ((podDirType != null) && (podDirType.equals("factory"))) {
            factoryRepo = true;
        } else {
            File f = new File(getRepositoryPath());
            File userDataDir = new File(SystemProperties.getUserApplicationDataDir());

            // Only a file named podcastdir.xml inside the user data directory counts as a user
            // repository; any other name or location is treated as factory.
            if ((FileHelper.isParentFolder(userDataDir,f)) && (FileHelper.getFileName(f).equals("podcastdir.xml"))) {
                factoryRepo = false;
            } else {
                factoryRepo = true;
            }
        }
    }
    
    protected void initSave(Element root) {
        // Stamping type="user" lets a later load of this file take the user branch in initLoad
        // without the path test.
        factoryRepo = false;
        root.setAttribute(PODDIRTYPEATTRIBUTE, "user");
    }
}
