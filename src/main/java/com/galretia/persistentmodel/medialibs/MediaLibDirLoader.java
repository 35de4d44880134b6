package com.galretia.persistentmodel.medialibs;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.XMLHelper;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * The loader of a media library file. The file structure :
 * 
 * <pre>
 * &lt;medialibdir version="2"&gt;
 *   &lt;playlist name="..."/&gt;
 *   &lt;localfolder path="..." recurse="true"&gt;
 *     &lt;localmedia path="..." ...&gt;
 *       &lt;playlist name="..."/&gt;
 *     &lt;/localmedia&gt;
 *   &lt;/localfolder&gt;
 * &lt;/medialibdir&gt;
 * </pre>
 * 
 * The root tag is the same for all the libraries, because the audio and video libraries
 * are migrated from the former common file "medialibdir.xml". A file without the current
 * version is older: the tags of its medias are reloaded.
 * The subclasses read and write the medias of each folder.
 */
public abstract class MediaLibDirLoader extends RepositoryLoader {

    private static final String ROOTELEMENT = "medialibdir";

    private static final String FOLDERELEMENT = "localfolder";

    private static final String PLAYLISTELEMENT = "playlist";

    private static final String PATHATTRIBUTE = "path";

    private static final String RECURSEATTRIBUTE = "recurse";

    private static final String NAMEATTRIBUTE = "name";

    private static final String VERSIONATTRIBUTE = "version";

    private static final String CURRENTVERSION = "2";

    private MediaLibDirectory mediaLibDirectory;

    /**
     * @param repoPath the path of the library file
     * @param libDirectory the library read or written
     */
    public MediaLibDirLoader(final String repoPath, final MediaLibDirectory libDirectory) {
        super(repoPath);
        mediaLibDirectory = libDirectory;
    }

    protected final MediaLibDirectory getMediaLibDirectory() {
        return mediaLibDirectory;
    }

    /**
     * Read the medias of a folder and add them to the library.
     * 
     * @param folderElement the localfolder element
     */
    protected abstract void readMediasElements(Element folderElement);

    @Override
    protected final String getRootTag() {
        return ROOTELEMENT;
    }

    @Override
    protected final String getElementTag() {
        return FOLDERELEMENT;
    }

    @Override
    protected final void initLoad(final Element base) {
        mediaLibDirectory.clear();
        mediaLibDirectory.setOlder(!CURRENTVERSION.equals(base.getAttribute(VERSIONATTRIBUTE)));
        for (final Element playlist : XMLHelper.getChildElementsByName(base, PLAYLISTELEMENT)) {
            mediaLibDirectory.addPlaylist(playlist.getAttribute(NAMEATTRIBUTE));
        }
    }

    @Override
    protected final int initElement(final Element base) {
        final String path = base.getAttribute(PATHATTRIBUTE);
        final boolean recurse = !base.getAttribute(RECURSEATTRIBUTE).equalsIgnoreCase("false");
        mediaLibDirectory.addFolder(path, recurse);
        readMediasElements(base);
        return 1;
    }

    @Override
    protected final void initSave(final Element base) {
        base.setAttribute(VERSIONATTRIBUTE, CURRENTVERSION);
        for (final String name : mediaLibDirectory.getPlaylists()) {
            final Element playlist = base.getOwnerDocument().createElement(PLAYLISTELEMENT);
            playlist.setAttribute(NAMEATTRIBUTE, name);
            base.appendChild(playlist);
        }
    }

    @Override
    protected final Set<String> getKeys() {
        return mediaLibDirectory.getFolders();
    }

    /**
     * Read what relates to a media besides its attributes: the playlists that hold it.
     * 
     * @param mediaRef the media
     * @param mediaElement the localmedia element
     */
    protected final void readRelated(final MediaReference mediaRef, final Element mediaElement) {
        for (final Element playlist : XMLHelper.getChildElementsByName(mediaElement, PLAYLISTELEMENT)) {
            mediaLibDirectory.addToPlaylist(playlist.getAttribute(NAMEATTRIBUTE), mediaRef.getPath());
        }
    }

    /**
     * Write what relates to a media besides its attributes: the playlists that hold it.
     * 
     * @param mediaRef the media
     * @param mediaElement the localmedia element
     */
    protected final void writeRelated(final MediaReference mediaRef, final Element mediaElement) {
        for (final String name : mediaLibDirectory.getPlaylistsOf(mediaRef.getPath())) {
            final Element playlist = mediaElement.getOwnerDocument().createElement(PLAYLISTELEMENT);
            playlist.setAttribute(NAMEATTRIBUTE, name);
            mediaElement.appendChild(playlist);
        }
    }
}
