package com.galretia.basetype;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;

/**
 * A media stream: the path of a media file and its {@link MediaReference}.
 * <p>
 * <p>The reference is created on first use, because an output stream is created
 * before its file exists.
 *
 */
public final class Stream
{
	private String fileReference ;
	private MediaReference mediaReference ;

/**
 * Custom constructor.
 * 
 * @param path the path of the media file.
 */
	public Stream(String path)
	{
		this.fileReference = path ;
	}

/**
 * Custom constructor.
 * 
 * @param mediaRef the reference of the media.
 */
	public Stream(MediaReference mediaRef)
	{
		this.fileReference = mediaRef.getPath() ;
		this.mediaReference = mediaRef ;
	}

/**
 * Get the path of the media file.
 * 
 * @return the path.
 */
	public String getFileReference()
	{
		return fileReference ;
	}

/**
 * Set the path of the media file. The media reference will be created again.
 * 
 * @param path the path.
 */
	public void setFileReference(String path)
	{
		this.fileReference = path ;
		this.mediaReference = null ;
	}

/**
 * Get the reference of the media, created from the path on first use.
 * 
 * @return the media reference.
 */
	public MediaReference getMediaReference()
	{
		if ( mediaReference == null )
			mediaReference = new MediaReferenceFactory().newMediaReference(fileReference) ;
		return mediaReference ;
	}

	public String toString()
	{
		return fileReference ;
	}
}
