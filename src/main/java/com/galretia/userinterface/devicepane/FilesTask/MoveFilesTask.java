package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;

/**
 * The Class MoveFilesTask.
 */
public class MoveFilesTask extends AbstractFilesTask {

	
	/**
	 * Instantiates a new move files task.
	 * 
	 * @param files
	 *            the files to be moved
	 * @param destFile
	 *            the destination file
	 */
	public MoveFilesTask(IFile[] files, IFile destFile) {
		super(files, destFile);
	}


	@Override
	protected final void doOperation() {
		
		IFile[] files = getFiles();
		if (files == null)
			return;

		IFile dest = getDestFile();
		
		setProgressMax(getFilesCount());
		progress(0, 0, 2);
		
		// Interruption is checked between top-level entries only, so a move already begun
		// finishes. Null results are not recorded.
		for (int i = 0; i < files.length; i++) {
			if (isInterrupted())
				break;
			IFile file = files[i];
			if (file != null) {
				/** uses Generic IFile#move() method to do the move (see JavaFile and MTPFile implementations */
				IFile ret = file.move(dest, this);
				if (ret != null)
					getVFiles().add(ret);
			}
		}

		progress(0, 100, 5);
	}


}
