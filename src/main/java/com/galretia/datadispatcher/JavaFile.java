package com.galretia.datadispatcher;

import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * IFile over java.io.File. setName changes only the name shown by getName, never the name on disk.
 */
public final class JavaFile implements IFile {

	private File pFile;
	private static char separatorChar = File.separatorChar;
	private String name = null;
	private String[] hiddenPaths;
	/**
	 * Default filters reject only entries that File.isHidden() reports. setHiddenPaths replaces
	 * all three filters.
	 */
	private FileFilter filesAndFoldersFilter = new FileFilter() {
		public boolean accept(File file) {
			return filesAndFoldersFilterAccept(file);		
		}
	};
	private FileFilter filesOnlyFilter = new FileFilter() {
		public boolean accept(File file) {
			return filesOnlyFilterAccept(file);		
		}
	};
	private FileFilter foldersFilter = new FileFilter() {
		public boolean accept(File file) {
			return foldersFilterAccept(file);		
		}
	};
	
	public JavaFile() {
	}

	public JavaFile(String filepath) {
		pFile = new File(filepath);
	}

	private JavaFile(File original) {
		pFile = original;
	}

	public JavaFile[] listFiles() {
		return list(filesAndFoldersFilter);	
	}

	public JavaFile[] listAllFilesAndFolders() {
		return list(null);
	}

	public JavaFile[] listOnlyFiles() {
		return list(filesOnlyFilter);
	}

	public JavaFile[] listFolders() {
		return list(foldersFilter);
	}

	/**
	 * Implements all possible list feature
	 */
	private JavaFile[] list(FileFilter fileFilter) {
		// Returns null, never an empty array, for an empty, unreadable or non-directory entry;
		// callers must check for null.
		File[] files;
		if (fileFilter == null) {
			files = pFile.listFiles();
		} else {
			files = pFile.listFiles(fileFilter);
		}
		if (files != null && files.length > 0) {
			JavaFile[] ret = new JavaFile[files.length];
			for (int i = 0; i < files.length; i ++) {
				ret[i] = new JavaFile(files[i]);
				// Passing hiddenPaths down makes nested listings filter the same way. Even a null
				// value swaps in the rebuilt filters, so a child's listOnlyFiles() rejects names
				// starting with "." while a parent still using the defaults does not.
				ret[i].setHiddenPaths(hiddenPaths);
			}
			return ret;
		} else {
			return null;
		}
	}

	public File getData() {
		return pFile;
	}

	public static char getSeparatorChar() {
		return separatorChar;
	}

	public boolean isDirectory() {
		return pFile.isDirectory();
	}

	public boolean isHidden() {
		return pFile.isHidden();
	}

	public String getAbsolutePath() {
		return pFile.getAbsolutePath();
	}
	
	public String getName() {
		if (name == null) {
			return pFile.getName();
		} else {
			return name;
		}
	}

	public long length() {
		return pFile.length();
	}

	public Date lastModified() {
		return new Date(pFile.lastModified());
	}

	public boolean rename(String newName) {
		String oldPath = pFile.getAbsolutePath();
		// Keeps everything up to and including the last separator: "/espaces/foo.txt" becomes
		// "/espaces/", and "bar.doc" is appended.
		oldPath = oldPath.substring(0, 1 + oldPath.lastIndexOf(separatorChar));
		File ret = new File(oldPath + newName);
		if (ret != null && pFile.renameTo(ret)) {
			// pFile changes only on success; after a failed rename it still points to the old
			// file.
			pFile = ret;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Children go first because a directory must be empty before File.delete() succeeds. Child
	 * results are discarded, and one undeleted child makes this return false.
	 */
	public boolean delete(AbstractFilesTask task) {
		if (pFile.isDirectory()) {
			delete(pFile.listFiles(), task);	
		}
		if (task != null) {
			// Every deleted entry, nested ones included, advances the task index by one, so the
			// expected total must count all of them.
			task.progress(pFile.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile(); // delete file
		}
		return pFile.delete(); // default action
	}
	
    private void delete(File[] f, AbstractFilesTask task){
    	if(f != null){
    		for(int i=0; i<f.length; i ++){
    			if(f[i].isDirectory()){ 
    				delete(f[i].listFiles(), task); 
    			}
				if (task != null) {
					task.progress(f[i].getName(), task.getIndexCurrentFile(), 2);
					task.incIndexCurrentFile(); // delete file or empty folder
				}
    			f[i].delete();
     		}
    	}
    }
	
	public IFile move(IFile destination, AbstractFilesTask task) {
		if (task != null) {
			// Progress is reported before the attempt, so a failed move still advances the index.
			task.progress(getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile(); // move done per file
		}
		// The destination must be a JavaFile, or the cast throws ClassCastException. renameTo
		// returns false instead of throwing, and then null is returned.
		File destF = ((JavaFile) destination).getFile();
		File tmp = new File(destF, pFile.getName());
		if (tmp != null && pFile.renameTo(tmp)) {
			pFile = tmp;
			return this;
		} else {
			return null;
		}
	}

	private File getFile() {
		return pFile;
	}

	public IFile copy(IFile destination, AbstractFilesTask task) {
		JavaFile ret;
		// progression
		if (task != null) {
			task.progress(pFile.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile(); // copy per file
		}
		// filtered copy
		String dest = destination.getAbsolutePath();
		dest = FileHelper.ensureLastFSEP(dest);
		String filePathName = dest + pFile.getName();
		File f = new File(filePathName);
		// An existing file at the target stops the copy with null. An existing folder is reused,
		// and the contents are merged into it.
		if (f.exists()) {
			if (!isDirectory()) {
				// avoid overwrite
				return null;
			}
		}
		
		File destF = ((JavaFile) destination).getFile();
		File tmp = new File(destF, pFile.getName());
		if (isDirectory()) {
			try {
				if (!f.exists()) {
					if (!isDirectory()) {
						// Never reached: the entry is a directory here
						if (!f.createNewFile()) return null;
					} else {
						if (FileHelper.checkAndCreate(f.getAbsolutePath()) == null) {
							return null;
						}
					}
				}
				// Uses the listing filter, so hidden entries and hiddenPaths matches are not
				// copied.
				JavaFile[] fileList = listFiles();
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) {
						// Child results are not checked here; the folder is returned whenever it
						// exists.
						fileList[i].copy(new JavaFile(tmp), task);
					}
				}
				ret = new JavaFile(tmp);
				return ret;
	
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// Copy simple file
			FileChannel srcChannel = null;  
		    FileChannel dstChannel = null;  
			try {
				srcChannel = new FileInputStream(pFile).getChannel();
				dstChannel = new FileOutputStream(tmp).getChannel();
				long size = srcChannel.size();
	            long position = 0;
	            // transferTo may move fewer bytes than requested, so the loop continues from the
	            // new position. Stopping on a zero result prevents an endless loop.
	            while (position < size) {
	            	long transferred = srcChannel.transferTo(position, size - position, dstChannel);
	            	if (transferred <= 0) {
	            		break;
	            	}
	            	position += transferred;
	            }
	            ret = new JavaFile(tmp);
			}
			catch (FileNotFoundException e) {
				ret = null;
			} catch (IOException ex) {
				ret = null;
			} finally {
				// A failing close() returns null even when all bytes were transferred.
				try {
					if (srcChannel != null) srcChannel.close();
					if (dstChannel != null) dstChannel.close();
				} catch (IOException exx) {
					return null;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Overloaded method.
	 * 
	 * Copy of file onto a file system. If the file already exists, it will be overwritten
	 * when overwrite is true.
	 * 
	 * @see IFile#copy(IFile, ProgressIndicator, boolean, boolean)
	 * 
	 * @param destination the file or folder pointing to a valid file or folder
	 * @param overwrite true if overwrite is authorized on overlapping files
	 */
	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite) {
		// Native copy is allowed here, but native copy also needs skipped overall progress or
		// per-file progress. Both are false in this overload, so it always takes the Java copy.
		return copy(destination, progressBar, overwrite, false/*progress*/, false/*perfile*/, true/*nativefirst*/);
	}

	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite, boolean skipOverallProgress) {
		return copy(destination, progressBar, overwrite, skipOverallProgress, false/*perfile*/, true/*nativefirst*/);
	}

	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar, boolean overwrite) {
		return copy(destination, progressBar, overwrite, false/*progress*/, progressPerFile, true/*nativefirst*/);
	}

	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar, boolean overwrite, boolean useNativeCopy) {
		return copy(destination, progressBar, overwrite, false/*progress*/, progressPerFile, useNativeCopy);
	}

	/**
	 * Copy this file or folder into the destination folder.
	 * 
	 * @param destination the file or folder pointing to a valid file or folder
	 * @param overwrite true if overwrite is authorized on overlapping files
	 * @param skipOverallProgress indicate if internal progression should not be advanced
	 * @param perFileProgress indicate that a % progress is asked for each file
	 * @param useNativeCopy allow the native copy on Windows when the overall progress is
	 *       skipped or a per file progress is asked
	 * @return the copied file or folder, or null if the copy failed or was interrupted
	 */
	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite, 
			boolean skipOverallProgress, final boolean perFileProgress, boolean useNativeCopy) {
		
		// Notify this overall progressing root
		if (progressBar != null && !skipOverallProgress) {
			// With skip and per-file progress both off, a file gets two progressInc calls (here
			// and in the finally) and a folder gets one. A folder holding two files gives 1 + 2 +
			// 2 = 5 calls.
			if (!perFileProgress) {
				progressBar.progressInc(1);
			}
		}
		
		// filtered copy
		String dest = destination.getAbsolutePath();
		dest = FileHelper.ensureLastFSEP(dest);
		String filePathName = dest + pFile.getName();
		File f = new File(filePathName);
		if (f.exists()) {
			// When overwrite is false, an existing file is left in place and the copy below still
			// targets the same path.
			if (!isDirectory() && overwrite) {
				// allow file overwrite
				if (!f.delete()) {
					return null;
				}
			}
		}
		
		File destF = ((JavaFile) destination).getFile();
		File tmp = new File(destF, pFile.getName());
		if (isDirectory()) {
			try {
				if (!f.exists()) {
					if (!isDirectory()) {
						// Never reached: the entry is a directory here
						if (!f.createNewFile()) return null;
					} else {
						if (FileHelper.checkAndCreate(f.getAbsolutePath()) == null) {
							return null;
						}
					}
				}
				boolean childFailed = false;
				JavaFile[] fileList = listFiles();
				if (fileList != null && fileList.length > 0) {
					// Stops before the next child once the bar reports an interruption. With a
					// null bar it never stops early.
					for (int i = 0; i < fileList.length && (progressBar == null || !progressBar.isInterrupted()); i++) {
						if (fileList[i].copy(new JavaFile(tmp), progressBar, overwrite, skipOverallProgress, perFileProgress, useNativeCopy) == null) {
							childFailed = true;
						}
					}
				}
				
				// Detect break in recursive loop
				if (progressBar != null && progressBar.isInterrupted()) {
					return null;
				}
				
				// One failed child makes the whole folder copy return null. Children already
				// copied remain at the destination.
				if (childFailed) {
					return null;
				}
				
				return new JavaFile(tmp);
	
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else if (useNativeCopy && 
				SystemProperties.isWindows() &&
				(skipOverallProgress || perFileProgress)) {
			JNIProgress jniProgress = new JNIProgress() {				
				public void progress(int index, int total) {
					if (progressBar != null && !perFileProgress) {
						// Converts a step count to a percentage: step 3 of 12 gives 25. If total
						// is 0, a nonzero index gives Long.MAX_VALUE and 0/0 gives 0.
						progressBar.progress(pFile.getName(), (long) ((((double)index) / total) * 100), 1);
					}
				}
				
				public void progress(int percent, int index, int total) {
					// Ignore this call if asked to display a per file progress view
					if (!perFileProgress) {
						progress(index, total);
					}
				}
				
				// Byte-based and file-name callbacks are ignored. The parameter names do not
				// follow the interface; positions match JNIProgress.progress(long, long, long,
				// long, int).
				public void progress(long progression, long total, long percent,
						long progressionCurrentFile, int totalCurrentFileProgress) {
				}
				
				public void progress(String currentFileName, int percent) {
				}

				@Override
				public boolean isInterrupted() {
					if (progressBar != null) {
						return progressBar.isInterrupted();
					} else {
						return false;
					}
				}
			};
			
			// Here we shall do a native copy of a file
			try {
				DiskProperties.copyFile(pFile.getAbsolutePath(), 
						tmp.getAbsolutePath(), jniProgress);
			} catch (ExceptionCantCopyFile e) {
				// Copy errors and interruptions both return null, so callers cannot tell them
				// apart.
				return null;
			} catch (ExceptionInterrupt e) {
				return null;
			} finally {
				// Ask to draw 100% progression
				if (progressBar != null) {
					progressBar.progressInc(pFile.getName(), 1);
				}
			}
		} else {
			// Here we shall do a Java copy of a file
			try {
				FileHelper.standardCopy(pFile.getAbsolutePath(), tmp.getAbsolutePath(), 
						progressBar, perFileProgress);
			} catch (ExceptionCantCopyFile e) {
				return null;
			} catch (ExceptionInterrupt e) {
				return null;
			} finally {
				// Ask to draw 100% progression
				if (progressBar != null) {
					progressBar.progressInc(1);
				}
			}
		}

		return new JavaFile(tmp);

	}

	public IFile createNewFolder(String name) {
		// Returns null for a non-directory, a null or empty name, or an existing target; an
		// existing folder is never reused.
		if (isDirectory() && name != null && name.length() != 0) {
			String newFolderName = FileHelper.ensureLastFSEP(getAbsolutePath());
			newFolderName += name;
			if (!FileHelper.fileExist(newFolderName)) {
				String f = FileHelper.checkAndCreate(newFolderName);
				if (f != null) {
					// The returned folder does not inherit hiddenPaths, so its listings use the
					// default filters.
					return new JavaFile(new File(newFolderName));
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			// Not a directory or no folder name
			return null;
		}
	}

	public void setName(String newName) {
		name = newName;
	}

	private boolean filesAndFoldersFilterAccept(File file) {
		if (!file.isHidden()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean filesOnlyFilterAccept(File file) {
		if (!file.isHidden() && !file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean foldersFilterAccept(File file) {
		if (!file.isHidden() && file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Set the list of hidden paths and rebuild the list filters accordingly.
	 * 
	 * @param paths the list of paths that are hidden or null if none
	 */
	public void setHiddenPaths(final String[] paths) {
		hiddenPaths = paths;
		// The filters capture the array reference, so later changes to its elements change what
		// they reject.
		filesAndFoldersFilter = new FileFilter() {
			public boolean accept(File file) {

				// Same check as filesAndFoldersFilterAccept
				if (!filesAndFoldersFilterAccept(file)) {
					return false;
				}
				
				// Our custom filter
				if (file.isHidden()) {
					return false;
				}
				// A match is a trailing path suffix: "tmp" hides every entry named tmp at any
				// depth, while "music/tmp" hides only that pair. Names starting with "." are
				// rejected only when paths is non-empty.
				if (paths != null && paths.length > 0) {
					for (int i = 0; i < paths.length; i ++) {
						// Reject hidden paths and unix hidden files
						if (file.getAbsolutePath().endsWith(File.separator + paths[i])
								|| file.getName().startsWith(".")) {
							return false;
						}
					}
				}
				
				return true;
			}
		};
		filesOnlyFilter = new FileFilter() {
			public boolean accept(File file) {
				// Same check as filesOnlyFilterAccept
				if (!filesOnlyFilterAccept(file)) {
					return false;
				}
				
				if (file.isHidden()) {
					return false;
				}
				// The files-only filter always rejects names starting with "." and never consults
				// hiddenPaths.
				if (file.getName().startsWith(".")) {
					return false;
				}
				return true;
			}
		};
		foldersFilter = new FileFilter() {
			public boolean accept(File file) {
				// Same check as foldersFilterAccept
				if (!foldersFilterAccept(file)) {
					return false;
				}
				
				// Our custom filter
				if (file.isHidden()) {
					return false;
				}
				// Must be a directory already
				if (file.isDirectory()) {
					if (paths != null && paths.length > 0) {
						for (int i = 0; i < paths.length; i ++) {
							// Reject hidden paths and unix hidden folders
							if (file.getAbsolutePath().endsWith(File.separator + paths[i])
									|| file.getName().startsWith(".")) {
								return false;
							}
						}
					}
					return true;
				} else {
					return false;
				}
			}
		};
	}
	
	/**
	 * Recursively compute the total size of a file or folder
	 */
	private long getLengthRecurse(JavaFile file) {
		long ret = 0;
		if (file.isDirectory()) {
			// Unfiltered, so hidden entries and hiddenPaths matches count toward the size.
			JavaFile[] list = file.list(null); // no filter
			if (list != null && list.length > 0) {
				for (JavaFile f : list) {
					ret += getLengthRecurse(f);
				}
			}
		} else {
			ret += file.length();
		}
		return ret;
	}

	public long getLength() {
		return getLengthRecurse(this);
	}

	private long getFileCountRecurse(JavaFile file) {
		long ret = 0;
		if (file.isDirectory()) {
			JavaFile[] list = file.list(null); // no filter
			// An empty or unreadable folder counts as zero, and folders themselves never count: a
			// folder with two files and one empty subfolder gives 2.
			if (list == null) return ret;
			for (int i = 0; i < list.length; i ++) {
				ret += getFileCountRecurse(list[i]);
			}
		} else {
			ret += 1;
		}
		return ret;
	}
	
	public long getFileCount() {
		return getFileCountRecurse(this);
	}
}
