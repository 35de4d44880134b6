/*
 * Provides the combined audio and video library in two forms: one lazily created shared instance
 * backed by medialibdir.xml in the user configuration folder, and named instances backed by their
 * own files. Each instance gets a reference factory for audio and video extensions, loads an
 * existing repository through AudioVideoLibDirLoader and installs a filter for folder scans.
 * reload and save each use a fresh loader on the same path and then clear the changed flag.
 */
package com.galretia.persistentmodel.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;

public final class AudioVideoLibDirectory extends MediaLibDirectory {

    private static AudioVideoLibDirectory theInstance = null;

    /**
     * Synchronized, so concurrent first calls build a single instance.
     */
    public synchronized static AudioVideoLibDirectory getInstance() {
        if (theInstance == null) {
            theInstance = new AudioVideoLibDirectory();
        }

        return theInstance;
    }

    private AudioVideoLibDirectory() {
        super();

        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + "medialibdir" + ".xml");

        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), AllowedExtensions.getVideo(),
            null));

        if (FileHelper.fileExist(getRepoPath())) {
            final AudioVideoLibDirLoader loader = new AudioVideoLibDirLoader(getRepoPath(), this);
            loader.loadRepository();
            setDefined(true);
        } else if (SystemProperties.getInstance().hasFeatureAddDefaultUserMediaFolders()) {
            // With no repository file and the feature on, the music and videos folders are each
            // tried. Success of either addFolder call is enough to make the library defined.
            final File userMusic = JNIUtils.getMyMusicFolder();
            if (userMusic != null) {
                if (addFolder(userMusic.getAbsolutePath(), true)) {
                    setDefined(true);
                }
            }
            final File userVideo = JNIUtils.getMyVideosFolder();
            if (userVideo != null) {
                if (addFolder(userVideo.getAbsolutePath(), true)) {
                    setDefined(true);
                }
            }
        }

        // The user documents folder is added only when one of the three features is on. That
        // folder and "Virtual" are added on every start of the shared instance, even after a
        // repository was loaded.
        if (SystemProperties.getInstance().hasFeatureDownload()
        || SystemProperties.getInstance().hasFeatureCdRip()
        || SystemProperties.getInstance().hasFeatureCaptureAudio()) {
            addFolder(SystemProperties.getInstance().getUserDocumentsPath(), true);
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
                final String f1 = f.getName().toLowerCase();
                // "Clip.Mp4" lowercases to "clip.mp4" and yields "mp4"; a name with no dot is
                // tested whole, since lastIndexOf returns -1. A file passes if either the audio or
                // the video list contains the extension.
                final String extension = f1.substring(f1.lastIndexOf('.') + 1);
                return AllowedExtensions.containsAudio(extension) || AllowedExtensions.containsVideo(extension);
            }
        });
    }

    /**
     * Named variant: it adds no default, documents or "Virtual" folders, and it is defined only if
     * its file already exists.
     */
    public AudioVideoLibDirectory(final String namedLibDir) {
        super();

        setRepoPath(SystemProperties.getInstance().getUserConfigPath() + namedLibDir
        + ".xml");

        setMediaRefFactory(new MediaReferenceFactory(AllowedExtensions.getAudio(), AllowedExtensions.getVideo(),
            null));

        if (FileHelper.fileExist(getRepoPath())) {
            new AudioVideoLibDirLoader(getRepoPath(), this).loadRepository();
            setDefined(true);
        }

        setChanged(false);

        this.setMediaFilter(new FileFilter() {
            @Override
            public boolean accept(final File f) {
                if (f.isDirectory() || f.isHidden()) {
                    return false;
                }
                final String f1 = f.getName().toLowerCase();
                final String extension = f1.substring(f1.lastIndexOf('.') + 1);
                return AllowedExtensions.containsAudio(extension) || AllowedExtensions.containsVideo(extension);
            }
        });
    }

    @Override
    protected boolean isRightType(final int type) {
        // Accepts types 1 and 2, the same pair the loader accepts when reading.
        return (type == 1 || type == 2);
    }

    @Override
    public void reload() {
        final AudioVideoLibDirLoader loader = new AudioVideoLibDirLoader(getRepoPath(), this);
        loader.loadRepository();
        setChanged(false);
    }

    @Override
    public void save() {
        final AudioVideoLibDirLoader writer = new AudioVideoLibDirLoader(getRepoPath(), this);
        writer.saveRepository();
        setChanged(false);
    }
}
