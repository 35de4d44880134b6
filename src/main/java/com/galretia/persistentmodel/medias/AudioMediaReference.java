/*
 * Marks a media reference with type code 1, leaves tag loading, saving and picture extraction
 * empty, and maps its type name to a MIME string.
 */
package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;

public class AudioMediaReference extends MediaReference {
	
	AudioMediaReference(String path) {
		super(path);	
		setType(1);
	}
	
	public void loadTags(boolean thumbOnly) throws ExceptionCantParseMediaFile {
	}
	
	public void saveTags() throws ExceptionCantWriteMediaFile {
	}
	
	public void extractAttachedPicture(String pictureName) {
		
	}
	
	/**
	 * Return mime type
	 * 
	 * @return a String representing the mime-type
	 */
	public String getMimeType() {
		
		String typeName = getTypeName();
		
		String mimeType = null;
		
		// Matching ignores case, so "mp3" also gives audio/mpeg; any other name, such as "OGG",
		// returns null.
		if (typeName.equalsIgnoreCase("MP3"))
			mimeType = "audio/mpeg";
		if (typeName.equalsIgnoreCase("M4A"))
			mimeType = "audio/mp4";
		if (typeName.equalsIgnoreCase("AAC"))
			mimeType = "audio/aac";
			
		return mimeType;
	}
}
