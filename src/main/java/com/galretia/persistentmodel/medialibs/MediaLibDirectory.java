package com.galretia.persistentmodel.medialibs;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The base of the media libraries (audio, video, photo, audio and video).
 * 
 * A library holds a set of folders. Scanning a folder finds its medias with the media filter,
 * and keeps those of the right type for the library. The medias added one by one are kept in
 * the "Virtual" folder, which is not scanned. The library also holds named playlists of its
 * medias.
 * 
 * The library is stored in an xml file, read and written by a {@link MediaLibDirLoader}.
 */
public abstract class MediaLibDirectory implements IPlaylistDirectory {

    /** The folder of the medias added one by one */
    private static final String VIRTUALFOLDER = "Virtual";

    private String repoPath = null;

    private MediaReferenceFactory mediaRefFactory = null;

    private FileFilter mediaFilter = null;

    private boolean defined = false;

    private boolean changed = false;

    /** true when the loaded file comes from an older format: the tags of its medias must be reloaded */
    private boolean older = false;

    /** folder path -> recurse flag */
    private TreeMap<String, Boolean> folders = new TreeMap<String, Boolean>();

    /** folder path -> (media path -> media) */
    private HashMap<String, LinkedHashMap<String, MediaReference>> mediasByFolder = new HashMap<String, LinkedHashMap<String, MediaReference>>();

    /** media path -> media */
    private HashMap<String, MediaReference> mediasByPath = new HashMap<String, MediaReference>();

    /** playlist name -> paths of its medias */
    private TreeMap<String, LinkedHashSet<String>> playlists = new TreeMap<String, LinkedHashSet<String>>();

    protected MediaLibDirectory() {
        super();
    }

    /**
     * @param type a media type (see MediaReference.TYPE_*)
     * @return true if the medias of this type belong to the library
     */
    protected abstract boolean isRightType(int type);

    /**
     * Read the library again from its file.
     */
    public abstract void reload();

    /**
     * Write the library to its file.
     */
    public abstract void save();

    protected final void setRepoPath(final String path) {
        repoPath = path;
    }

    public final String getRepoPath() {
        return repoPath;
    }

    protected final void setMediaRefFactory(final MediaReferenceFactory factory) {
        mediaRefFactory = factory;
    }

    public final MediaReferenceFactory getMediaRefFactory() {
        return mediaRefFactory;
    }

    protected final void setMediaFilter(final FileFilter filter) {
        mediaFilter = filter;
    }

    protected final void setDefined(final boolean isDefined) {
        defined = isDefined;
    }

    protected final void setChanged(final boolean isChanged) {
        changed = isChanged;
    }

    public final boolean isOlder() {
        return older;
    }

    final void setOlder(final boolean isOlder) {
        older = isOlder;
    }

    /**
     * Copy the repository of an older version to the new repository path, when the new
     * repository does not exist yet.
     * 
     * @param oldRepoPath the path of the older repository
     * @param newRepoPath the path of the new repository
     */
    protected final void migrateRepo(final String oldRepoPath, final String newRepoPath) {
        if (FileHelper.fileExist(newRepoPath)) {
            return;
        }
        try {
            FileHelper.copy(oldRepoPath, newRepoPath);
        } catch (final IOException e) {
            MessageStack.getInstance().addException(e);
        }
    }

    /**
     * Add a folder to the library. Its medias are found by the next scan.
     * 
     * @param path the folder path
     * @param recurse true to scan the sub folders too
     * @return true if the folder was added, false if the library already holds it
     */
    public final synchronized boolean addFolder(final String path, final boolean recurse) {
        if (folders.containsKey(path)) {
            return false;
        }
        folders.put(path, Boolean.valueOf(recurse));
        mediasByFolder.put(path, new LinkedHashMap<String, MediaReference>());
        changed = true;
        return true;
    }

    /**
     * Remove a folder and its medias from the library.
     * 
     * @param path the folder path
     */
    public final synchronized void removeFolder(final String path) {
        folders.remove(path);
        final LinkedHashMap<String, MediaReference> medias = mediasByFolder.remove(path);
        if (medias != null) {
            for (final String mediaPath : medias.keySet()) {
                if (!isInAFolder(mediaPath)) {
                    mediasByPath.remove(mediaPath);
                }
            }
            changed = true;
        }
    }

    /**
     * @return the folders of the library
     */
    public final synchronized Set<String> getFolders() {
        return new TreeSet<String>(folders.keySet());
    }

    /**
     * Add a media to a folder of the library. The folder is added if the library does not hold it.
     * 
     * @param folder the folder path
     * @param mediaRef the media
     */
    public final synchronized void addMedia(final String folder, final MediaReference mediaRef) {
        addFolder(folder, true);
        mediasByFolder.get(folder).put(mediaRef.getPath(), mediaRef);
        mediasByPath.put(mediaRef.getPath(), mediaRef);
        changed = true;
    }

    /**
     * @param folder a folder path
     * @return the medias of the folder, empty if the folder is unknown
     */
    public final synchronized Collection<MediaReference> getMediasByFolder(final String folder) {
        final LinkedHashMap<String, MediaReference> medias = mediasByFolder.get(folder);
        if (medias == null) {
            return new Vector<MediaReference>();
        }
        return new Vector<MediaReference>(medias.values());
    }

    /**
     * @param path the path of a media
     * @return the media, or null if the library does not hold it
     */
    public final synchronized MediaReference getMediaFromPath(final String path) {
        return mediasByPath.get(path);
    }

    /**
     * @return all the medias of the library
     */
    public final synchronized Collection<MediaReference> getAllMedia() {
        return new Vector<MediaReference>(mediasByPath.values());
    }

    /**
     * Forget the folders, medias and playlists, before the library is read again.
     */
    final synchronized void clear() {
        folders.clear();
        mediasByFolder.clear();
        mediasByPath.clear();
        playlists.clear();
    }

    /**
     * Scan all the folders of the library: the new medias are added, the medias whose file
     * has changed are rebuilt and the medias whose file is gone are removed.
     * 
     * @param progress receives the scanned folder and the percentage done, may be null
     */
    public final void scanAll(final ProgressIndicator progress) {
        final Map<String, Boolean> toScan;
        synchronized (this) {
            toScan = new TreeMap<String, Boolean>(folders);
        }
        int done = 0;
        for (final Map.Entry<String, Boolean> folder : toScan.entrySet()) {
            if (progress != null) {
                if (progress.isInterrupted()) {
                    return;
                }
                progress.progress(folder.getKey(), (100L * done) / toScan.size(), ProgressIndicator.PERCENT);
            }
            scanFolder(folder.getKey(), folder.getValue().booleanValue());
            done++;
        }
        if (progress != null) {
            progress.progress("", 100L, ProgressIndicator.PERCENT);
        }
    }

    private void scanFolder(final String folder, final boolean recurse) {
        final LinkedHashMap<String, MediaReference> found = new LinkedHashMap<String, MediaReference>();

        if (VIRTUALFOLDER.equals(folder)) {
            // added one by one: only the medias whose file is gone are removed
            for (final MediaReference mediaRef : getMediasByFolder(folder)) {
                if (new File(mediaRef.getPath()).exists()) {
                    found.put(mediaRef.getPath(), mediaRef);
                }
            }
        } else {
            final Vector<File> files = new Vector<File>();
            listMediaFiles(new File(folder), recurse, files);
            for (final File file : files) {
                final String path = file.getAbsolutePath();
                MediaReference mediaRef = getMediaFromPath(path);
                if (mediaRef == null || mediaRef.getFileDate() != file.lastModified()
                        || mediaRef.getFileSize() != file.length()) {
                    mediaRef = mediaRefFactory.newMediaReference(path);
                }
                if (isRightType(mediaRef.getType())) {
                    found.put(path, mediaRef);
                }
            }
        }

        synchronized (this) {
            final LinkedHashMap<String, MediaReference> previous = mediasByFolder.get(folder);
            if (previous == null) {
                // the folder was removed during the scan
                return;
            }
            if (!previous.equals(found)) {
                changed = true;
            }
            mediasByFolder.put(folder, found);
            for (final String path : previous.keySet()) {
                if (!found.containsKey(path) && !isInAFolder(path)) {
                    mediasByPath.remove(path);
                }
            }
            mediasByPath.putAll(found);
        }
    }

    private boolean isInAFolder(final String path) {
        for (final LinkedHashMap<String, MediaReference> medias : mediasByFolder.values()) {
            if (medias.containsKey(path)) {
                return true;
            }
        }
        return false;
    }

    private void listMediaFiles(final File folder, final boolean recurse, final Vector<File> files) {
        final File[] medias = folder.listFiles(mediaFilter);
        if (medias != null) {
            for (int i = 0; i < medias.length; i++) {
                files.add(medias[i]);
            }
        }
        if (recurse) {
            final File[] children = folder.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory() && !children[i].isHidden()) {
                        listMediaFiles(children[i], true, files);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Playlists
    // ----------------------------------------------------------------

    public final synchronized Set<String> getPlaylists() {
        return new TreeSet<String>(playlists.keySet());
    }

    public final synchronized Collection<MediaReference> getMediasByPlaylist(final String playlist) {
        final Vector<MediaReference> medias = new Vector<MediaReference>();
        final LinkedHashSet<String> paths = playlists.get(playlist);
        if (paths != null) {
            for (final String path : paths) {
                final MediaReference mediaRef = mediasByPath.get(path);
                if (mediaRef != null) {
                    medias.add(mediaRef);
                }
            }
        }
        return medias;
    }

    public final synchronized void addPlaylist(final String playlist) {
        if (!playlists.containsKey(playlist)) {
            playlists.put(playlist, new LinkedHashSet<String>());
            changed = true;
        }
    }

    public final synchronized void removePlaylist(final String playlist) {
        if (playlists.remove(playlist) != null) {
            changed = true;
        }
    }

    public final synchronized void renamePlaylist(final String oldName, final String newName) {
        final LinkedHashSet<String> paths = playlists.remove(oldName);
        if (paths != null) {
            playlists.put(newName, paths);
            changed = true;
        }
    }

    /**
     * Put a media of the library into a playlist, which is added if needed.
     * 
     * @param playlist the name of the playlist
     * @param mediaPath the path of the media
     */
    public final synchronized void addToPlaylist(final String playlist, final String mediaPath) {
        addPlaylist(playlist);
        playlists.get(playlist).add(mediaPath);
    }

    /**
     * @return the playlists that hold the media. Used when the library is written.
     */
    final synchronized Vector<String> getPlaylistsOf(final String mediaPath) {
        final Vector<String> names = new Vector<String>();
        for (final Map.Entry<String, LinkedHashSet<String>> playlist : playlists.entrySet()) {
            if (playlist.getValue().contains(mediaPath)) {
                names.add(playlist.getKey());
            }
        }
        return names;
    }
}
