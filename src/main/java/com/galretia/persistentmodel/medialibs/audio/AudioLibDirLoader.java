/*
 * Reads and writes the audio entries of a media library repository held as an XML DOM, for an
 * AudioLibDirectory. The inherited loader drives both directions. While loading it calls
 * readMediasElements with a folder element, and while saving it calls addElement with a folder
 * path and the root. Reading builds a MediaReference for each localmedia element through the
 * directory's factory and registers it under the folder's path. Writing walks the directory's
 * references for one folder and emits the attributes the reader looks up.
 */
package com.galretia.persistentmodel.medialibs.audio;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;
import com.galretia.persistentmodel.medias.MediaReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AudioLibDirLoader extends MediaLibDirLoader {

    /**
     * Attribute names shared by reading and writing; if one is changed, files written before the
     * change no longer supply that attribute to the reader.
     */
    private static final String MEDIAARTISTATTRIBUTE = "artist";
    private static final String MEDIAALBUMATTRIBUTE = "album";
    private static final String MEDIAGENREATTRIBUTE = "genre";
    private static final String MEDIATRACKATTRIBUTE = "track";
    private static final String MEDIAAPICATTRIBUTE = "apic";
    private static final String PROTECTATTRIBUTE = "protected";
    private static final String HASVALIDLICENSEATTRIBUTE = "hasvalidlicense";

    public AudioLibDirLoader(final String repoPath, final AudioLibDirectory libDirectory) {
        super(repoPath, libDirectory);
    }

    @Override
    protected void readMediasElements(final Element folderElement) {
        final NodeList medias = folderElement.getElementsByTagName("localmedia");

        // Set once per folder, outside the loop, so after any entry lacks apic the flag stays true
        // for every later entry of this folder. With entries A, B, C where only B lacks apic and
        // isOlder is false, A is marked tags-loaded while B and C are not.
        boolean filehasOldTagSearchImplementation = getMediaLibDirectory().isOlder();

        for (int j = 0; j < medias.getLength(); j++) {
            final Element localMediaElement = (Element) medias.item(j);

            final String mediaPath = localMediaElement.getAttribute("path");

            // A null reference, or one whose type is not 1, makes the entry be skipped without
            // error.
            final MediaReference mediaRef = getMediaLibDirectory().getMediaRefFactory().newMediaReference(
                mediaPath);

            if (mediaRef != null && mediaRef.getType() == 1) {
                mediaRef.setHidden(localMediaElement.getAttribute("hidden").equalsIgnoreCase(
                "true"));

                mediaRef.setTitle(localMediaElement.getAttribute("title"));

                mediaRef.setAlbum(localMediaElement.getAttribute(MEDIAALBUMATTRIBUTE));

                mediaRef.setGenre(localMediaElement.getAttribute(MEDIAGENREATTRIBUTE));

                mediaRef.setArtist(localMediaElement.getAttribute(MEDIAARTISTATTRIBUTE));

                // An absent attribute reads as an empty string, so these parses throw
                // NumberFormatException for a missing or non-numeric track, date or size. Nothing
                // here catches it, so the folder's remaining entries are not read.
                mediaRef.setTrackNum(Integer.parseInt(localMediaElement.getAttribute(MEDIATRACKATTRIBUTE)));

                mediaRef.setFileDate(Long.parseLong(localMediaElement.getAttribute("date")));

                mediaRef.setFileSize(Long.parseLong(localMediaElement.getAttribute("size")));

                final String protect = localMediaElement.getAttribute(PROTECTATTRIBUTE);
                // Protection and license are set only when the protected attribute is present;
                // otherwise the reference keeps the values the factory gave it.
                if (protect.length() > 0) {
                    mediaRef.setProtection(protect.equalsIgnoreCase("yes"));

                    final String validLicense = localMediaElement.getAttribute(HASVALIDLICENSEATTRIBUTE);
                    // A protected entry without hasvalidlicense counts as licensed; otherwise
                    // Boolean.valueOf yields true only for "true" in any letter case.
                    if (validLicense.length() == 0) {
                        mediaRef.setValidLicense(true);
                    } else {
                        mediaRef.setValidLicense(Boolean.valueOf(validLicense));
                    }
                }

                // an entry without the apic attribute comes from an older format, so tags must be reloaded
                if (!localMediaElement.hasAttribute(MEDIAAPICATTRIBUTE)) {
                    filehasOldTagSearchImplementation = true;
                } else {
                    mediaRef.setInlineImage(localMediaElement.getAttribute(MEDIAAPICATTRIBUTE).equalsIgnoreCase(
                    "true"));
                }

                readRelated(mediaRef, localMediaElement);

                String libDir = folderElement.getAttribute("path");

                mediaRef.setTagsLoaded(!filehasOldTagSearchImplementation);

                getMediaLibDirectory().addMedia(libDir, mediaRef);
            }
        }
    }

    @Override
    protected void addElement(final String libDir, final Element root) {
        // New nodes must be created by the root's own document, because DOM refuses to append
        // nodes that belong to another document.
        final Document doc = root.getOwnerDocument();

        final Element libDirElement = doc.createElement("localfolder");
        libDirElement.setAttribute("path", libDir);
        libDirElement.setAttribute("recurse", String.valueOf(true));

        root.appendChild(libDirElement);

        for (final MediaReference mediaRef : getMediaLibDirectory().getMediasByFolder(libDir)) {
            final Element localMediaElement = doc.createElement("localmedia");
            localMediaElement.setAttribute("hidden", String.valueOf(mediaRef.isHidden()));
            localMediaElement.setAttribute("title", mediaRef.getTitle());
            localMediaElement.setAttribute(MEDIAARTISTATTRIBUTE, mediaRef.getArtist());
            localMediaElement.setAttribute(MEDIAALBUMATTRIBUTE, mediaRef.getAlbum());
            localMediaElement.setAttribute(MEDIAGENREATTRIBUTE, mediaRef.getGenre());
            localMediaElement.setAttribute(MEDIATRACKATTRIBUTE, String.valueOf(mediaRef.getTrackNum()));
            localMediaElement.setAttribute("size", String.valueOf(mediaRef.getFileSize()));
            localMediaElement.setAttribute("date", String.valueOf(mediaRef.getFileDate()));
            localMediaElement.setAttribute("path", mediaRef.getPath());
            // Protection attributes are written only for protected references, which matches the
            // reader's length check. apic is written for every entry, so a saved entry is read
            // back as current format and can be marked tags-loaded.
            if (mediaRef.hasProtection()) {
                localMediaElement.setAttribute(PROTECTATTRIBUTE, "yes");
                localMediaElement.setAttribute(HASVALIDLICENSEATTRIBUTE,
                String.valueOf(mediaRef.hasValidLicense()));
            }
            localMediaElement.setAttribute(MEDIAAPICATTRIBUTE,
            String.valueOf(mediaRef.hasInlineImage()));

            writeRelated(mediaRef, localMediaElement);

            libDirElement.appendChild(localMediaElement);
        }
    }
}
