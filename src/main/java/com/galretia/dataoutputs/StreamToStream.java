/*
 * Output plugin that delivers an input media stream to a device, either by reusing it, by copying
 * it, or by converting it to a container the device accepts. generate guesses the format from the
 * file name, probes the content when that is not conclusive, and lets getTransformFormat pick the
 * device container. Protected media is refused when conversion is needed or when the target lacks
 * DRM support. The result Stream goes back into the context under the same id.
 */
package com.galretia.dataoutputs;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.IStreamInfoTool;
import com.galretia.dataoutputs.tools.IStreamTransformerTool;
import com.galretia.dataoutputs.tools.StreamToolFactory;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionProtectedStream;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.OutputInterface;
import com.galretia.persistentmodel.medias.MediaAttachment;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;

public final class StreamToStream extends OutputBase implements OutputInterface
{
	private static final String STREAMID = "1";
	/**
	 * Extensions reported as audio even when the name-based lookup matched them in the video or
	 * image list.
	 */
	private static final String[] FORCEAUDIOEXTENSIONS = new String[] { "m4a", "m4b", "m4p" };

	public String getPluginName()
	{
		return "StreamToStream Plugin";
	}

	public String getPluginAuthor()
	{
		return "GalreTia, Inc.";
	}

	public boolean specificInitPlugin(Element inElement)
	{
		return true;
	}

	/**
	 * Generate Stream.
	 * 
	 */
	public boolean generate(String outputType, IExecutionContext inContext)
	{
		//link format with stream
		boolean streamTo = false;
		// The document state sets streaming mode; when streaming, no local output path is built
		// and no file is copied.
		if (inContext != null && inContext.getDocState() != null)
		{
			streamTo = inContext.getDocState().isForStream();
		}

		Stream refInputStream = (Stream) inContext.getInputValue(this, outputType, STREAMID);

		boolean doTrans = true;
		// The first pass uses only the file name; if it yields a media type and the target has no
		// constraints and is compatible, the costlier content probe is skipped.
		MediaFileContainer inputDescr = getFormatFromFileName(refInputStream);
		MediaFileContainer targetDescr = null;
		//Check if can skip transformation or not
		if (inputDescr != null && inputDescr.getMediaType() != null)
		{
			targetDescr = getTransformFormat(inputDescr, inContext.getDevice());
			if (targetDescr != null && !targetDescr.hasConstraints() && inputDescr.isCompatible(targetDescr))
			{
				doTrans = false;
			}
		}
		if (doTrans)
		{
			// The second pass probes the actual content; a result without a media type ends
			// generation with a transform error.
			inputDescr = getFormat(refInputStream);
			if (inputDescr != null && inputDescr.getMediaType() != null)
			{
				targetDescr = getTransformFormat(inputDescr, inContext.getDevice());
			}
			else
			{
				addExceptionCantTransformStream(refInputStream.getFileReference(), inContext, null, "ERR-DD-OUT001", "$err.TransformError");
				return false;
			}

		}
		// Interruption is checked after format detection and before any file is written, so
		// nothing needs cleaning up on this path.
		if (inContext != null && inContext.isInterrupted())
		{
			ExceptionInterrupt interE = new ExceptionInterrupt();
			MessageStack.getInstance().addException(interE);
			addExceptionInterruptTransformStream(inContext, interE, "ERR-DD-INT001", "$err.UserInterrupt");
			return false;
		}
		if (targetDescr == null)
		{
			addExceptionCantTransformStream(refInputStream.getFileReference(), inContext, null, "ERR-DD-OUT001", "$err.TransformError");
			return false;
		}
		//If target was decoded, check if transformation is needed or not
		if (inputDescr.isCompatible(targetDescr))
		{
			MediaReference mRef = refInputStream.getMediaReference();
			if (mRef != null && mRef.hasProtection() && !targetDescr.isSupportDRM())
			{
				addExceptionProtectedStream(refInputStream.getFileReference(), inContext);
				return false;
			}
			doTrans = false;
		}
		else
		{
			MediaReference mRef = refInputStream.getMediaReference();
			if (mRef != null && mRef.hasProtection())
			{
				addExceptionProtectedStream(refInputStream.getFileReference(), inContext);
				return false;
			}
		}

		String filename = null;
		String targetFileType = null;

		IDeviceInstance device = inContext.getDevice();
		if (device != null)
		{
			// The device chooses the file name, and its extension is replaced by the target's
			// unless the target accepts any extension; e.g. song.flac becomes song.mp3 for an mp3
			// target.
			filename = device.getFileNameOnDevice(refInputStream.getMediaReference());
			//Use the target extension unless the target accepts any extension
			if (!targetDescr.getExtension().equals("*"))
			{
				filename = FileHelper.changeFileExtension(filename, targetDescr.getExtension());
			}
		}
		else
		{
			addExceptionCantTransformStream(refInputStream.getFileReference(), inContext, null, "ERR-DD-OUT001", "$err.TransformError");
			return false;
		}

		if (!streamTo)
		{
			String tmpPath;
			// Play-on-execute writes to the temp folder; otherwise output goes under the history
			// path in a folder named by the target format's hash for the device's media config, so
			// each target format gets its own folder.
			if (inContext.getPlayOnExecute())
			{
				tmpPath = SystemProperties.getInstance().getTempPath();
			}
			else
			{
				String historyPath = inContext.getHistoryOutputPath();
				tmpPath = historyPath + targetDescr.getHash(inContext.getDevice().getMediaConfig()) + File.separator;
			}

			FileHelper.checkAndCreate(tmpPath);
			targetFileType = tmpPath + filename;
		}

		if (!doTrans)
		{
			Stream refOutputStream = null;
			// Use standard copy : check if file isn't already in the output, check for
			// interrupt for long copy

			boolean isPodcast = false;
			// A podcast needs the custom-tags feature to be on and a data source named Podcast, in
			// any case.
			if (SystemProperties.getInstance().hasFeaturePodcastCustomTags() && refInputStream.getMediaReference().getDataSourceName().equalsIgnoreCase("Podcast"))
			{
				isPodcast = true;
			}

			// A copy is made only when not streaming and either the source is a podcast or the
			// device file name differs, case-insensitively, from the input's name; otherwise the
			// input stream itself becomes the output.
			if ((isPodcast || !FileHelper.getFileNameFromPath(refInputStream.getFileReference()).equalsIgnoreCase(filename)) && !streamTo)
			{
				try
				{

					FileHelper.standardCopy(refInputStream.getFileReference(), targetFileType, inContext, false);
				}
				catch (ExceptionCantCopyFile cCopy)
				{
					MessageStack.getInstance().addException(cCopy);
					addExceptionCantTransformStream(targetFileType, inContext, cCopy, "ERR-DD-FIL002", "$err.CantCopyFile");
					return false;
				}
				catch (ExceptionInterrupt intE)
				{
					MessageStack.getInstance().addException(intE);
					addExceptionInterruptTransformStream(inContext, intE, "ERR-DD-INT001", "$err.UserInterrupt");
					// An interrupted copy deletes the partial target before returning.
					FileHelper.fileDelete(targetFileType);

					return false;
				}
				refOutputStream = new Stream(targetFileType);
				refOutputStream.getMediaReference().copyAttributes(refInputStream.getMediaReference());
				copyMediaSubtitles(refInputStream.getMediaReference(), refOutputStream.getMediaReference(), targetDescr);

				// Tags are saved only when the copy went to a different path, so this branch
				// leaves the source file's tags as they are.
				if (!new File(refInputStream.getFileReference()).equals(new File(targetFileType)))
				{
					try
					{
						refOutputStream.getMediaReference().saveTags();
					}
					catch (ExceptionCantWriteMediaFile cException)
					{
						// A failed tag write is only logged, and the copied stream is still
						// returned as the result.
						MessageStack.getInstance().addException(cException);
					}
				}
			}
			else
			{

				refOutputStream = refInputStream;
			}

			inContext.setOutputResult(outputType, STREAMID, new DataResultUnit(refOutputStream));
			return true;
		}

		// A missing transformer for this input and target pair is a transform error.
		IStreamTransformerTool creator = StreamToolFactory.newTransformerTool(refInputStream, targetDescr);
		if (creator == null)
		{
			addExceptionCantTransformStream(refInputStream.getFileReference(), inContext, null, "ERR-DD-OUT001", "$err.TransformError");
			return false;
		}

		boolean bCreator = true;

		Stream refOutputStream = new Stream(targetFileType);
		// The output is registered in the context before conversion, so it is set even when
		// doTransform then fails.
		inContext.setOutputResult(outputType, STREAMID, new DataResultUnit(refOutputStream));

		//execute transform only if we want the content on the device OR if output is not present on device
		if (streamTo || !FileHelper.fileExist(targetFileType))
		{
			bCreator = creator.doTransform(refInputStream, refOutputStream, targetDescr, inContext, inputDescr, inContext.getDevice().getMediaConfig());
		}
		if (!bCreator)
		{
			return false;
		}

		if (!streamTo)
		{
			//get Mre from input and change some attributes
			refOutputStream.setFileReference(targetFileType);
			refOutputStream.getMediaReference().copyAttributes(refInputStream.getMediaReference());

			copyMediaSubtitles(refInputStream.getMediaReference(), refOutputStream.getMediaReference(), targetDescr);
			try
			{
				refOutputStream.getMediaReference().saveTags();
			}
			catch (ExceptionCantWriteMediaFile cException)
			{
				MessageStack.getInstance().addException(cException);
			}
		}
		return true;
	}

	/**
	 * Returns null with no device. In Auto mode the order is: the first supported container
	 * compatible with the input, then the media config's preferred container for the media type,
	 * then the first encodable supported container with an allowed extension. Otherwise, or if
	 * nothing was found, it falls back to the container the device format derives from the media
	 * config.
	 */
	private MediaFileContainer getTransformFormat(MediaFileContainer inputDescr, IDeviceInstance device)
	{
		if (device == null)
		{
			return null;
		}
		MediaFileContainer targetDescr = null;
		//Searching in order list of supported values from the device and use the first one
		//compatible with the source
		if (device.getMediaConfig().getType() == OutputType.Auto)
		{
			Vector<MediaFileContainer> supported = device.getDeviceFormat().getSupported(inputDescr.getMediaType());
			Iterator<MediaFileContainer> it = supported.iterator();
			boolean finished = false;
			while (it.hasNext() && !finished)
			{
				MediaFileContainer src = it.next();
				if (inputDescr.isCompatible(src))
				{
					targetDescr = src;
					finished = true;
				}
			}
			if (finished)
			{
				return targetDescr;
			}
			//in this case, search for a good one matching the input
			if (supported.size() > 0)
			{
				String optFormat = device.getMediaConfig().getFileContainerFormat(inputDescr.getMediaType());
				targetDescr = device.getDeviceFormat().getMediaFileContainer(optFormat, inputDescr.getMediaType());
				if (targetDescr == null)
				{
					it = supported.iterator();
					while (it.hasNext() && targetDescr == null)
					{
						MediaFileContainer src = it.next();
						if (src.isEncodable() && AllowedExtensions.isAllowed(src.getExtension()))
						{
							targetDescr = src;
						}
					}
				}
			}

		}
		//denote the device not support customised type
		if (targetDescr == null)
		{
			targetDescr = device.getDeviceFormat().getFileContainer(device.getMediaConfig());
		}

		return targetDescr;
	}

	/**
	 * Retrieve if possible a MediaFileContainer without using any library but based on the input
	 * file name.
	 * 
	 * @param refInputStream
	 *            The stream to explore from
	 * @return the found Format
	 */
	private MediaFileContainer getFormatFromFileName(Stream refInputStream)
	{
		//MediaFileContainer input file.
		MediaReference mRef = refInputStream.getMediaReference();

		MediaFileContainer fileDes = new MediaFileContainer(refInputStream.getFileReference(), "");

		// The lookup runs only when the media reference has its tags loaded; otherwise the
		// container built from the file reference alone is returned.
		if (mRef != null && mRef.hasTagsLoaded())
		{
			// The extension is the text after the last dot of the lowercased name, or the whole
			// name if there is no dot, since lastIndexOf returns -1; e.g. Track.MP3 gives mp3. The
			// audio, video and image lists are tried in that order.
			String ext = fileDes.getName().toLowerCase();
			boolean finished = false;
			Iterator<String> it = AllowedExtensions.getAudio(true).iterator();
			while (!finished && it.hasNext())
			{
				String s = it.next();
				if (AllowedExtensions.compareExtension(s, ext.substring(ext.lastIndexOf('.') + 1)))
				{
					fileDes.setExtension(s);
					fileDes.setMediaType(OutputType.Audio);
					finished = true;
				}
			}
			it = AllowedExtensions.getVideo(true).iterator();
			while (!finished && it.hasNext())
			{
				String s = it.next();
				if (AllowedExtensions.compareExtension(s, ext.substring(ext.lastIndexOf('.') + 1)))
				{
					fileDes.setExtension(s);
					fileDes.setMediaType(OutputType.Video);
					finished = true;
				}
			}
			it = AllowedExtensions.getImage(true).iterator();
			while (!finished && it.hasNext())
			{
				String s = it.next();
				if (AllowedExtensions.compareExtension(s, ext.substring(ext.lastIndexOf('.') + 1)))
				{
					fileDes.setExtension(s);
					fileDes.setMediaType(OutputType.Image);
					finished = true;
				}
			}

			// An m4a, m4b or m4p match is forced to audio, whichever list it came from.
			for (int k = 0; k < FORCEAUDIOEXTENSIONS.length; k++)
			{
				if (AllowedExtensions.compareExtension(FORCEAUDIOEXTENSIONS[k], fileDes.getExtension()))
				{
					fileDes.setMediaType(OutputType.Audio);
					return fileDes;
				}
			}
		}

		return fileDes;
	}

	/**
	 * Get the MediaFileContainer for the specified Stream
	 * 
	 * @param refInputStream
	 *            The Stream to get the format from
	 * @return The MediaFileContainer for the specified Stream.
	 */
	private MediaFileContainer getFormat(Stream refInputStream)
	{
		// The factory chooses the probing tool; with none available, a bare container built from
		// the file reference is returned, and generate rejects it if it carries no media type.
		IStreamInfoTool tool = StreamToolFactory.newInfoTool(refInputStream);
		if (tool != null)
		{
			return tool.getFileContainer(refInputStream);
		}
		else
		{
			return new MediaFileContainer(refInputStream.getFileReference(), "");
		}
	}

	/**
	 * Each error helper does nothing without a context; otherwise it posts the localized message
	 * to MessageStack and adds to the context an exception carrying the same MessageInfo.
	 */
	private void addExceptionCantTransformStream(String streamPath, IExecutionContext execContext, Exception cause, String sCode, String sKey)
	{
		if (execContext != null)
		{
			String messageText = LocaleMessageManager.getInstance().getMessage("$err.CantTransformStream", new String[] { streamPath });
			MessageInfo msgInfo = new MessageInfo(2, sCode, sKey, messageText);
			MessageStack.getInstance().addMessage(msgInfo);
			ExceptionCantTransformStream cTransE = new ExceptionCantTransformStream();
			cTransE.setMessageInfo(msgInfo);
			if (cause != null)
			{
				cTransE.initCause(cause);
			}
			cTransE.fillInStackTrace();
			execContext.addException(cTransE);
		}
	}

	private void addExceptionInterruptTransformStream(IExecutionContext execContext, Exception cause, String sCode, String sKey)
	{
		if (execContext != null)
		{
			String messageText = LocaleMessageManager.getInstance().getMessage("$err.TransformInterrupt");
			MessageInfo msgInfo = new MessageInfo(2, sCode, sKey, messageText);
			MessageStack.getInstance().addMessage(msgInfo);
			ExceptionInterrupt intE = new ExceptionInterrupt();
			intE.setMessageInfo(msgInfo);
			if (cause != null)
			{
				intE.initCause(cause);
			}
			intE.fillInStackTrace();
			execContext.addException(intE);
		}
	}

	/**
	 * Reports DRM-protected content with a fixed code and key, and chains no cause.
	 */
	private void addExceptionProtectedStream(String streamPath, IExecutionContext execContext)
	{
		if (execContext != null)
		{
			String messageText = LocaleMessageManager.getInstance().getMessage("$err.CantTransformStream", new String[] { streamPath });
			MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-DRM001", "$err.ContentProtectedError", messageText);
			MessageStack.getInstance().addMessage(msgInfo);
			ExceptionProtectedStream prtE = new ExceptionProtectedStream();
			prtE.setMessageInfo(msgInfo);
			prtE.fillInStackTrace();
			execContext.addException(prtE);
		}
	}

	/**
	 * Acts only when the target lists subtitle extensions. It copies lyrics and subtitle file
	 * attachments next to the output, keeps each name, and records each copy as an output
	 * attachment. Extensions compare case-insensitively; e.g. with srt allowed, a.SRT is copied
	 * and a.lrc skipped.
	 */
	private void copyMediaSubtitles(MediaReference refInput, MediaReference refOutput, MediaFileContainer targetDes)
	{
		String[] subExt = targetDes.getSubtitleExtensions();
		if (subExt != null && subExt.length != 0)
		{
			Vector<MediaAttachment> att = refInput.getAttachments("file", new String[] { "lyrics", "subtitle" });
			if (att != null && att.size() > 0)
			{
				String parent = FileHelper.getParentFolderPath(refOutput.getPath());
				if (parent != null)
				{
					parent = FileHelper.ensureLastFSEP(parent);
					Iterator<MediaAttachment> it = att.iterator();
					while (it.hasNext())
					{
						MediaAttachment desc = it.next();
						String sSub = desc.getData();
						String name = FileHelper.getFileNameFromPath(sSub);
						String ext = FileHelper.getFileExtension(sSub);
						boolean isAllowed = false;
						for (int k = 0; k < subExt.length && isAllowed == false; k++)
						{
							if (subExt[k].equalsIgnoreCase(ext))
							{
								isAllowed = true;
							}
						}
						if (isAllowed)
						{
							String target = parent + name;
							try
							{
								FileHelper.copy(sSub, target);
								MediaAttachment targetDesc = new MediaAttachment(desc.getType(), desc.getContent());
								targetDesc.setData(target);
								refOutput.addAttachment(targetDesc);
							}
							catch (IOException e)
							{
								// A failed copy is logged and the loop continues with the next
								// attachment.
								MessageStack.getInstance().addException(e);
							}
						}
					}
				}
			}
		}
	}

}
