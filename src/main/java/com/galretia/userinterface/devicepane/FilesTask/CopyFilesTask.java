package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.datadispatcher.WinCEFile;
import com.galretia.utils.MTPLib;

/**
 * The Class CopyFilesTask.
 */
public final class CopyFilesTask extends AbstractFilesTask {

	/**
	 * Both flags are passed unchanged to IFile.copy. The defaults are false and true.
	 */
	private boolean progressFilePerFile = false;
	private boolean useNativeCode = true;

	/**
	 * Instantiates a new copy files task.
	 * 
	 * @param files
	 *            the files to copy
	 * @param destFile
	 *            the destination file
	 */
    public CopyFilesTask(IFile[] files, IFile destFile) {
        super(files, destFile);
    }
    
	public CopyFilesTask(IFile[] files, IFile destFile, boolean progressFilePerFile) {
        super(files, destFile);
        this.progressFilePerFile = progressFilePerFile;
    }

	public CopyFilesTask(IFile[] files, IFile destFile, boolean progressFilePerFile, boolean useNativeCode) {
        super(files, destFile);
        this.progressFilePerFile = progressFilePerFile;
        this.useNativeCode = useNativeCode;
    }

	/**
	 * Executes the task and actually doing the copy.
	 */
	@Override
	protected void doOperation() {

		IFile[] files = getFiles();
		if (files == null)
			return;
		
		IFile dest = getDestFile();
		
		/** Initialize the progress bar */
		setProgressMax(getFilesCount());
		progress(0, 0, 2);
		
		// Only the first entry's type is checked, so all entries are expected to share it, and at
		// least one entry must exist. Same-type pairs use IFile.copy and Java-to-MTP uses MTPLib.
		// Any other pairing copies nothing but still ends progress at 100.
		if (((files[0] instanceof MTPFile) && (dest instanceof MTPFile)) ||
			((files[0] instanceof JavaFile) && (dest instanceof JavaFile)) ||
			((files[0] instanceof WinCEFile) && (dest instanceof WinCEFile))) {
			for (int i = 0; i < files.length; i++) {
				if (isInterrupted())
					break;
				if (files[i] != null) {
					/** uses Generic IFile#copy() method to do the copy (see JavaFile and MTPFile implementations */
	
					IFile ret = files[i].copy(dest, progressFilePerFile, this, false, useNativeCode);
					// Only non-null results are recorded, so getVFiles lists what was actually
					// copied.
					if (ret != null)
						getVFiles().add(ret);
				}
			}
		} else if ((files[0] instanceof JavaFile) && (dest instanceof MTPFile)) {
			/** Java files copied to an MTP device go through the dedicated MTPLib routine */
			MTPLib.copyJavaFilesToMTPDevice(files, dest, getVFiles(), this, true);
		}
		
		progress(0, 100, 5);
	}

}
