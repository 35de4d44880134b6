/*
 * Maps a photo library directory to and from a DOM tree. readMediasElements turns each localmedia
 * element under a folder element into a media reference and registers it with the library
 * directory. addElement writes one localfolder element, with a localmedia child for each media of
 * that folder. Both methods reach the factory, the isOlder flag and the folder-to-media store
 * through getMediaLibDirectory(). Width and height are written only when both are positive, and
 * they read back as 0 when either is absent or cannot be parsed.
 */
package com.galretia.persistentmodel.medialibs.photo;

import com.galretia.persistentmodel.medialibs.MediaLibDirLoader;
import com.galretia.persistentmodel.medias.ImageMediaReference;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PhotoLibDirLoader extends MediaLibDirLoader
{
	/**
	 * Attribute names shared by the reader and the writer, so image dimensions round-trip under
	 * the same keys.
	 */
	private static final String IMAGEWIDTHATTRIBUTE = "width";
	private static final String IMAGEHEIGHTATTRIBUTE = "height";
	
	public PhotoLibDirLoader(final String theFileName, final PhotoLibDirectory theLibDirectory)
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
		String width;
		String height;
		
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
			// The factory may return null for a path. Only type 3 references, the type
			// PhotoLibDirectory.isRightType accepts, are loaded; any other element is skipped
			// silently.
			if (mediaReference != null &&  mediaReference.getType() == 3)
			{
				mediaReference.setHidden(mediaElement.getAttribute("hidden").equalsIgnoreCase("true"));
				mediaReference.setTitle(mediaElement.getAttribute("title"));
				// date and size have no fallback, so a missing or non-numeric value throws
				// NumberFormatException out of this method.
				mediaReference.setFileDate(Long.parseLong(mediaElement.getAttribute("date")));
				mediaReference.setFileSize(Long.parseLong(mediaElement.getAttribute("size")));
				
				width = mediaElement.getAttribute(IMAGEWIDTHATTRIBUTE);
				height = mediaElement.getAttribute(IMAGEHEIGHTATTRIBUTE);
				// A missing attribute reads as an empty string, so parsing fails and both
				// dimensions drop to 0. For example, width "800" with no height first sets width
				// to 800, then the catch resets it to 0 as well.
				try{
					((ImageMediaReference)mediaReference).setWidth( Integer.parseInt(width));
					((ImageMediaReference)mediaReference).setHeight( Integer.parseInt(height));
				}
				catch (final NumberFormatException nfe)
				{
					((ImageMediaReference)mediaReference).setWidth( 0);
					((ImageMediaReference)mediaReference).setHeight( 0);
				}
				
				// folder
				folderPath = theLocalDirElement.getAttribute("path");

				// add the media
				mediaReference.setTagsLoaded( !isOlder);
				// Every media is filed under the enclosing element's path attribute, which is the
				// same on every iteration. Tags are marked loaded only when the directory does not
				// report isOlder.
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
		// recurse is always written as true.
		folder.setAttribute("path", theFolder);
		folder.setAttribute("recurse", String.valueOf(true));
		localdir.appendChild(folder);
		
		// medias
		final Collection<MediaReference> mediasCollection = getMediaLibDirectory().getMediasByFolder(theFolder);
		// Every media of this folder must be an ImageMediaReference, because the cast below throws
		// ClassCastException otherwise.
		for (final Iterator<MediaReference> iterator = mediasCollection.iterator(); iterator.hasNext();)
		{
			mediaReference = iterator.next();

			mediaNode = root.createElement("localmedia");
			mediaNode.setAttribute("hidden", String.valueOf(mediaReference.isHidden()));
			mediaNode.setAttribute("title", mediaReference.getTitle());
			mediaNode.setAttribute("title", mediaReference.getTitle());
			mediaNode.setAttribute("size", String.valueOf(mediaReference.getFileSize()));
			mediaNode.setAttribute("date", String.valueOf(mediaReference.getFileDate()));

			final int width = ((ImageMediaReference)mediaReference).getWidth();
			final int height = ((ImageMediaReference)mediaReference).getHeight();

			// Zero dimensions are left out, so reading them back falls into the
			// NumberFormatException branch and restores 0.
			if ( width > 0 && height > 0 )
			{
				mediaNode.setAttribute(IMAGEWIDTHATTRIBUTE, String.valueOf(width));
				mediaNode.setAttribute(IMAGEHEIGHTATTRIBUTE, String.valueOf(height));
			}
			
			mediaNode.setAttribute("path", mediaReference.getPath());
			folder.appendChild(mediaNode);
		}
	}	

} // end of com.galretia.persistentmodel.medialibs.photo.PhotoLibDirLoader
