package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;
import com.galretia.userinterface.models.AbstractProgressTask;

import java.util.Vector;

/**
 * Abstract class for all the file oriented tasks.
 * Provides a progress bar (as the tasks commonly can take sometime to complete)
 * and several DD extensions of Java File API 
 * @see IFile
 */
public abstract class AbstractFilesTask extends AbstractProgressTask {

	/** The Java File entries corresponding to the files considered for the operations */
	protected IFile[] files;
	
	/** The destination file */
	protected IFile destFile;

	/** A file operation can have a total number of files (a directory counts as a single one 
	 * as it is possible for it to be a recursive tree) */
	private int filesCount;
	
	/** The number of files that has been processed so far */
	private int indexCurrentFile;

	/** The vector of IFiles which results from the operation processed by the Task. 
	 * e.g. for a folder copy, it would contain all the copied file instances */
	private Vector<IFile> vFiles;

	/**
	 * Instantiates a new abstract files task.
	 */
	public AbstractFilesTask() {
		// The no-argument form leaves files, destFile and the count unset. A subclass that uses it
		// must assign them itself, as RemoveFilesTask does.
		super();
		files = null;
		destFile = null;
		filesCount = 0;
		indexCurrentFile = 0;
		vFiles = new Vector<IFile>();
	}

	/**
	 * Instantiates a new abstract files task.
	 * 
	 * @param files
	 *            the file entries to be considered
	 * @param destFile
	 *            the destination file
	 */
	public AbstractFilesTask(IFile[] files, IFile destFile) {
		super();
		indexCurrentFile = 0;
		vFiles = new Vector<IFile>();
		this.files = files;
		this.destFile = destFile;
		// The count is taken once here. Later changes to the source tree are not reflected unless
		// setFilesCount or incFilesCount is called.
		filesCount = computeFilesCount(files);
	}

	/**
	 * Does operation.
	 */
	@Override
	public final void execute() {
		// This is final so that every task runs through doOperation, and subclasses cannot replace
		// execute.
		doOperation();
	}

	protected abstract void doOperation();
	
	/**
	 * Compute files count.
	 * 
	 * @return the int
	 */
	protected int computeFilesCount(IFile[] files) {
		
		// A directory counts as one plus everything under it, recursively. Example: a folder
		// holding two files, plus one loose file, gives 1 + 2 + 1 = 4. A null or empty array
		// counts 0.
		if (files != null && files.length != 0) {
			int count = 0;
			for (int index = 0; index < files.length; index++) {
				if (files[index].isDirectory())
					count = count + 1 + computeFilesCount(files[index].listFiles());
				else
					count++;
			}
			return count;
		} else
			return 0;
	}

	/**
	 * Gets the file list to handle.
	 * 
	 * @return the files
	 */
	protected final IFile[] getFiles() {
		return files;
	}

	/**
	 * Gets the dest file.
	 * 
	 * @return the destFile
	 */
	protected final IFile getDestFile() {
		return destFile;
	}

	/**
	 * Gets the files count.
	 * 
	 * @return the filesCount
	 */
	protected final int getFilesCount() {
		return filesCount;
	}

	/**
	 * Sets the files count.
	 * 
	 * @param filesCount
	 *            the filesCount to set
	 */
	protected final void setFilesCount(int filesCount) {
		this.filesCount = filesCount;
	}

	/**
	 * Incr. the files count (only the count, i.e. the files count nb. is not incremented 
	 * but the count of all the files to be processed.
	 * 
	 * @param count
	 *            the count to add to the files count.
	 */
	protected final void incFilesCount(int count) {
		filesCount = filesCount + count;
	}

	/**
	 * Gets the index (nb) of the current file being processed.
	 * 
	 * @return the indexCurrentFile
	 */
	public final int getIndexCurrentFile() {
		return indexCurrentFile;
	}

	/**
	 * Increment the index (of the current file).
	 */
	public final void incIndexCurrentFile() {
		indexCurrentFile++;
	}

	/**
	 * Gets the IFile instances vector.
	 * 
	 * @return the vFiles
	 */
	public final Vector<IFile> getVFiles() {
		return vFiles;
	}

}
