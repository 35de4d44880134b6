package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * this class representing a Image reference
 */
public class ImageMediaReference extends MediaReference {
	
	/** Whether resolution is loaded */
	private static final boolean LOADRESOLUTION = false;
	
	/** Image folder */
	private String folder = "";
	
	/** Image height */
	private int height = 0;
	
	/** Image width */
	private int width = 0;

	/**
	 * Constructor with path
	 * 
	 * @param path
	 *            the file path
	 */
	ImageMediaReference(String path) {
		super(path);
		setType(3);
		folder = calcParentFolder();
	}

	/**
	 * Set the default album and mark the tags as loaded
	 * 
	 * @throws ExceptionCantParseMediaFile
	 *             if there is any problem reading tags
	 */
	public void loadTags(boolean q) throws ExceptionCantParseMediaFile {
		setDefaultAlbum();

		setTagsLoaded(true);
	}

	/**
	 * Load resolution of picture
	 */
	public void loadResolution() throws ExceptionCantParseMediaFile {
		Exception exNHL = null;
		boolean bWriteNoFormatException = false;
		File imgFile = new File(getPath());
		Iterator it = null;
		ImageReader irRead = null;
		ImageInputStream iisImageStream = null;
		try {
			iisImageStream = ImageIO
					.createImageInputStream(imgFile);
			it = ImageIO.getImageReaders(iisImageStream);
			// With no matching reader nothing is read or thrown; width, height and the tags-loaded
			// flag keep their previous values.
			if (it.hasNext()) {
				irRead = (ImageReader) it.next();
				// A reader without a format name still reads the image, but the method then
				// reports a parse error and sets both sizes to -1.
				if (irRead.getFormatName() == null)
					bWriteNoFormatException = true;
				// Only the first reader is used and only image 0 is read; the stream is opened
				// forward-only.
				irRead.setInput(iisImageStream, true);
				BufferedImage imgResult = irRead.read(0);
				irRead.dispose();
				width = imgResult.getWidth();
				height = imgResult.getHeight();
				imgResult.flush();
				setTagsLoaded(true);
			}
		} catch (IOException e) {
			setError(true);
			setTagsLoaded(false);
			exNHL = e;
		} catch (Exception e) {
			setError(true);
			setTagsLoaded(false);
			exNHL = e;
		} finally {
			if (iisImageStream != null) {
				try {
					iisImageStream.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}
		}

		if (exNHL != null || bWriteNoFormatException) {
			// Both sizes become -1 on any failure, so callers can tell a failed read from the
			// initial 0.
			height = width = -1;
			String message = LocaleMessageManager.getInstance().
			getMessage("$err.CantParseMediaFile", new String[] { getPath() });
			
			MessageInfo errInfo = new MessageInfo(2, 
					"ERR-DD-MP3001",
					"$err.MediaFileParsingError", 
					message);
			MessageStack.getInstance().addMessage(errInfo);			

			ExceptionCantParseMediaFile ex = new ExceptionCantParseMediaFile();
			ex.setMessageInfo(errInfo);

			if (exNHL != null)
				ex.initCause(exNHL);

			throw ex;
		}
	}

	/**
	 * Save the tags
	 * 
	 * @throws ExceptionCantWriteMediaFile
	 *             if tags could not be saved.
	 */
	public void saveTags() throws ExceptionCantWriteMediaFile {
	}

	/**
	 * Find parent folder
	 * 
	 * @return folder name
	 */
	private String calcParentFolder() {
		String name = "";
		File imgFile = null;
		imgFile = new File(getPath());
		if (null != imgFile) {
			File parent = imgFile.getParentFile();
			if (null != parent) {
				File folder = parent.getParentFile();
				if (null != folder) {
					name = folder.getName();
					File drive = folder.getParentFile();
					// A grandparent with no parent of its own is a root. On non-Mac systems its
					// empty name is replaced by its path with the ":\" suffix removed, so
					// C:\Trip\a.jpg gives "C / Trip".
					if (null == drive && !SystemProperties.isMac()) {
						if (name.equals(""))
							name = folder.toString();
						// Strip the ":\" suffix of a drive root
						int driveEnd = name.lastIndexOf(":\\");
						if (driveEnd >= 0)
							name = name.substring(0, driveEnd);
					}
					// The result is "grandparent / parent", so C:\Pictures\Trip\a.jpg gives
					// "Pictures / Trip".
					name += " / " + parent.getName();
				} else {
					// A file whose parent is a root gets only the parent's name. A file with no
					// parent gets an empty string.
					name = parent.getName();
				}
			}
		}
		return name;
	}

	/**
	 * Return height
	 * 
	 * @return an int representing the height
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Return width
	 * 
	 * @return an int representing the width
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Set height
	 * 
	 * @param height
	 *            the amount of height
	 */
	public final void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Set width
	 * 
	 * @param width
	 *            the amount of width
	 */
	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Copy another instance attributes to this one
	 * 
	 * @param reference
	 *            the other ImageMediaReference instance
	 */
	public final void copyAttributes(ImageMediaReference reference) {
		// Folder is computed only in the constructor, so it must be copied alongside the base
		// attributes.
		super.copyAttributes(reference);
		this.folder = reference.folder;
	}

	/**
	 * Return the parent folder description of the image
	 * 
	 * @return a String representing the folder
	 * 
	 */
	public final String getFolder() {
		return folder;
	}

	public void extractAttachedPicture(String pictureName) {
				
	}
	
	/**
	 * Return mime type
	 * 
	 * @return a String representing the mime-type
	 */
	public String getMimeType() {
		
		// Matching is on the file extension, not on the type name; other extensions give null.
		String extensionName = getFileExt();
		
		String mimeType = null;
		
		if (extensionName.equalsIgnoreCase("jpeg") || extensionName.equalsIgnoreCase("jpg"))
			mimeType = "image/jpeg";
		if (extensionName.equalsIgnoreCase("gif"))
			mimeType = "image/gif";
		if (extensionName.equalsIgnoreCase("bmp"))
			mimeType = "image/bmp";
		if (extensionName.equalsIgnoreCase("png"))
			mimeType = "image/png";
		if (extensionName.equalsIgnoreCase("tiff"))
			mimeType = "image/tiff";
			
		return mimeType;		
	}
}
