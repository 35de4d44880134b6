/*
 * Keeps one in-memory directory of RSS feeds grouped into named categories, with an icon URL for
 * each category and a lookup from feed URL to its RSSReference. getInstance builds the single
 * instance on first use, and load fills it through RSSDirLoader from two XML repositories: first
 * the per-user file, whose path is kept for save, then a possibly language-specific file found in
 * the configuration directory. The add, remove and import methods edit the three maps and raise
 * the changed flag, which save and reload clear again. Feeds whose repoStatus is REPO_FACTORY are
 * hidden rather than deleted on removal, and the read methods hand out category sets, sorted feed
 * iterators and the static comparators that order them.
 */
package com.galretia.persistentmodel;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class RSSDirectory {

    /**
     * Values stored in RSSReference.repoStatus; an int field never assigned reads 0, so a
     * reference whose status was never set counts as REPO_FACTORY.
     */
    public static final int REPO_FACTORY = 0;
    public static final int REPO_USER = 1;
        
    /**
     * Created lazily by getInstance and never replaced afterwards; reload refills this same
     * object.
     */
    private static RSSDirectory rssDirectoryInstance = null;
    
    /**
     * Set by load to the per-user repository file; save always writes there, never to the
     * configuration-directory file.
     */
    private static  String repoPath = null;

    /*
     * rssByURL =
     * RSS Url -> RSS ref 
     */
    private HashMap<String, RSSReference> rssByURL =
        new HashMap<String, RSSReference> ();
    
    /*
     * rssByCategory =
     * TAB name -> Vector of RSSRef (vector of RSSReference objects which are RSS feeds of the TAB) 
     */
    private HashMap<String, Vector<RSSReference>> rssByCategory =
        new HashMap<String, Vector<RSSReference>> ();
    
    /*
     * rssCategories =
     * TAB name -> Icon URL
     */
    private HashMap<String, String> rssCategories = new HashMap<String, String> ();
    
    /**
     * Set by every mutating method and cleared by save and reload, so callers can test isChanged
     * to decide whether a save is needed.
     */
    private boolean changed = false;
    
    /**
     * True when the configuration repository found by load is the variant for the current language
     * code.
     */
    private boolean localized = false;
    

    
    /**
     * Constructor
     */
    private RSSDirectory () {
    }

    /**
     * getInstance
     * @return <code>RSSDirectory</code> the singleton instance
     */
    public static RSSDirectory getInstance () {
    	// The instance is assigned before load runs because load reads and fills the static
    	// rssDirectoryInstance; calling load first would hit a null instance.
    	if (rssDirectoryInstance == null) {
            rssDirectoryInstance = new RSSDirectory ();
            load ();
    	}
        return rssDirectoryInstance;
    }
    
    /**
     * Load repositories
     */
    private static void load () {
        // Base name shared by both repositories: the user file is rssdir.xml, and
        // RepositoryLoader.findRepository searches the configuration directory for a file with
        // this base name.
        final String REPO_NAME = "rssdir";
        
        // Repository in the user configuration directory
        repoPath =  SystemProperties.getInstance ().getUserConfigPath  () + REPO_NAME + ".xml";
        RSSDirLoader loader = 
        	new RSSDirLoader ( repoPath, rssDirectoryInstance );
        rssDirectoryInstance.changed = false;
        loader.loadRepository ();

        // Repository in the configuration directory, possibly localized: load it as well if found
        String dir = SystemProperties.getInstance ().getConfigPath ();
        String fileFullPath = RepositoryLoader.findRepository (dir, REPO_NAME);
        if (fileFullPath != null) {
            String suffix = "_" + LocaleMessageManager.getInstance ().getLangCode () + ".xml";

            if (fileFullPath.endsWith (suffix)) {
                rssDirectoryInstance.localized = true;
            }
            
            loader = new RSSDirLoader (fileFullPath, rssDirectoryInstance);
            loader.loadRepository ();
        }
    }
    
    /**
     * Add a category
     * @param aCategory category name
     * @param iconURL icon location of this category (http, https, [svn]file://) 
     */
    public void addCategory ( String aCategory, String iconURL ) {
        // A second call with the same name replaces the icon URL rather than adding a duplicate
        // entry.
        rssCategories.put ( aCategory, iconURL );
        changed = true;
    }

    /**
     * Expects the category to exist in rssByCategory. Removing a feed can shrink the vector, so
     * the feeds are first copied into an array and removeRSS is called on that stable copy.
     * Factory feeds are only hidden, so the category and its icon entry are dropped only when
     * every feed was a user feed and the vector ends up empty.
     */
    public void removeCategory (String aCategory) {

        // This category is no longer in the repository: delete all its feeds
        Vector vect = rssByCategory.get (aCategory);
        RSSReference[] tabfeeds = new RSSReference [vect.size ()];
        vect.copyInto (tabfeeds);
        for (int i = 0; i < tabfeeds.length; i++) {
            removeRSS (aCategory, tabfeeds [i]);
        }
        if (vect.isEmpty ()) {
            rssByCategory.remove (aCategory);
            rssCategories.remove (aCategory);
        }
        changed = true;
    }
        
    /**
     * Fresh maps are created before load so nothing from the previous state survives; changed is
     * cleared afterwards because loading goes through the add methods, which set it.
     */
    public void reload () {
        rssByURL = new HashMap<String, RSSReference> ();
        rssByCategory = new HashMap<String, Vector<RSSReference>> ();
        rssCategories = new HashMap<String, String> ();
        load ();
        changed = false;
    }
    
    /**
     * Add an RSS in a category in ram (factory only)
     * @param aCategory categoryName
     * @param aRSS RSSReference
     */
    public void addFactoryRSS ( String aCategory, RSSReference aRSS ) {
        
        // Only the first reference registered for a URL is kept in rssByURL; later references with
        // the same URL leave it unchanged.
        if ( ! rssByURL.containsKey ( aRSS.getRssURL () ) ) {
            rssByURL.put ( aRSS.getRssURL (), aRSS );
        }

        Vector <RSSReference> categoryRss = 
            rssByCategory.get ( aCategory );
        
        if ( categoryRss == null ) {
            categoryRss = new Vector <RSSReference> ();
            rssByCategory.put ( aCategory, categoryRss );
        }
       
        // contains uses RSSReference.equals, which compares feed URLs, so a feed already in the
        // category is never added twice and its existing status is left as it is.
        if ( ! categoryRss.contains ( aRSS )  ) {
            categoryRss.add ( aRSS );
            changed = true;
        }
    }
    
    /**
     * Add an RSS in a category
     * @param aCategory categoryName
     * @param aRSS RSSReference
     */
    public void addRSS ( String aCategory, RSSReference aRSS ) {

        // Every feed added here is marked as a user feed, so removeRSS will delete it rather than
        // hide it.
        aRSS.setRepoStatus (RSSDirectory.REPO_USER);
        
        if ( ! rssByURL.containsKey ( aRSS.getRssURL () ) ) {
            rssByURL.put ( aRSS.getRssURL (), aRSS );
        }

        Vector <RSSReference> categoryRss = 
            rssByCategory.get ( aCategory );
        
        if ( categoryRss == null ) {
            categoryRss = new Vector <RSSReference> ();
            rssByCategory.put ( aCategory, categoryRss );
        }
       
        // When the URL is already in the category, the stored instance, which may be a hidden
        // factory feed, is turned into a visible user feed instead of adding a second entry;
        // changed is not raised on this path.
        if ( categoryRss.contains ( aRSS )  ) {
            RSSReference ref = categoryRss.get ( categoryRss.indexOf ( aRSS ) );
            ref.setRepoStatus (RSSDirectory.REPO_USER);
            ref.setHidden (false);
        } else {
            categoryRss.add ( aRSS );
            changed = true;
        }
    }
    
    /**
     * Remove an RSS from given or all categories
     * @param aCategory categoryName, null for every category
     * @param aRSS RSSReference
     */
    public void removeRSS ( String aCategory, RSSReference aRSS ) {
        
        // Counts the categories other than the target that still hold the feed; only when none do
        // is the feed dropped from rssByURL. Example: a feed in categories A and B removed from A
        // alone gives a count of 1, so its URL entry stays. With a null category, every holder is
        // processed and the count stays 0. A factory feed is hidden and switched to REPO_USER
        // rather than taken out of the vector.
        int countPresence = 0;
        Iterator <String> catIt = getCategories ().iterator ();
        while ( catIt.hasNext () ) {
            String category = catIt.next ();
            Vector<RSSReference> categoryRssList =
                rssByCategory.get ( category );
            
            if ( categoryRssList.contains ( aRSS ) ) {
                if ( aCategory == null || category.equals ( aCategory ) ) {
                    if (aRSS.getRepoStatus () == RSSDirectory.REPO_FACTORY) {
                        aRSS.setHidden (true);
                        aRSS.setRepoStatus (RSSDirectory.REPO_USER);
                    } else {
                        categoryRssList.remove ( aRSS );
                    }
                    changed = true;
                } else {
                    countPresence++;
                }
            }
        }
        if ( countPresence == 0) {
            rssByURL.remove ( aRSS.getRssURL () );
        }
    }
    
    /**
     * Categories
     * @return categories as a Set of Strings
     */
    public Set<String> getCategories () {
        // Returns a live view of the map keys, so it reflects later adds and removals and removing
        // from it would also remove the category's feed list.
        return rssByCategory.keySet ();
    }
    
    
    /**
     * A category is listed as soon as one of its feeds is not hidden; categories with no feeds, or
     * only hidden ones, are left out.
     */
    public Set<String> getNonEmptyCategories () {
        Set<String> res = new HashSet<String> (); 
        
        Iterator<String> tabsIt = rssByCategory.keySet ().iterator ();
        while (tabsIt.hasNext ()) {
            String tabkey = tabsIt.next ();
            Vector<RSSReference> tabfeeds = rssByCategory.get (tabkey);
            
            Iterator<RSSReference> tabIt = tabfeeds.iterator ();
            while (tabIt.hasNext ()) {
                RSSReference rssref = tabIt.next ();
                if (! rssref.isHidden ()) {
                    res.add (tabkey);
                    break;
                }
            } 
        }    
        return res;
    }
    
     /**
     * Categories
     * @return categories as a sorted list of Strings
     */
    public List<String> getSortedNonEmptyCategories () {
        // The array-backed list can be sorted in place but not resized. Categories are ordered by
        // their localized message text, uppercased, so the displayed names decide the order rather
        // than the raw keys.
        List<String> res = Arrays.asList (getNonEmptyCategories().toArray (new String[0]));

        Collections.sort (res, new Comparator <String> () {
            public int compare (final String s1, final String s2) {
                return LocaleMessageManager.getInstance ().getMessage (s1).toUpperCase ().compareTo (LocaleMessageManager.getInstance ().getMessage (s2).toUpperCase ());
            }
        });
        
        return res;
        
    }
    
    /**
     * Return the icon URL of the category
     * @param aCategory category name
     * @return iconURL http://... https://... (s)file://...
     */
    public String getCategoryIcon ( String aCategory ) {
        // Returns null for a category that was never given an icon through addCategory.
        return rssCategories.get ( aCategory );
    }

    /**
     * Ascending, case-insensitive order on feed titles; both titles must be non-null.
     */
    public static final Comparator<RSSReference> TITLECOMPARATOR = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            return pReference1.getTitle ().compareToIgnoreCase (pReference2.getTitle ());
        }
    };

    /**
     * Ascending, case-insensitive order on language codes.
     */
    public static final Comparator<RSSReference> LANGCOMPARATOR = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            return pReference1.getLanguage ().compareToIgnoreCase (pReference2.getLanguage ());
        }
    };

    /**
     * Any explicit value other than "yes" or "clean" is treated as an empty string, so unrated
     * feeds sort first, then "clean", then "yes".
     */
    public static final Comparator<RSSReference> RATINGCOMPARATOR = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            String exp1 = "";
            if (pReference1.getExplicit ().equals ("yes") || pReference1.getExplicit ().equals ("clean")) {
                exp1 = pReference1.getExplicit ();
            }
            String exp2 = "";
            if (pReference2.getExplicit ().equals ("yes") || pReference2.getExplicit ().equals ("clean")) {
                exp2 = pReference2.getExplicit ();
            }
            return exp1.compareToIgnoreCase (exp2);
        }
    };

    /**
     * Ascending by last publication date, with feeds that have no date placed first; for example
     * null, then an earlier date, then a later one.
     */
    public static final Comparator<RSSReference> DATECOMPARATOR = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            Date date1 = pReference1.getDate ();
            Date date2 = pReference2.getDate ();
            if (date1 == null && date2 == null) return 0;
            if (date1 == null) return -1;
            if (date2 == null) return 1;
            return date1.compareTo (date2);
        }
    };

    /**
     * Negation of TITLECOMPARATOR, giving descending title order.
     */
    public static final Comparator<RSSReference> TITLECOMPARATOR_DEC = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            return -pReference1.getTitle ().compareToIgnoreCase (pReference2.getTitle ());
        }
    };

    /**
     * Negation of LANGCOMPARATOR, giving descending language order.
     */
    public static final Comparator<RSSReference> LANGCOMPARATOR_DEC = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            return -pReference1.getLanguage ().compareToIgnoreCase (pReference2.getLanguage ());
        }
    };

    /**
     * Same normalization as RATINGCOMPARATOR with the result negated: "yes" first, then "clean",
     * then all other values.
     */
    public static final Comparator<RSSReference> RATINGCOMPARATOR_DEC = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            String exp1 = "";
            if (pReference1.getExplicit ().equals ("yes") || pReference1.getExplicit ().equals ("clean")) {
                exp1 = pReference1.getExplicit ();
            }
            String exp2 = "";
            if (pReference2.getExplicit ().equals ("yes") || pReference2.getExplicit ().equals ("clean")) {
                exp2 = pReference2.getExplicit ();
            }
            return -exp1.compareToIgnoreCase (exp2);
        }
    };

    /**
     * Descending by date; the null checks are swapped as well, so feeds without a date end up last
     * instead of first.
     */
    public static final Comparator<RSSReference> DATECOMPARATOR_DEC = new Comparator<RSSReference>() {
        public int compare (final RSSReference pReference1, final RSSReference pReference2) {
            Date date1 = pReference1.getDate ();
            Date date2 = pReference2.getDate ();
            if (date1 == null && date2 == null) return 0;
            if (date1 == null) return 1;
            if (date2 == null) return -1;
            return -date1.compareTo (date2);
        }
    };


    /**
     * Concatenates the feed lists of the given categories into a new list and sorts it, so a feed
     * filed under two of them appears twice and hidden feeds are included. Each name must exist in
     * rssByCategory.
     */
    public Iterator<RSSReference> getSortedRSSIteratorByCategories ( String[] categories, Comparator<RSSReference> comparator) {
        List<RSSReference> array = new ArrayList <RSSReference> (); 
        int i;
        for (i = 0; i < categories.length; i++) {
            array.addAll (rssByCategory.get (categories [i]));
        }
        Collections.sort (array, comparator);
        return array.iterator ();
    }
    
    /**
     * Return an iterator of RSSReferences in a category
     * @param aCategory the category we want the RSS list
     * @param comparator sort order
     * @return an iterator over the RSSs
     */
    public Iterator<RSSReference> getSortedRSSIteratorByCategory ( String aCategory, Comparator<RSSReference> comparator) {
        // Single-category form of getSortedRSSIteratorByCategories.
        return getSortedRSSIteratorByCategories (new String [] {aCategory}, comparator);
    }
    
    /**
     * Always uses title order.
     */
    public Iterator<RSSReference> getSortedPodcastIteratorByCategory (String aCategory) {
        return getSortedRSSIteratorByCategory (aCategory, TITLECOMPARATOR);
    }
    
    /**
     * Return an RSSReference identified by its url
     * @param url rss url
     * @return rss reference
     */
    public RSSReference getRSSByURL ( String url ) {
        // Returns whichever reference registered the URL first, or null when none did.
        return rssByURL.get ( url );
    }
    
    /**
     * Check if an RSS is in a category
     * @param aRSS RSS
     * @param AnyCategory any category existing in the directory 
     * @return true if the rss is in the category false if not 
     */
    public boolean isInCategory ( RSSReference aRSS, String AnyCategory ) {
        // Membership is decided by URL equality, so a different RSSReference with the same URL
        // counts as present; the category must exist.
        Vector<RSSReference> categoryRssList =
            rssByCategory.get ( AnyCategory );
        return categoryRssList.contains ( aRSS );
    }

    
    /**
     * Writes the whole directory to the per-user repository path set by load.
     */
    public void save () {
        RSSDirLoader loader = 
            new RSSDirLoader ( repoPath, this );
        loader.saveRepository ();
        changed = false;
    }

    /**
     * Lets callers force or clear the unsaved-changes flag.
     */
    public void setChanged (boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged () {
        return changed;
    }
    
    /**
     * The OPML file is read into this directory through OPMLLoader, and the directory is marked
     * changed even when nothing was added.
     */
    public void importOPML (String filePath) {
        OPMLLoader loader = 
            new OPMLLoader (filePath, this);
        loader.loadRepository ();
        changed = true;
    }

    /**
     * Set during load, or by setLocalized.
     */
    public boolean isLocalized () {
        return localized;
    }

    public void setLocalized (boolean localized) {
        this.localized = localized;
    }
    
}
