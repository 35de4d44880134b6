/*
 * Maps a video library directory to and from a DOM tree. readMediasElements builds a media
 * reference from each localmedia element under a folder element, filling in title, artist, album,
 * genre, track, date, size, protection and related tags, and hands it to the library directory.
 * addElement does the reverse: it writes one localfolder element, with a localmedia child for each
 * media of that folder. Related tags go through the inherited readRelated and writeRelated pair,
 * so both directions share one format.
 */
package com.galretia.persistentmodel.medialibs.video;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VideoLibDirLoader extends MediaLibDirLoader
{
	/**
	 * Attribute names used by both the reader and the writer, so a saved file reads back under the
	 * same keys.
	 */
	private static final String MEDIAARTISTATTRIBUTE = "artist";
	private static final String MEDIAALBUMATTRIBUTE = "album";
	private static final String MEDIAGENREATTRIBUTE = "genre";
	private static final String MEDIATRACKATTRIBUTE = "track";
	private static final String PROTECTATTRIBUTE = "protected";
	
	public VideoLibDirLoader(final String theFileName, final VideoLibDirectory theLibDirectory)
	{
		super(theFileName, theLibDirectory);
	}

	/**
	 * build media references
	 */
	protected void readMediasElements(final Element theLocalDirElement)
	{
		String folderPath;
		Element mediaElement;
		NodeList mediaElements;
		int i;
		MediaReference mediaReference;
		String protect;
		
		// local medias
		mediaElements = theLocalDirElement.getElementsByTagName("localmedia");
		// getElementsByTagName matches localmedia elements at any depth below the folder element,
		// in document order.
		for (i = 0; i < mediaElements.getLength(); i++ )
		{
			final boolean isOlder = getMediaLibDirectory().isOlder();
			mediaElement = (Element) mediaElements.item(i);

			// build media base reference
			mediaReference = getMediaLibDirectory().getMediaRefFactory().newMediaReference(mediaElement.getAttribute("path"));
			// Only type 2 references, the type VideoLibDirectory.isRightType accepts, are loaded;
			// a null from the factory or any other type skips the element.
			if (mediaReference != null &&  mediaReference.getType() == 2)
			{
				mediaReference.setHidden(mediaElement.getAttribute("hidden").equalsIgnoreCase("true"));
				mediaReference.setTitle(mediaElement.getAttribute("title"));
				mediaReference.setAlbum(mediaElement.getAttribute(MEDIAALBUMATTRIBUTE));
				mediaReference.setGenre(mediaElement.getAttribute(MEDIAGENREATTRIBUTE));
				mediaReference.setArtist(mediaElement.getAttribute(MEDIAARTISTATTRIBUTE));
				// track, date and size are parsed without a fallback, so an empty or non-numeric
				// value throws NumberFormatException and stops the loop over the remaining
				// elements.
				mediaReference.setTrackNum(Integer.parseInt(mediaElement.getAttribute(MEDIATRACKATTRIBUTE)));
				mediaReference.setFileDate(Long.parseLong(mediaElement.getAttribute("date")));
				mediaReference.setFileSize(Long.parseLong(mediaElement.getAttribute("size")));
				
				protect = mediaElement.getAttribute(PROTECTATTRIBUTE);
				if ( protect != null)
				{
					// Only "yes", in any case, turns protection on. The writer emits "yes" or
					// omits the attribute, and an absent attribute reads as an empty string, which
					// gives false.
					mediaReference.setProtection(protect.equalsIgnoreCase("yes"));
				}
				// related tags
				readRelated(mediaReference, mediaElement);
	
				// folder
				folderPath = theLocalDirElement.getAttribute("path");

				// add the media
				mediaReference.setTagsLoaded( !isOlder);
				// Filed under the enclosing element's path. Tags count as loaded only when the
				// directory does not report isOlder.
				getMediaLibDirectory().addMedia(folderPath, mediaReference);
			}
		}
	}
	
	protected void addElement(final String theFolder, final Element localdir)
	{
		MediaReference mediaReference;
		final Document root = localdir.getOwnerDocument();
		Element mediaNode;
		
		// folder
		final Element folder = root.createElement("localfolder");
		folder.setAttribute("path", theFolder);
		// recurse is always written as true.
		folder.setAttribute("recurse", String.valueOf(true));
		localdir.appendChild(folder);
		
		// medias
		final Collection<MediaReference> mediasCollection = getMediaLibDirectory().getMediasByFolder(theFolder);
		for (final Iterator<MediaReference> iterator = mediasCollection.iterator(); iterator.hasNext();)
		{
			mediaReference = iterator.next();

			mediaNode = root.createElement("localmedia");
			mediaNode.setAttribute("hidden", String.valueOf(mediaReference.isHidden()));
			mediaNode.setAttribute("title", mediaReference.getTitle());
			mediaNode.setAttribute(MEDIAARTISTATTRIBUTE, mediaReference.getArtist());
			mediaNode.setAttribute(MEDIAALBUMATTRIBUTE, mediaReference.getAlbum());
			mediaNode.setAttribute(MEDIAGENREATTRIBUTE, mediaReference.getGenre());
			// Track is always written as a number, which matches the unguarded parse in
			// readMediasElements.
			mediaNode.setAttribute(MEDIATRACKATTRIBUTE, String.valueOf(mediaReference.getTrackNum()));
			mediaNode.setAttribute("size", String.valueOf(mediaReference.getFileSize()));
			mediaNode.setAttribute("date", String.valueOf(mediaReference.getFileDate()));
			mediaNode.setAttribute("path", mediaReference.getPath());
			// The attribute is written only for protected media, so unprotected ones read back as
			// false.
			if ( mediaReference.hasProtection())
			{
				mediaNode.setAttribute(PROTECTATTRIBUTE, "yes");
			}
			
			// related tags
			writeRelated(mediaReference, mediaNode);

			folder.appendChild(mediaNode);
		}
	}	

} // end of com.galretia.persistentmodel.medialibs.video.VideoLibDirLoader
