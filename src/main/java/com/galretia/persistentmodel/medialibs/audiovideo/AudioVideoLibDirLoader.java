/*
 * Reads and writes repository entries for an AudioVideoLibDirectory. It keeps the same per-entry
 * attributes as the audio loader but accepts references of type 1 or 2. The inherited loader calls
 * readMediasElements with each folder element while loading and addElement with each folder path
 * while saving. Reading maps every localmedia element to a MediaReference from the directory's
 * factory and registers it under its folder's path. Writing walks the directory's references for a
 * folder and emits the attributes the reader looks up.
 */
package com.galretia.persistentmodel.medialibs.audiovideo;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;
import com.galretia.persistentmodel.medias.MediaReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AudioVideoLibDirLoader extends MediaLibDirLoader {

    protected static final String MEDIAARTISTATTRIBUTE = "artist";
    protected static final String MEDIAALBUMATTRIBUTE = "album";
    protected static final String MEDIAGENREATTRIBUTE = "genre";
    protected static final String MEDIATRACKATTRIBUTE = "track";
    protected static final String MEDIAAPICATTRIBUTE = "apic";
    protected static final String PROTECTATTRIBUTE = "protected";
    private static final String HASVALIDLICENSEATTRIBUTE = "hasvalidlicense";

    public AudioVideoLibDirLoader(final String repoPath, final AudioVideoLibDirectory libDirectory) {
        super(repoPath, libDirectory);
    }

    @Override
    protected final void readMediasElements(final Element folderElement) {
        // Matches localmedia elements at any depth below the folder element, in document order.
        final NodeList medias = folderElement.getElementsByTagName("localmedia");

        for (int j = 0; j < medias.getLength(); j++) {
            // Recomputed for each entry, and the apic check below uses its own per-entry flag, so
            // one entry without apic affects only itself. With entries A, B, C where only B lacks
            // apic and isOlder is false, A and C are marked tags-loaded and B is not.
            final boolean filehasOldTagSearchImplementation = getMediaLibDirectory().isOlder();
            final Element localMediaElement = (Element) medias.item(j);

            final String mediaPath = localMediaElement.getAttribute("path");

            final MediaReference mediaRef = getMediaLibDirectory().getMediaRefFactory().newMediaReference(
                mediaPath);

            // A null reference, or a type other than 1 or 2, makes the entry be skipped without
            // error.
            if (mediaRef != null
            && (mediaRef.getType() == 1 || mediaRef.getType() == 2)) {
                // A missing hidden attribute reads as an empty string, so setHidden gets false.
                mediaRef.setHidden(localMediaElement.getAttribute("hidden").equalsIgnoreCase(
                "true"));

                mediaRef.setTitle(localMediaElement.getAttribute("title"));

                mediaRef.setAlbum(localMediaElement.getAttribute(MEDIAALBUMATTRIBUTE));

                mediaRef.setGenre(localMediaElement.getAttribute(MEDIAGENREATTRIBUTE));

                mediaRef.setArtist(localMediaElement.getAttribute(MEDIAARTISTATTRIBUTE));

                // An absent or non-numeric track, date or size makes these parses throw
                // NumberFormatException. It is not caught here, so the folder's remaining entries
                // are not read.
                mediaRef.setTrackNum(Integer.parseInt(localMediaElement.getAttribute(MEDIATRACKATTRIBUTE)));

                mediaRef.setFileDate(Long.parseLong(localMediaElement.getAttribute("date")));

                mediaRef.setFileSize(Long.parseLong(localMediaElement.getAttribute("size")));

                final String protect = localMediaElement.getAttribute(PROTECTATTRIBUTE);
                // Protection fields change only when the protected attribute is present; otherwise
                // the factory's values stay.
                if (protect.length() > 0) {
                    mediaRef.setProtection(protect.equalsIgnoreCase("yes"));

                    final String validLicense = localMediaElement.getAttribute(HASVALIDLICENSEATTRIBUTE);
                    // A protected entry without hasvalidlicense counts as unlicensed; otherwise
                    // Boolean.valueOf yields true only for "true" in any letter case.
                    if (validLicense.length() > 0) {
                        mediaRef.setValidLicense(Boolean.valueOf(validLicense));
                    } else {
                        mediaRef.setValidLicense(false);
                    }
                }

                // an entry without the apic attribute comes from an older format, so tags must be reloaded
                boolean filehasOldTagSearchImplementation2 = false;
                if (!localMediaElement.hasAttribute(MEDIAAPICATTRIBUTE)) {
                    filehasOldTagSearchImplementation2 = true;
                } else {
                    mediaRef.setInlineImage(localMediaElement.getAttribute(MEDIAAPICATTRIBUTE).equalsIgnoreCase(
                    "true"));
                }

                readRelated(mediaRef, localMediaElement);

                String libDir = folderElement.getAttribute("path");

                mediaRef.setTagsLoaded(!(filehasOldTagSearchImplementation || filehasOldTagSearchImplementation2));

                getMediaLibDirectory().addMedia(libDir, mediaRef);
            }
        }
    }

    @Override
    protected final void addElement(final String libDir, final Element root) {
        // Nodes must come from the root's own document, since DOM refuses to append nodes that
        // belong to another document.
        final Document doc = root.getOwnerDocument();

        final Element libDirElement = doc.createElement("localfolder");
        libDirElement.setAttribute("path", libDir);
        libDirElement.setAttribute("recurse", String.valueOf(true));

        root.appendChild(libDirElement);

        for (final MediaReference mediaRef : getMediaLibDirectory().getMediasByFolder(libDir)) {
            final Element localMediaElement = doc.createElement("localmedia");
            localMediaElement.setAttribute("hidden", String.valueOf(mediaRef.isHidden()));
            localMediaElement.setAttribute("title", mediaRef.getTitle());
            localMediaElement.setAttribute("title", mediaRef.getTitle());
            localMediaElement.setAttribute(MEDIAARTISTATTRIBUTE, mediaRef.getArtist());
            localMediaElement.setAttribute(MEDIAALBUMATTRIBUTE, mediaRef.getAlbum());
            localMediaElement.setAttribute(MEDIAGENREATTRIBUTE, mediaRef.getGenre());
            localMediaElement.setAttribute(MEDIATRACKATTRIBUTE, String.valueOf(mediaRef.getTrackNum()));
            localMediaElement.setAttribute("size", String.valueOf(mediaRef.getFileSize()));
            localMediaElement.setAttribute("date", String.valueOf(mediaRef.getFileDate()));
            localMediaElement.setAttribute("path", mediaRef.getPath());
            // Protection attributes are written only for protected references, which matches the
            // reader's length check. apic is written for every entry, so a saved entry reads back
            // as current format.
            if (mediaRef.hasProtection()) {
                localMediaElement.setAttribute(PROTECTATTRIBUTE, "yes");
                localMediaElement.setAttribute(HASVALIDLICENSEATTRIBUTE, String.valueOf(mediaRef.hasValidLicense()));
            }
            localMediaElement.setAttribute(MEDIAAPICATTRIBUTE,
            String.valueOf(mediaRef.hasInlineImage()));

            writeRelated(mediaRef, localMediaElement);

            libDirElement.appendChild(localMediaElement);
        }
    }
}
