package com.galretia.persistentmodel;

import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** 
 * The class handle the radio directory. It read and write the directoy and
 * sort the list of radio reference according to various criteria.
 * 
 */
final public class RadioDirectory {
    /**
     * These are the RadioReference repo status values. The code below uses the literals 0 and 1
     * for them.
     */
    public static final int REPO_FACTORY = 0;
    public static final int REPO_USER = 1;

    /**
     * Created and filled on the first getInstance call.
     */
    private static RadioDirectory radioDirectoryInstance = null;

    /**
     * Keyed by stream URL. The first radio stored for a URL keeps the slot.
     */
    private HashMap<String,RadioReference> radioByURL = new HashMap<String,RadioReference>();

    /**
     * A radio may appear in several categories. Only categories that have received a radio get an
     * entry.
     */
    private HashMap<String,Vector<RadioReference>> radioByCategory = new HashMap<String,Vector<RadioReference>>();

    /**
     * Maps a category title to its icon name and is filled by addCategory.
     */
    private HashMap<String,String> radioCategories  = new HashMap<String,String>();
    
    private boolean changed = false;

    private boolean localized = false;

    /**
     * Path of the user file, set by load. save writes there.
     */
    private static String repoPath;

    public final static Comparator<RadioReference> TITLECOMPARATOR = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return rr1.getTitle().compareToIgnoreCase(rr2.getTitle());
        }
    };
    /**
     * Compares the text "type format", e.g. "1 MP3" against "3 ASX". The single-digit type code
     * decides first and the format breaks ties.
     */
    public final static Comparator<RadioReference> TYPECOMPARATOR = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return (rr1.getType() + " " + rr1.getFormat())
                    .compareToIgnoreCase(rr2.getType() + " " + rr2.getFormat());
        }
    };
    public final static Comparator<RadioReference> BITRATECOMPARATOR = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return rr1.getBitrate() - rr2.getBitrate();
        }
    };
    public final static Comparator<RadioReference> LANGCOMPARATOR = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return rr1.getLanguage().compareToIgnoreCase(rr2.getLanguage());
        }
    };
    /**
     * Only the exact values "yes" and "clean" count. Anything else compares as empty and sorts
     * first, giving the order empty, clean, yes.
     */
    public final static Comparator<RadioReference> RATINGCOMPARATOR = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            String r1= rr1.getExplicit();
            if ((!(r1.equals("yes")))&&(!(r1.equals("clean"))))
                r1="";
            String r2= rr2.getExplicit();
            if ((!(r2.equals("yes")))&&(!(r2.equals("clean"))))
                r2="";
            return r1.compareToIgnoreCase(r2);
            
        }
    };
    /**
     * The _DEC comparators give the reverse order of the ones above.
     */
    public final static Comparator<RadioReference> TITLECOMPARATOR_DEC = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return -rr1.getTitle().compareToIgnoreCase(rr2.getTitle());
        }
    };
    public final static Comparator<RadioReference> TYPECOMPARATOR_DEC = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return -(rr1.getType() + " " + rr1.getFormat())
                    .compareToIgnoreCase(rr2.getType() + " " + rr2.getFormat());
        }
    };
    public final static Comparator<RadioReference> BITRATECOMPARATOR_DEC = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return rr2.getBitrate() - rr1.getBitrate();
        }
    };
    public final static Comparator<RadioReference> LANGCOMPARATOR_DEC = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            return -rr1.getLanguage().compareToIgnoreCase(rr2.getLanguage());
        }
    };
    public final static Comparator<RadioReference> RATINGCOMPARATOR_DEC = new Comparator<RadioReference>() {
        @Override
        public int compare(RadioReference rr1, RadioReference rr2) {
            String r1= rr1.getExplicit();
            if ((!(r1.equals("yes")))&&(!(r1.equals("clean"))))
                r1="";
            String r2= rr2.getExplicit();
            if ((!(r2.equals("yes")))&&(!(r2.equals("clean"))))
                r2="";
            return -r1.compareToIgnoreCase(r2);
            
        }
    };
    
    private RadioDirectory() {
        super();
    }

    /**
     * The instance must be assigned before load, since load works on the static field.
     */
    public static RadioDirectory getInstance() {
        if (radioDirectoryInstance == null) {
            radioDirectoryInstance = new RadioDirectory();
            load();
        }
        return radioDirectoryInstance;
    }

    /**
     * Reads the user file first and the factory file second. User entries therefore take their URL
     * slots in radioByURL before factory entries arrive.
     */
    private static void load() {

        String filename= "radiodir";
        
        repoPath = SystemProperties.getInstance().getUserConfigPath()
                + filename + ".xml";

        RadioDirLoader rb = new RadioDirLoader(repoPath, radioDirectoryInstance);
        // Loading calls addCategory, which sets changed again.
        radioDirectoryInstance.changed = false;
        rb.loadRepository();

        // The factory file counts as localized when its name ends with the language suffix, e.g.
        // "radiodir_fr.xml" for language code "fr".
        String filePath = RepositoryLoader.findRepository(SystemProperties
                .getInstance().getConfigPath(), filename);
        if (filePath != null) {
            if (filePath.endsWith("_"
                    + LocaleMessageManager.getInstance().getLangCode() + ".xml"))
                radioDirectoryInstance.localized = true;
            rb = new RadioDirLoader(filePath, radioDirectoryInstance);

            rb.loadRepository();
        }
    }

    /**
     * This method add a category title to the list
     * 
     * @param category
     *            for the title of the category
     * @param sIcon
     *            for the name of the associated icon
     */
    public void addCategory(String category, String sIcon) {
        radioCategories.put(category, sIcon);
        changed = true;
    }

    /**
     * The category must exist. Its radios are copied first because removeRadio edits the list.
     * Radios with repo status 0 are only hidden and stay in the list, so the category is kept
     * while any of them remain.
     */
    public void removeCategory(String category) {
        Vector<RadioReference> vr = radioByCategory.get(category);
        RadioReference[] rr = new RadioReference[vr.size()];
        vr.copyInto(rr);
        for (int i = 0; i < rr.length; i++) {
            removeRadio(category, rr[i]);
        }
        if (vr.isEmpty()) {
            radioByCategory.remove(category);
            radioCategories.remove(category);
        }
        changed = true;
    }

    /**
     * Drops every map and reads both files again. changed is cleared only after load has run.
     */
    public void reload() {
        radioByURL = new HashMap<String,RadioReference>();
        radioByCategory = new HashMap<String,Vector<RadioReference>>();
        radioCategories  = new HashMap<String,String>();
        load();
        changed = false;
    }


    /**
     * This method add a radio to this directory in the given category
     * 
     * @param category
     *            is the category to be inserted into
     * @param dr
     *            is the radio to add
     */
    public void addFactoryRadio(String category, RadioReference dr) {
        // Leaves the radio's repo status as it is. changed is set only when the radio is new to
        // the category, and list membership goes by RadioReference.equals.
        if (!radioByURL.containsKey(dr.getStreamURL())) {
            radioByURL.put(dr.getStreamURL(), dr);
        }
        Vector<RadioReference> l = radioByCategory.get(category);
        if (l == null) {
            l = new Vector<RadioReference>();
            radioByCategory.put(category, l);
        }
        if (!l.contains(dr)) {
            l.add(dr);
            changed = true;
        }
    }

    /**
     * Marks the radio as a user entry. If an equal radio is already in the category, the existing
     * instance is marked user and unhidden, and the new one is dropped without setting changed.
     */
    public void addRadio(String category, RadioReference dr) {
        dr.setRepoStatus(1);
        if (!radioByURL.containsKey(dr.getStreamURL())) {
            radioByURL.put(dr.getStreamURL(), dr);
        }
        Vector<RadioReference> l = radioByCategory.get(category);
        if (l == null) {
            l = new Vector<RadioReference>();
            radioByCategory.put(category, l);
        }
        if (l.contains(dr)) {
            RadioReference r = l.get(l.indexOf(dr));
            r.setRepoStatus(1);
            r.setHidden(false);
        } else {
            l.add(dr);
            changed = true;
        }
    }

    /**
     * A null category targets every category. A radio with repo status 0 is hidden and turned into
     * a user entry instead of being removed, so save records the hiding. The URL entry is dropped
     * when no untargeted category still holds the radio.
     */
    public void removeRadio(String category, RadioReference r) {
        int mycount = 0;
        for (String cat : getCategories()) {
            Vector<RadioReference> l = radioByCategory.get(cat);
            if (l.contains(r)) {
                if ((category == null) || (cat.equals(category))) {
                    // Factory radios are only hidden, through a user entry
                    if (r.getRepoStatus() == 0) {
                        r.setHidden(true);
                        r.setRepoStatus(1);
                    } else {
                        l.remove(r);
                    }
                    changed = true;
                } else {
                    mycount++;
                }
            }
        }
        if (mycount == 0) {
            radioByURL.remove(r.getStreamURL());
        }
    }

    /**
     * This method returns the list of categories
     * 
     * @return is a set of string
     */
    public Set<String> getCategories() {
        return radioByCategory.keySet();
    }

    /**
     * This method returns the list of non empty categories
     * 
     * @return is a set of string
     */
    public Set<String> getNonEmptyCategories() {
        // A category counts only if it holds at least one radio that is not hidden.
        Set<String> l = new HashSet<String>();
        for (String cat : radioByCategory.keySet()) {
            Vector<RadioReference> vr = radioByCategory.get(cat);
            for (RadioReference rr : vr) {
                if (!rr.isHidden()) {
                    l.add(cat);
                    break;
                }
            }
        }
        return l;
    }

    /**
     * This method returns the ordered list of NE categories
     * 
     * @return is a sorted list of string
     */
    public java.util.List<String> getSortedNonEmptyCategories() {
        // Arrays.asList gives a fixed-size list, so it can be sorted, but add and remove throw
        // UnsupportedOperationException. Categories sort by their localized message text,
        // upper-cased so case is ignored.
        List<String> c= Arrays.asList( getNonEmptyCategories().toArray(new String[0]));
        Collections.sort(c, new Comparator<String>(){
            @Override
            public int compare(String o1, String o2) {
                String n1 = o1;
                String n2 = o2;
                return LocaleMessageManager.getInstance().getMessage(n1).toUpperCase()
                    .compareTo(LocaleMessageManager.getInstance().getMessage(n2).toUpperCase());                
            }
        });
        return c; 
    }

    /**
     * This allows to get the category icon filename
     * 
     * @param category
     *            is the category to be inquired
     * @return is the name of the associated image
     */
    public String getCategoryIcon(String category) {
        return radioCategories.get(category);
    }

    /**
     * This method retrieve a list of radio belonging to a set of categories and
     * sorted accorting to a given comparator
     * 
     * @param category
     *            is the set of category to get all radios
     * @param comparator
     *            is the comparator giving the order in which the elements are
     *            returned
     */
    
    public Iterator<RadioReference> getSortedRadioIteratorByCategories(String[] category, Comparator<RadioReference> comparator){
          // Every name must be a known category, otherwise addAll receives null. A radio that sits
          // in two listed categories appears twice.
          List<RadioReference> l = new ArrayList<RadioReference>();
          for(int i=0;i<category.length;i++){
              l.addAll(radioByCategory.get(category[i]));
          }
          
          Collections.sort(l, comparator);

          return l.iterator();
    }
    
    /**
     * This method retrieve a list of radio belonging to the given category and
     * sorted accorting to a given comparator
     * 
     * @param category
     *            is the category to get all radios
     * @param comparator
     *            is the comparator giving the order in which the elements are
     *            returned
     */
    public Iterator<RadioReference> getSortedRadioIteratorByCategory(String category, Comparator<RadioReference> comparator) {
          return getSortedRadioIteratorByCategories(new String[]{category}, comparator);
    }

    /**
     * This method retrieve a list of to the given category and sorted by title
     * 
     * @param category
     *            is the category to get all radios
     */
    public Iterator<RadioReference> getSortedRadioIteratorByCategory(String category) {
          return getSortedRadioIteratorByCategory(category, TITLECOMPARATOR);
    }
    
    /**
     * get the reference to a radio by its url (unique id)
     * 
     * @param url
     *            is the RA/stream url.
     * @return the radio is exists, or null if there is no radio with this URL.
     */

    public RadioReference getRadioByURL(String url) {
        return radioByURL.get(url);
    }

    
  /**
     * This method tells whether a radio already belongs to a category
     * 
     * @param r
     *            is the radio to search
     * @param cat
     *            is the category to check
     * @return true if the radio is in the category, false otherwise
     */

  public boolean isInCategory(RadioReference r, String cat) {
    // cat must be a known category.
    Vector<RadioReference> l = radioByCategory.get(cat);
    return l.contains(r);
  }

    /**
     * Only user entries are written, as RadioDirLoader.addElement filters them. changed is cleared
     * after the write.
     */
    public void save() {
        RadioDirLoader rb = new RadioDirLoader(repoPath, this);
        rb.saveRepository();
        changed = false;
    }

    /**
     * This method allows to access to the status of the radio directory
     * 
     * @return true if the directory has changed since the last time it has been
     *         saved, false otherwise.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * This method allows to access to the status of the radio directory
     * 
     * @param changed
     *            indicate whether the directory has changed since the last time
     *            it has been saved.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * This method allows to know whether the radiodir is loaded from the
     * default locale. The locale code is extracted from the message bundle
     * return true if the directory is localized, false otherwise
     */
    public boolean isLocalized() {
        return localized;
    }

    /**
     * This method allows to assign the localized property
     * 
     * @param localized
     *            is the localized status.
     */
    public void setLocalized(boolean localized) {
        this.localized = localized;
    }
}
