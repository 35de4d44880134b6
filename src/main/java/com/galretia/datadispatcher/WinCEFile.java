package com.galretia.datadispatcher;

import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DateHelper;
import com.galretia.utils.WinCELib;

import java.text.ParseException;
import java.util.Date;

/**
 * A file or folder of a Windows CE device. The entries are created and filled by the
 * natives of {@link WinCELib}, and each operation is mapped onto WinCELib. Windows CE
 * devices and their native library are only reachable on Windows: elsewhere WinCELib is
 * not loaded and every operation answers "not done".
 */
public final class WinCEFile implements IFile {
	private static final String SEPARATOR = "\\";

	private String name = "";
	private long size = 0;
	private Date date = null;
	private boolean directory = false;
	private String path = null;
	private String[] hiddenPaths = null;

	/**
	 * Fill the entry, as the natives do.
	 * 
	 * @param name the file name
	 * @param size the size in bytes
	 * @param date the date of last modification (ISO 8601), or null
	 * @param directory true for a folder
	 */
	public void set(String name, long size, String date, boolean directory) {
		this.name = name;
		this.size = size;
		this.directory = directory;
		if (date != null)
			try {
				this.date = DateHelper.parseISO8601(date);
			} catch (ParseException e) {
				e.printStackTrace();
				this.date = null;
			}
		else
			this.date = null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * WinCELib lists folders and files without their paths: join them to this folder.
	 */
	private WinCEFile[] withPaths(WinCEFile[] files) {
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			files[i].setPath(path + SEPARATOR + files[i].getName());
			files[i].setHiddenPaths(hiddenPaths);
		}
		return files;
	}

	@Override
	public WinCEFile[] listFiles() {
		WinCEFile[] files = WinCELib.listFiles(path, false, false, false);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].setHiddenPaths(hiddenPaths);
			}
		}
		return files;
	}

	@Override
	public WinCEFile[] listFolders() {
		return withPaths(WinCELib.listFolders(path));
	}

	@Override
	public WinCEFile[] listOnlyFiles() {
		return withPaths(WinCELib.listFilesOnly(path));
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * An entry is hidden when its path ends with one of the hidden paths.
	 */
	@Override
	public boolean isHidden() {
		if (hiddenPaths != null && path != null) {
			for (int i = 0; i < hiddenPaths.length; i++) {
				if (path.endsWith(SEPARATOR + hiddenPaths[i])) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long length() {
		return size;
	}

	@Override
	public Date lastModified() {
		return date;
	}

	@Override
	public boolean rename(String newName) {
		String newPath = path.substring(0, path.lastIndexOf(SEPARATOR) + 1) + newName;
		if (WinCELib.renameFile(path, newPath)) {
			name = newName;
			path = newPath;
			return true;
		}
		return false;
	}

	@Override
	public boolean delete(AbstractFilesTask task) {
		if (task != null) {
			task.progress(name, task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
		}
		return WinCELib.deleteFile(path, directory, directory);
	}

	@Override
	public IFile move(IFile destination, AbstractFilesTask task) {
		WinCEFile destFolder = (WinCEFile) destination;
		if (WinCELib.moveFile(this, destFolder, true, task)) {
			path = destFolder.getAbsolutePath() + SEPARATOR + name;
			return this;
		}
		return null;
	}

	@Override
	public IFile copy(IFile destination, AbstractFilesTask task) {
		WinCEFile destFolder = (WinCEFile) destination;
		if (WinCELib.copyFile(this, destFolder, task)) {
			WinCEFile newItem = new WinCEFile();
			newItem.name = name;
			newItem.size = size;
			newItem.date = date;
			newItem.directory = directory;
			newItem.setPath(destFolder.getAbsolutePath() + SEPARATOR + name);
			return newItem;
		}
		return null;
	}

	/**
	 * The progress of a copy is reported to the files task that runs it.
	 */
	private IFile copy(IFile destination, ProgressIndicator progressIndicator) {
		AbstractFilesTask task = null;
		if (progressIndicator instanceof AbstractFilesTask) {
			task = (AbstractFilesTask) progressIndicator;
		}
		return copy(destination, task);
	}

	@Override
	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite, boolean skipOverallProgress) {
		return copy(destination, progressBar);
	}

	@Override
	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar, boolean overwrite) {
		return copy(destination, progressBar);
	}

	@Override
	public IFile copy(IFile destination, boolean progressPerFile, ProgressIndicator progressBar, boolean overwrite,
			boolean useNativeCopy) {
		return copy(destination, progressBar);
	}

	@Override
	public IFile copy(IFile destination, ProgressIndicator progressBar, boolean overwrite) {
		return copy(destination, progressBar);
	}

	@Override
	public IFile createNewFolder(String folderName) {
		if (directory && folderName != null && folderName.length() != 0
				&& WinCELib.createNewFolder(path, folderName)) {
			WinCEFile newFolder = new WinCEFile();
			newFolder.set(folderName, 0, null, true);
			newFolder.setPath(path + SEPARATOR + folderName);
			newFolder.setHiddenPaths(hiddenPaths);
			return newFolder;
		}
		return null;
	}

	@Override
	public void setHiddenPaths(String[] hiddenPaths) {
		this.hiddenPaths = hiddenPaths;
	}
}
