package com.galretia.userinterface.uimain;

import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores some {@link UIShortcut} information from the UI fragment repository
 * 
 */
public final class ShortcutRepository {

    private static ShortcutRepository shortcutRepositoryInstance = null;

    private static String repoPath;

    private Vector<UIShortcut> shortcuts = new Vector<UIShortcut>();

    /**
     * Private constructor.
     */
    private ShortcutRepository() {
    }

    /**
     * Singleton constructor
     * 
     * @return {@link ShortcutRepository}
     */
    public static ShortcutRepository getInstance() {
        // The instance is assigned before loading, so the loader fills this same object and a
        // getInstance call made during loading returns it instead of starting a second load.
        if (shortcutRepositoryInstance == null) {
            shortcutRepositoryInstance = new ShortcutRepository();
            repoPath = RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), "shortcuts");
            new ShortcutRepositoryLoader(repoPath, shortcutRepositoryInstance).loadRepository();
        }
        return shortcutRepositoryInstance;
    }

    /**
     * This method will just add a {@link UIShortcut} to the list of
     * UIShortcuts. The contents will be filled in the load repository method
     * 
     * @param id
     * @param title
     * @param icon
     * @param destTl
     * @param parameters
     */
    public void addShortcut(String id, String title, String icon, String destTl, Hashtable<String, String> parameters) {
        UIShortcut shortcut = new UIShortcut(id, title, icon, destTl, parameters);
        this.shortcuts.add(shortcut);
    }

    /**
     * Give access to the {@link UIShortcut} objects
     * 
     * @param index
     * @return {@link UIShortcut}
     */
    public UIShortcut getShortcut(int index) {
        // Vector.get throws for an index below zero or at or past getShortcutsCount(); it does not
        // return null as UIRepository.getMainTab does.
        return this.shortcuts.get(index);
    }

    /**
     * Return the number of shortcuts
     * 
     * @return int
     */
    public int getShortcutsCount() {
        return this.shortcuts.size();
    }

    public UIShortcut getShortcutFromId(String id) {
        // Linear search in file order, so with duplicate ids the first one wins; null when nothing
        // matches.
        for (UIShortcut shortcut : this.shortcuts) {
            if (shortcut.getId().compareTo(id) == 0) {
                return shortcut;
            }
        }
        return null;
    }

}
