/*
 * Provides the audio-only media library in two forms: one lazily created shared instance backed by
 * audiolibdir.xml in the user configuration folder, and named instances backed by their own files.
 * Each instance gets a reference factory limited to audio extensions, loads an existing repository
 * through AudioLibDirLoader and installs a filter for folder scans. reload and save each use a
 * fresh loader on the same path and then clear the changed flag.
 */
package com.galretia.persistentmodel.medialibs.audio;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

public final class AudioLibDirectory extends MediaLibDirectory {

    private static AudioLibDirectory theInstance = null;

    /**
     * Synchronized, so concurrent first calls build a single instance.
     */
    public synchronized static AudioLibDirectory getInstance() {
        if (theInstance == null) {
            theInstance = new AudioLibDirectory();
        }

        return theInstance;
    }

    private AudioLibDirectory() {
        super();

        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + "audiolibdir" + ".xml");

        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), null, null));

        /*
         * Repository migration
         */
        if (!FileHelper.fileExist(getRepoPath())) {
            // Migration is tried only when audiolibdir.xml is absent and medialibdir.xml, the
            // repository of the audio-video shared instance, exists. The path is then checked
            // again below so that a migrated file gets loaded.
            final String oldRepoPath = SystemProperties.getInstance().getUserConfigPath() + "medialibdir.xml";
            if (FileHelper.fileExist(oldRepoPath)) {
                migrateRepo(oldRepoPath, getRepoPath());
            }
        }

        if (FileHelper.fileExist(getRepoPath())) {
            final AudioLibDirLoader loader = new AudioLibDirLoader(getRepoPath(), this);
            loader.loadRepository();
            setDefined(true);
        } else if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()) {
            // The music folder is added only when no repository file exists and the feature is on.
            // It makes the library defined only if addFolder reports success.
            final File userMusic = JNIUtils.getMyMusicFolder();
            if (userMusic != null) {
                if (addFolder(userMusic.getAbsolutePath(), true)) {
                    setDefined(true);
                }
            }
        }

        // These additions run on every start of the shared instance, even after a repository was
        // loaded.
        if (SystemProperties.getInstance().hasFeatureDownload()
        || SystemProperties.getInstance().hasFeatureCdRip()
        || SystemProperties.getInstance().hasFeatureCaptureAudio()) {
            addFolder(SystemProperties.getInstance().getDownloadsPath(), true);
        }

        addFolder("Virtual", true);

        // Clears the changed flag after the startup additions, so the instance starts out
        // unchanged.
        setChanged(false);

        this.setMediaFilter(new FileFilter() {
            @Override
            public boolean accept(final File f) {
                if (f.isDirectory() || f.isHidden()) {
                    return false;
                }
                // The extension is the text after the last dot of the lowercased name, so
                // "Song.MP3" gives "mp3". With no dot, lastIndexOf returns -1, so a name like
                // "readme" is tested whole.
                final String extension = f.getName().toLowerCase();
                return AllowedExtensions.containsAudio(extension.substring(extension.lastIndexOf('.') + 1));
            }
        });
    }

    /**
     * Unlike the shared instance, it does no migration and adds no default, downloads or "Virtual"
     * folders; it is defined only if its file already exists.
     */
    public AudioLibDirectory(final String namedLibDir) {
        super();

        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + namedLibDir
        + ".xml");

        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), null, null));

        if (FileHelper.fileExist(getRepoPath())) {
            new AudioLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        }

        setChanged(false);

        this.setMediaFilter(new FileFilter() {
            @Override
            public boolean accept(final File f) {
                if (f.isDirectory() || f.isHidden()) {
                    return false;
                }
                final String extension = f.getName().toLowerCase();
                return AllowedExtensions.containsAudio(extension.substring(extension.lastIndexOf('.') + 1));
            }
        });
    }

    @Override
    protected boolean isRightType(final int type) {
        return (type == 1);
    }

    @Override
    public void reload() {
        final AudioLibDirLoader loader = new AudioLibDirLoader(getRepoPath(), this);
        loader.loadRepository();
        setChanged(false);
    }

    @Override
    public void save() {
        final AudioLibDirLoader writer = new AudioLibDirLoader(getRepoPath(), this);
        writer.saveRepository();
        setChanged(false);
    }
}
