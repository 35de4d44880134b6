/*
 * Represents an iPod library entry as an IFile. It holds a directory flag fixed at construction,
 * plus name, artist, album, title, size and media type filled through setters. Listing a directory
 * returns the flat result of IPodHelper.getAllFiles, and delete hands artist, album and title to
 * IPodHelper.deleteFile. Copy, move, rename and folder creation return null or false.
 */
package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.IPodHelper;

import java.util.Date;

public final class IPodFile implements IFile {

	private boolean directory = false; 
	private String name;
	private String mediaType = null;

	private String artist;
	private String album;
	private String title;
	private long size;
	
	public IPodFile(boolean isDirectory) {
		directory = isDirectory;
	}
	
	public boolean delete(AbstractFilesTask task) {
		// The track is identified by artist, album and title, not by name, and the task is
		// ignored.
		return IPodHelper.deleteFile(artist, album, title);
	}
	
	public String getAbsolutePath() {
		// There is no path structure, so this is null until setName is called.
		return getName();
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	public long length() {
		return size;
	}
	
	public IFile[] listFiles() {
		if (directory) {
			// A directory lists the whole library at once, the same as listOnlyFiles, while
			// listFolders returns null.
			return IPodHelper.getAllFiles();
		} else {
			return null;
		}
		
	}
	
	public IFile[] listFolders() {
		return null;
	}
	
	public IFile[] listOnlyFiles() {
		if (directory) {
			return IPodHelper.getAllFiles();
		} else {
			return null;
		}
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return artist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setLength(long size) {
		this.size = size;
	}

	public IFile copy(IFile destination, AbstractFilesTask task) {
		// Copying is not supported, and every copy overload returns null.
		return null;
	}

	public IFile copy(IFile destination, ProgressIndicator progressBar,
			boolean overwrite)
	{
		return null;
	}

	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar, boolean overwrite)
	{
		return null;
	}

	public IFile copy(IFile destination, ProgressIndicator progressBar,
			boolean overwrite, boolean skipOverallProgress)
	{
		return null;
	}

	public IFile createNewFolder(String name) {
		return null;
	}

	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar,
			boolean overwrite, boolean useNativeCopy) {
		return null;
	}

	public boolean isHidden() {
		return false;
	}

	public Date lastModified() {
		return null;
	}

	public IFile move(IFile destination, AbstractFilesTask task) {
		return null;
	}

	public boolean rename(String newName) {
		return false;
	}

	/**
	 * Hidden paths are ignored, and isHidden always returns false.
	 */
	public void setHiddenPaths(String[] hiddenPaths) {
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
}
