package com.galretia.datasources;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.DataSourceInterface;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.persistentmodel.medias.MediaReferenceFactory;
import com.galretia.utils.CacheManager;
import com.galretia.utils.HTTPUtils;

import org.w3c.dom.Element;

/**
 * This plugin get a media from a url or a local file.
 */
public final class MediaFile extends DataSourceBase implements DataSourceInterface
{

	/**
	 * First parameter : the media Url.
	 */
	public static final String MEDIAURLID = "1";

	public String getPluginName()
	{
		return "MediaFile Plugin";
	}

	public String getPluginAuthor()
	{
		return "Example Software, Inc.";
	}
	/**
	 * Constructor.
	 */
	public MediaFile()
	{
		super();
	}
	public DataSourceInterface createSourceInstance(Element el)
	{
		return new MediaFile();
	}

	public boolean specificInitPlugin(Element pluginNode)
	{
		return true;
	}

	/**
	 * Single-item source: itemIndex is not used, and the inherited prepareRefresh yields only
	 * index 0.
	 */
	public boolean refresh(String outputName, IExecutionContext context, int itemIndex)
	{
		// Parameter "1" holds either a URL or a local file name; the same id is reused as the
		// output key below.
		String mediaFileName = context.getInputStringValue(this, outputName, MEDIAURLID);
		// Stays null unless a known media reference is found for a local file; the fallback below
		// then wraps the plain file name or the downloaded path.
		Stream stream = null;

		if (HTTPUtils.isValidURL(mediaFileName))
		{
			// This is a URL -> we need to download the file.
			try
			{
				// The URL is replaced by the local path returned from the cache download.
				mediaFileName = CacheManager.getInstance().download(mediaFileName, context, true);
			}
			catch (GalreTiaException e)
			{
				context.addException(e);
				// A failed download is recorded on the context and no output is set.
				return false;
			}
		}
		else
		{
			// Here we have simply a file to handle.
			MediaReference mediaRef = new MediaReferenceFactory().findMediaReference(mediaFileName);

			// if file exists -> the stream have a reference
			if (mediaRef != null)
			{
				// get back a media that we publish at the other end
				stream = new Stream(mediaRef);
			}
		}
		// if no media reference was found then we create a stream with the filename
		if (stream == null)
		{
			// get back a media that we publish at the other end
			stream = new Stream(mediaFileName);
		}

		// set the media as output result
		context.setOutputResult(outputName, MEDIAURLID, new DataResultUnit(stream));

		return true;
	}
}
