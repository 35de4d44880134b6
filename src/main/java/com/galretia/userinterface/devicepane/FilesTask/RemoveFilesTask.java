package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;

/**
 * The Class RemoveFilesTask.
 */
public final class RemoveFilesTask extends AbstractFilesTask {

	/**
	 * Instantiates a new removes the files task.
	 * 
	 * @param files
	 *            the files to remove
	 */
	public RemoveFilesTask(IFile[] files) {

		super(files, null);
	}

	/**
	 * Instantiates a new removes the files task.
	 * 
	 * @param strPath
	 *            the base path
	 * @param strFiles
	 *            the files list
	 */
	public RemoveFilesTask(String strPath, String[] strFiles) {
		
		super();

		// A null or empty list leaves files null, so doOperation returns at once.
		if (strFiles == null || strFiles.length == 0)
			return;
		
		// Names are appended with no separator, e.g. "/tmp" + "a.txt" gives "/tmpa.txt". A null
		// path means the names are used as given.
		String sPath = strPath == null ? "" : strPath;

		files = new IFile[strFiles.length];
		for (int i = 0; i < strFiles.length; i++)
			files[i] = new JavaFile(sPath + strFiles[i]);

		destFile = null;
		setFilesCount(computeFilesCount(files));
	}

	/**
	 * Does the removal of the files.
	 */
	public void doOperation() {

		IFile[] files = getFiles();
		if (files == null)
			return;
		
		setProgressMax(getFilesCount());
		progress(0, 0, 2);

		for (int i = 0; i < files.length; i++) {
			if (isInterrupted())
				break;
			IFile file = files[i];
			if (file != null) {
				/** uses Generic IFile#delete() method to do the removal (see JavaFile and MTPFile implementations */
				boolean ret = file.delete(this);
				// The original entry is recorded, and only when delete reports success.
				if (ret)
					getVFiles().add(file);
			}
		}
		
		progress(0, 100, 5);
	}

}
