package com.galretia.persistentmodel;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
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

/**
 * This class is the repository of reference podcasts as suggested to the end
 * user.
 */
public final class PodcastDirectory {
    /**
     * Repository status: factory
     */
    public static final int     REPO_FACTORY        = 0;

    /**
     * Repository status: user
     */
    public static final int                     REPO_USER           = 1;

    private static PodcastDirectory   podcastDirectoryInstance;

    private String                    userRepoPath;

    // Key = podcast RSS URL / Object = podcast reference
    private HashMap<String, PodcastReference>                     podcastByURL        = new HashMap<String, PodcastReference>();

    // key = category / Object = Vector of podcast references
    private HashMap<String, Vector<PodcastReference>>                    podcastByCategory   = new HashMap<String, Vector<PodcastReference>>();

    // key = category / Object = icon URL
    private HashMap<String, String>                    podcastCategories       = new HashMap<String, String>();

    // Flag to signal that model has changed.
    private boolean                   changed             = false;

    private boolean                   localized           = false;

    private PodcastLogger podLogger = null;

    /**
     * Constructor of class.
     */
    private PodcastDirectory() {
        super();
        
        podLogger = new PodcastLogger(this);
    }

    /**
     * Returns an instance of the singleton pattern.
     * 
     * @return an instance of the class
     */
    public static PodcastDirectory getInstance() {
        if (podcastDirectoryInstance == null) {
            podcastDirectoryInstance = new PodcastDirectory();
            podcastDirectoryInstance.load();
        }

        return podcastDirectoryInstance;
    }

    /**
     * Loads the user repository from the file system.
     * 
     */
    private void load() {
        String ext = ".xml";
        String userRepoFile;
        String locRepoFile;

        String encryptKey = SystemProperties.getInstance().getCustomProperty("PoddirXMLKey");
        // With an encryption key set, for example user config path + "podcastdir.xmc" is used.
        // save() always writes to that path.
        if (encryptKey != null)
            ext = ".xmc";

        String baseName = "podcastdir";

        userRepoPath = SystemProperties.getInstance().getUserConfigPath() + baseName + ext;

        userRepoFile = userRepoPath;

        // If no encrypted user file exists yet, the plain ".xml" one is read instead. The next
        // save still writes the ".xmc" path.
        if (ext.equals(".xmc") && !FileHelper.fileExist(userRepoFile)) {
            userRepoFile = SystemProperties.getInstance().getUserConfigPath() + baseName + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        PodDirLoader repo = new PodDirLoader(userRepoFile, this);

        changed = false;

        repo.loadRepository();

        locRepoFile = RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), baseName);

        // Check if there is a more recent podcastdir file on server 
        String pddbServer = UIProperties.getInstance().getValue("pddbServer"); //$NON-NLS-1$

        if ((pddbServer != null) && (HTTPUtils.isValidURL(pddbServer))) {
            // For example, manufacturer "Acme" with ".xml" gives "podcastdir_acme.xml", which is
            // fetched from the server and stored in the user config folder.
            String remPddbFn = "podcastdir_" + SystemProperties.getInstance().getManufacturer().toLowerCase() + ext; //$NON-NLS-1$
            String pddbFn = SystemProperties.getInstance().getUserConfigPath() + remPddbFn;
            String remUrlStr = pddbServer + remPddbFn;

            try {
                if (CacheManager.getInstance().download(remUrlStr, pddbFn, false)) {
                    MessageStack.getInstance().addText("PodcastDirectory loaded from " + remUrlStr); //$NON-NLS-1$
                }
                // The local copy path is used whenever no exception is thrown, whatever download
                // returns.
                locRepoFile = pddbFn; // Use the downloaded file instead of the local one
            }
            catch (GalreTiaException e) {
                // If a local download is available then use it
                if (FileHelper.fileExist(pddbFn) && (new File(pddbFn).length() > 0)) {
                    locRepoFile = pddbFn;
                    MessageStack.getInstance().addText(
                            "PodcastDirectory download failed: " + remUrlStr + " (=> defaulting to previously download one)");
                }
                else {
                    MessageStack.getInstance().addText(
                            "PodcastDirectory download failed: " + remUrlStr + " (=> defaulting to installed version)");
                }
            }
        }
        
        if (locRepoFile != null) {
            // For example, language code "fr" with ".xml" gives "_fr.xml". A file with that suffix
            // marks the directory as localized.
            String l = "_" + LocaleMessageManager.getInstance().getLangCode() + ext; //$NON-NLS-1$
            if (locRepoFile.endsWith(l)) {
                localized = true;
            }

            repo = new PodDirLoader(locRepoFile, this);
            repo.loadRepository();
        }
    }

    /**
     * @param category the category to add if needed
     */
    public void addCategory(String category, String iconFileName) {
        podcastCategories.put(category, iconFileName);

        changed = true;
    }

    /**
     * @param category the category to remove
     * 
     * This operation is only called on user repo
     */
    public void removeCategory(String category) {
        Vector podcastList = podcastByCategory.get(category);
        PodcastReference pdM[] = new PodcastReference[podcastList.size()];

        podcastList.copyInto(pdM);

        for (int i = 0; i < pdM.length; i++) {
            removePodcast(category, pdM[i]);
        }
        if (podcastList.isEmpty()) {
            podcastByCategory.remove(category);
            podcastCategories.remove(category);
        }

        changed = true;
    }

    /**
     * All three maps are replaced, not cleared, before reloading. The flag is reset after load
     * because loading adds categories, and that sets it.
     */
    public void reload() {
        podcastByURL = new HashMap<String, PodcastReference>();
        podcastByCategory = new HashMap<String, Vector<PodcastReference>>();
        podcastCategories = new HashMap<String, String>();

        load();
        changed = false;
    }

    /**
     * Add a new podcast to the directory from the factory repo and in the
     * specified category.
     * 
     * @param cat the category to set
     * @param pod the reference to be added
     */
    public void addFactoryPodcast(String cat, PodcastReference pod) {
        if (!podcastByURL.containsKey(pod.getRssURL())) {
            podcastByURL.put(pod.getRssURL(), pod);
        }

        Vector<PodcastReference> catList = podcastByCategory.get(cat);
        if (catList == null) {
            catList = new Vector<PodcastReference>();
            podcastByCategory.put(cat, catList);
        }

        // Whether the list already holds the podcast depends on PodcastReference equality. A
        // second equal reference is not added.
        if (!catList.contains(pod)) {
            catList.add(pod);
            changed = true;
        }
    }

    /**
     * Add a new podcast to the directory.
     * 
     * @param cat the category to set
     * @param pod the reference to be added
     */
    public void addPodcast(String cat, PodcastReference pod) {
        pod.setRepoStatus(REPO_USER);

        if (!podcastByURL.containsKey(pod.getRssURL())) {
            podcastByURL.put(pod.getRssURL(), pod);
        }

        Vector<PodcastReference> catList = podcastByCategory.get(cat);
        if (catList == null) {
            catList = new Vector<PodcastReference>();
            podcastByCategory.put(cat, catList);
        }

        // An equal reference already in the category is turned into a visible user entry, and the
        // new object is dropped.
        if (catList.contains(pod)) {
            PodcastReference foundPod = catList.get(catList.indexOf(pod));
            foundPod.setRepoStatus(REPO_USER);
            foundPod.setHidden(false);
        } else {
            catList.add(pod);
            changed = true;
        }
    }

    /**
     * Remove a podcast from the directory.
     * 
     * @param cat the category to use
     * @param pod the reference to be removed
     */
    public void removePodcast(String cat, PodcastReference pod) {
        Iterator<String> categoryIterator;

        categoryIterator = getCategories().iterator();
        int redundant = 0;

        while (categoryIterator.hasNext()) {
            String category = (String) categoryIterator.next();
            Vector podcastList = (Vector)podcastByCategory.get(category);

            if (podcastList.contains(pod)) {
                if ((cat == null) || (category.equals(cat))) {
                    if (pod.getRepoStatus() == REPO_FACTORY) {
                        pod.setHidden(true);
                        pod.setRepoStatus(REPO_USER);
                    } else {
                        podcastList.remove(pod);
                    }

                    changed = true;
                } else {
                    redundant++;
                }
            }
        }

        // The URL index entry is kept while the podcast is still in some category other than the
        // one targeted.
        if (redundant == 0) {
            podcastByURL.remove(pod.getRssURL());
        }
    }

    /**
     * Get categories list from the directory.
     * 
     * @return a list of category strings
     */
    public Set<String> getCategories() {
        // This is the live key set of the category map, so later changes to the directory show up
        // through it.
        return podcastByCategory.keySet();
    }

    /**
     * Get "non-empty" categories list from the directory - a category is
     * "non-empty" if it has at least one non hidden podcast.
     * 
     * @return a list of category strings
     */
    public Set<String> getNonEmptyCategories() {
        Set<String> nonEmptyCategories = new HashSet<String>();
        
        for (String cat : podcastByCategory.keySet()) {
            Vector<PodcastReference> podList = podcastByCategory.get(cat);
            for (PodcastReference pRef : podList) {
                if (!pRef.isHidden()) {
                    nonEmptyCategories.add(cat);
                    break;
                }
            }
        }

        return nonEmptyCategories;
    }

    /**
     * Get "non-empty" sorted categories list from the directory - a category is "non-empty" if it
     * has at least one non hidden podcast.
     * 
     * @return a sorted category array of String
     */
    public List<String> getSortedNonEmptyCategories() {
        // Categories are sorted by their localized, upper-cased label, not by their key. The list
        // from Arrays.asList is fixed size, so callers cannot add to it or remove from it.
        String[] list = getNonEmptyCategories().toArray(new String[] {});

        List<String> asList = Arrays.asList(list);
        Collections.sort(asList, new Comparator<String>() {
            public int compare(String ref1, String ref2) {

                return LocaleMessageManager.getInstance().getMessage(ref1).toUpperCase().compareTo(
                        LocaleMessageManager.getInstance().getMessage(ref2).toUpperCase());
            }
        });

        return asList;
    }

    /**
     * Returns an icon or null
     * @param category
     * @return
     */
    public String getCategoryIcon(String category) {
        return podcastCategories.get(category);
    }

    /**
     * Get podcast iterator by categories and ordered by a comparator.
     * 
     * @param category the categories list to iterate on
     * @param orderComparator a comparator to use for sorting
     * 
     * @return an iterator on sorted {@link PodcastReference}
     */
    public Iterator<PodcastReference> getSortedPodcastIteratorByCategories(String[] category,
            final Comparator<PodcastReference> orderComparator) {
        // Builds a new list, so later changes to the directory do not affect the returned
        // iterator. A podcast found in several of the given categories appears once for each.
        List<PodcastReference>orderedVector = new ArrayList<PodcastReference>();
        for (int i = 0; i  < category.length; i++) {
            orderedVector.addAll(podcastByCategory.get(category[i]));
        }
        
        Collections.sort(orderedVector,orderComparator);

        return orderedVector.iterator();
    }

    /**
     * Get podcast iterator by category and ordered by a comparator.
     * 
     * @param category the category to iterate on
     * @param orderComparator a comparator to use for sorting
     * 
     * @return an iterator on sorted {@link PodcastReference}
     */
    public Iterator<PodcastReference> getSortedPodcastIteratorByCategory(String category, final Comparator<PodcastReference> orderComparator) {
        return getSortedPodcastIteratorByCategories(new String[] {category},orderComparator);
    }

    
    /**
     * Get ordered by title podcast iterator by category.
     * 
     * @param category the category to iterate on
     */
    public Iterator<PodcastReference> getSortedPodcastIteratorByCategory(String category) {
        return getSortedPodcastIteratorByCategory(category, TITLECOMPARATOR);
    }

    /**
     * Returns the podcast reference for a given URL.
     * 
     * @param url the URL
     * 
     * @return the reference or null
     */
    public PodcastReference getPodcastByURL(String url) {
        return podcastByURL.get(url);
    }

    /**
     * Test the inclusion of a reference in a category.
     * 
     * @param gr
     * @param category
     * 
     * @return if the reference is part of the specified category
     */
    public boolean isInCategory(PodcastReference gr, String category) {
        return podcastByCategory.get(category).contains(gr);
    }

    /**
     * Save the user repository to the file system.
     */
    public void save() {
        new PodDirLoader(userRepoPath, this).saveRepository();

        changed = false;
    }

    /**
     * @param flag The changed flag.
     */
    public void setChanged(boolean flag) {
        changed = flag;
    }

    /**
     * Get directory state: "changed" flag.
     * 
     * @return The changed flag.
     */
    public boolean isChanged() {
        return changed;
    }

    public void importOPML(String opmlFile) {
        new OPMLLoader(opmlFile, this).loadRepository();

        changed = true;
    }

    /**
     * @return the localized flag.
     */
    public boolean isLocalized() {
        return localized;
    }

    /**
     * Sets the localized flag.
     * 
     * @param localized The localized to set.
     */
    public void setLocalized(boolean localized) {
        this.localized = localized;
    }


    /**
     * Comparators for sorting podcast lists. Each _DEC variant gives the reverse order.
     */
    public static final Comparator<PodcastReference> TITLECOMPARATOR  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return ref1.getTitle().compareToIgnoreCase(ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> TYPECOMPARATOR  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            // Type codes are small (0 to 4 when read by PodDirLoader), so the subtraction cannot
            // overflow.
            return ref1.getType() - ref2.getType();
        }
    };
    public static final Comparator<PodcastReference> LANGCOMPARATOR   = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return ref1.getLanguage().compareToIgnoreCase(ref2.getLanguage());
        }
    };
    public static final Comparator<PodcastReference> CATEGCOMPARATOR  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {

            return LocaleMessageManager.getInstance().getMessage(ref1.getCategory()).compareToIgnoreCase(
                    LocaleMessageManager.getInstance().getMessage(ref2.getCategory()));
        }
    };
    public static final Comparator<PodcastReference> RATINGCOMPARATOR = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            String ref1str = ""; //$NON-NLS-1$
            // Only "yes" and "clean" count as ratings; any other value compares as "". Ascending
            // order is therefore unrated, then "clean", then "yes".
            if (ref1.getExplicit().equals("yes") || ref1.getExplicit().equals("clean")) { //$NON-NLS-1$ //$NON-NLS-2$
                ref1str = ref1.getExplicit();
            }
            String ref2str = ""; //$NON-NLS-1$
            if (ref2.getExplicit().equals("yes") || ref2.getExplicit().equals("clean")) { //$NON-NLS-1$ //$NON-NLS-2$
                ref2str = ref2.getExplicit();
            }
            return ref1str.compareToIgnoreCase(ref2str);
        }
    };
    public static final Comparator<PodcastReference> DATECOMPARATOR   = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            Date date1 = ref1.getDate();
            Date date2 = ref2.getDate();
            if (date1 == null && date2 == null) {
                return 0;
            }
            // References without a date sort before every dated one; DATECOMPARATOR_DEC puts them
            // last.
            if (date1 == null) {
                return -1;
            }
            if (date2 == null) {
                return 1;
            }
            return date1.compareTo(date2);
        }
    };
    
    public static final Comparator<PodcastReference> SCORECOMPARATOR = new Comparator<PodcastReference>() {
    	public int compare(PodcastReference ref1, PodcastReference ref2) {
    		double score1 = ref1.getScore();
    		double score2 = ref2.getScore();
    		
    		// Uses explicit comparisons, because casting a difference of doubles to int would give
    		// 0 for gaps smaller than 1, for example 0.3.
    		return (score1 > score2) ? 1 : ((score1 < score2) ? -1 : 0);
    	}
    };
                
    public static final Comparator<PodcastReference> TITLECOMPARATOR_DEC  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return -ref1.getTitle().compareToIgnoreCase(ref2.getTitle());
        }
    };

    public static final Comparator<PodcastReference> TYPECOMPARATOR_DEC  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return ref2.getType() - ref1.getType();
        }
    };

    public static final Comparator<PodcastReference> LANGCOMPARATOR_DEC   = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            return -ref1.getLanguage().compareToIgnoreCase(ref2.getLanguage());
        }
    };
    public static final Comparator<PodcastReference> CATEGCOMPARATOR_DEC  = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {

            return -LocaleMessageManager.getInstance().getMessage(ref1.getCategory()).compareToIgnoreCase(
                    LocaleMessageManager.getInstance().getMessage(ref2.getCategory()));
        }
    };
    public static final Comparator<PodcastReference> RATINGCOMPARATOR_DEC = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            String ref1str = ""; //$NON-NLS-1$
            if (ref1.getExplicit().equals("yes") || ref1.getExplicit().equals("clean")) { //$NON-NLS-1$ //$NON-NLS-2$
                ref1str = ref1.getExplicit();
            }
            String ref2str = ""; //$NON-NLS-1$
            if (ref2.getExplicit().equals("yes") || ref2.getExplicit().equals("clean")) { //$NON-NLS-1$ //$NON-NLS-2$
                ref2str = ref2.getExplicit();
            }
            return -ref1str.compareToIgnoreCase(ref2str);
        }
    };
    public static final Comparator<PodcastReference> DATECOMPARATOR_DEC   = new Comparator<PodcastReference>() { 
        public int compare(PodcastReference ref1, PodcastReference ref2) {
            Date date1 = ref1.getDate();
            Date date2 = ref2.getDate();
            if (date1 == null && date2 == null) {
                return 0;
            }
            if (date1 == null) {
                return 1;
            }
            if (date2 == null) {
                return -1;
            }
            return -date1.compareTo(date2);
        }
    };
    
    public static final Comparator<PodcastReference> SCORECOMPARATOR_DEC = new Comparator<PodcastReference>() {
    	public int compare(PodcastReference ref1, PodcastReference ref2) {
    		double score1 = ref1.getScore();
    		double score2 = ref2.getScore();
    		
    		return (score2 > score1) ? 1 : ((score2 < score1) ? -1 : 0);
    	}
    };

	public PodcastLogger getPodLogger() {
		return podLogger;
	}
}
