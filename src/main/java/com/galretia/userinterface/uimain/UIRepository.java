package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Gradient;
import com.galretia.userinterface.util.Skin;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores some UI information from the UI fragment repository
 * 
 */
public final class UIRepository {

    /** Singleton instance */
    private static UIRepository uiRepositoryInstance = null;

    /** Path to the repository */
    private static String repoPath;

    /** Main tabs */
    private Vector<MainTab> mainTabs;

    /** Favorites main tab */
    private MainTab favPane;

    /** Top side item class */
    private String topSideItemClassName = null;

    /** List of skins */
    private Hashtable<String, Skin> skins;

    /** Selected skin */
    private String selectedSkin;

    /**
     * Constructors
     */
    private UIRepository() {
        this.mainTabs = new Vector<MainTab>();
        this.skins = new Hashtable<String, Skin>();
    }

    /**
     * Singleton constructor
     * 
     * @return {@link UIRepository}
     */
    public static UIRepository getInstance() {
        // The instance is assigned before loading, so the loader fills this object and a nested
        // getInstance call does not start a second load.
        if (uiRepositoryInstance == null) {
            uiRepositoryInstance = new UIRepository();
            repoPath = RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), "ui");
            new UIRepositoryLoader(repoPath, uiRepositoryInstance).loadRepository();
        }
        return uiRepositoryInstance;
    }

    /**
     * Adds a {@link MainTab}.
     * 
     * @param mainTab
     *            {@link MainTab} to add
     */
    public void addMainTab(MainTab mainTab) {
        this.mainTabs.add(mainTab);
    }

    /**
     * Returns the {@link MainTab} at the index, or null if the index is past
     * the end.
     * 
     * @param index
     * @return {@link MainTab}
     */
    public MainTab getMainTab(int index) {
        // Indices past the end give null, but a negative index still throws from Vector.get.
        if (index >= this.mainTabs.size())
            return null;
        return this.mainTabs.get(index);
    }

    /**
     * Get all main tabs count
     * 
     * @return int
     */
    public int mainTabsCount() {
        return this.mainTabs.size();
    }

    /**
     * Returns the hashtable containing skin styles.
     * 
     * @return Hashtable
     */
    public Hashtable<String, String> getSkinStyles() {
        // Null when no skin is selected or when the selected id, set through setSkin, is not in
        // the table.
        if (this.selectedSkin != null) {
            Skin skin = this.skins.get(selectedSkin);
            if (skin != null) {
                return skin.getSkinStyles();
            }
        }
        return null;
    }

    public Hashtable<String, Gradient> getGradients() {
        if (this.selectedSkin != null) {
            Skin skin = this.skins.get(selectedSkin);
            if (skin != null) {
                return skin.getGradients();
            }
        }
        return null;
    }

    public void addSkin(Skin skin, boolean isDefault) {
        // The first skin stored under an id is kept, and later ones with the same id are ignored.
        // The id can still be selected below, pointing at the first skin.
        if (!this.skins.containsKey(skin.getId())) {
            this.skins.put(skin.getId(), skin);
        }
        // The first skin added becomes selected until one flagged default arrives; with several
        // defaults, the last one wins.
        if (this.selectedSkin == null || isDefault) {
            this.selectedSkin = skin.getId();
        }
    }

    public void setSkin(String id) {
        // The id is not validated; an unknown id makes getSkin, getSkinStyles and getGradients
        // return null.
        this.selectedSkin = id;
    }

    public MainTab getFavPane() {
        return this.favPane;
    }

    public void setFavPane(MainTab favPane) {
        this.favPane = favPane;
    }

    /**
     * Returns curent skin,
     * 
     * @return Skin
     */
    public Skin getSkin() {
        if (this.selectedSkin == null)
            return null;
        return this.skins.get(this.selectedSkin);
    }

    public Hashtable<String, Skin> getSkins() {
        // Returns the live table, so changes made by callers affect the repository.
        return this.skins;
    }

    public String getTopSideItemClassName() {
        return this.topSideItemClassName;
    }

    public void setTopSideItemClassName(String topSideItemClassName) {
        this.topSideItemClassName = topSideItemClassName;
    }
}
