package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;

import java.util.Date;

/**
 * Abstract representation of a file : implemented by JavaFile, IPodFile
 */
public interface IFile {

	/**
	 * List all files and folders contained in the path passed to the
	 * constructor. Return one entry per file or folder.
	 * 
	 * @return the list of file and folders
	 */
	public IFile[] listFiles();

	/**
	 * Same as listFiles(), for a listing made for the desktop view or not.
	 * 
	 * @param isDesktopVision true if the listing is made for the desktop view
	 * @return the list of file and folders
	 */
	public default IFile[] listFiles(boolean isDesktopVision) {
		// The default ignores isDesktopVision and returns the same result as listFiles(). Neither
		// JavaFile nor IPodFile overrides it, so for them a desktop listing is the normal filtered
		// listing.
		return listFiles();
	}

	/**
	 * List only folders contained in the path passed to the constructor. Return
	 * one entry per folder
	 * 
	 * @return the list of folders
	 */
	public IFile[] listFolders();

	/**
	 * List only files contained in the path passed to the constructor. Return
	 * one entry per file
	 * 
	 * @return the list of files
	 */
	public IFile[] listOnlyFiles();

	/**
	 * Check if the entry is a folder.
	 * 
	 * @return true if it is a directory, false if it is a file
	 */
	public boolean isDirectory();

	/**
	 * Check if the entry is hidden.
	 * 
	 * @return true if it is hidden, false if it is not
	 */
	public boolean isHidden();

	/**
	 * Get the full pathname for this entry.
	 * 
	 * @return the full path name
	 */
	public String getAbsolutePath();

	/**
	 * Get the short name for this entry.
	 * 
	 * @return the file name without any path specification
	 */
	public String getName();

	/**
	 * Get the size in bytes for this entry.
	 * 
	 * @return the file size in bytes
	 */
	public long length();

	/**
	 * Get the date of last modification for this entry.
	 * 
	 * @return date the date of last modification
	 */
	public Date lastModified();

	/**
	 * Rename the current file object to the given new name. For example if the current
	 * entry is /espaces/foo.txt and the newName parameter is bar.doc after calling this
	 * method, the entry name will be /espaces/bar.doc.
	 * 
	 * @param newName the new file name, do not use a whole pathname but just the new name
	 * @return true if the rename succeeded, false otherwise.
	 */
	public boolean rename(String newName);

	/**
	 * Delete this entry. If it is a non empty folder, then destroy any file or sub folder.
	 * 
	 * @return true if it succeeded, false otherwise
	 */
	public boolean delete(AbstractFilesTask task);
	
	/**
	 * Move the current entry to a new destination folder
	 * 
	 * @param destination the parent folder to move the current file to
	 * @return the moved entry if it succeeded, null otherwise
	 */
	public IFile move(IFile destination, AbstractFilesTask task);

	/**
	 * Copy the current entry onto a new destination folder. If the current entry is a
	 * simple file, then it will just duplicate it. If it is a folder, then the full
	 * contents of this folder will be copied to the new location.
	 * 
	 * @param destination parent destination folder
	 * @return an JavaFile pointing to the new duplicated file or folder or null 
	 * 		if everything is incorrect
	 */
	public IFile copy(IFile destination, AbstractFilesTask task);

	/**
	 * Same as above but notify a given ProgressIndicator about the progress in this operation.
	 */
	public IFile copy(IFile destination, ProgressIndicator progressBar,
			boolean overwrite, boolean skipOverallProgress);
	
	/**
	 * Same as above but notify a given ProgressIndicator about the progress in this operation.
	 */
	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar,
			boolean overwrite);
	
	/**
	 * Same as above but notify a given ProgressIndicator about the progress in this operation.
	 */
	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar,
			boolean overwrite, boolean useNativeCopy);

	/**
	 * Same as above but notify a given ProgressIndicator about the progress in this operation
	 */
	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite);

	/**
	 * Ask the file to create a new subdirectory
	 * 
	 * @param name the folder name, no pathname allowed
	 * @return null if it can not be done, or an IFile object pointing to the new folder
	 */
	public IFile createNewFolder(String name);

	/**
	 * Set the list of hidden files and folders
	 * @param hiddenPaths the list of folder paths that shall be hidden
	 */
	public void setHiddenPaths(String[] hiddenPaths);
}
