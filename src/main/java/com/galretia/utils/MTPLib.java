package com.galretia.utils;

import com.galretia.datadispatcher.IFile;
import com.galretia.datadispatcher.JNINonSilentAcquisition;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.datadispatcher.JavaFile;
import com.galretia.datadispatcher.MTPFile;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.userinterface.devicepane.FilesTask.CopyFilesTask;

import java.util.Vector;

/**
 * Static utility class wrapping the native Windows MTP (Media Transfer Protocol) driver library.
 * <p>
 * Stand-in for a host these machines lack: an MTP device is only reachable through the native Windows
 * library (Windows Media Device Manager / DRM). When the library is absent (Linux, Mac), every method
 * answers "not done": false, -1, null or an empty result, and {@link #format(int, JNIProgress)} throws.
 */
public final class MTPLib {

	private final static String MTPLIB = "dd-mtplib";
	private final static String MTP_DLL_VERSION = "DDMTPDLLRELEASE";

	private static boolean loaded = false;

	static {
		loaded = NativeCall.load(MTPLIB, MTP_DLL_VERSION, "MTP", () -> win32GetDllVersion());
	}

	private MTPLib() {
		//don't instantiate me please
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * @return true if the device defined by infos is connected
	 */
	public static boolean findDevice(String driverFile, USBInfo infos) {
		return callNative(() -> {
			if (infos == null || !infos.isValid()) return false;
			return win32FindDevice(infos.getVid(), infos.getPid());
		}, false);
	}

	public static boolean isConnected(String driverFile, USBInfo infos) {
		return findDevice(driverFile, infos);
	}

	/**
	 * @return the USB identifiers of the MTP devices connected, or null
	 */
	public static USBInfo[] getAllMTPDevicesByVidPid() {
		return callNative(() -> win32GetAllMTPDevicesByVidPid(), null);
	}

	/**
	 * @return the device ids (as named in their configuration files) of the MTP devices connected, or null
	 */
	public static String[] getAllMTPDevicesByConfFile() {
		return callNative(() -> win32GetAllMTPDevicesByConfFile(), null);
	}

	/**
	 * @return the storage roots of the connected device, empty if none
	 */
	public static MTPFile[] getRoots() {
		if (!isLoaded()) return new MTPFile[0];

		MTPFile[] result = null;
		try {
			result = win32GetRoots();
		} catch (UnsatisfiedLinkError e) {
			MessageStack.getInstance().addText(e.getLocalizedMessage());
		} catch (ExceptionJNI e) {
			MessageStack.getInstance().addMessage(e.getMessageInfo());
		} catch (Exception e) {
			MessageStack.getInstance().addText(e.getLocalizedMessage());
		}

		if (result != null) {
			return result;
		} else {
			return new MTPFile[0];
		}
	}

	/**
	 * @param type
	 *            0 for the total space, 1 for the free space
	 * @param diskIndex
	 *            index of the storage on the device
	 * @return the space in bytes, -1 if unknown
	 */
	public static long getCapacity(char type, int diskIndex) {
		return callNative(() -> win32GetCapacity(type, diskIndex), -1L);
	}

	/**
	 * @param name
	 *            the name of the file on the device
	 * @param diskIndex
	 *            index of the storage on the device
	 * @param path
	 *            the folder to look in, null for the whole storage
	 * @return true if the file exists
	 */
	public static boolean fileExist(String name, int diskIndex, String path) {
		return callNative(() -> win32FileExist(name, diskIndex, path), false);
	}

	/**
	 * Transfers a media to the device.
	 * 
	 * @param media
	 *            the media to transfer
	 * @param diskIndex
	 *            index of the storage on the device
	 * @param destinationFolder
	 *            the folder on the device
	 * @param fileName
	 *            the name of the file on the device
	 * @param pnProgress
	 *            the progress handler
	 * @return the id of the new object on the device (greater than 0), -1 if not done
	 */
	public static int transferFile(MediaReference media, int diskIndex, String destinationFolder, String fileName, JNIProgress pnProgress) {
		return callNative(() -> win32TransferFile(media.getPath(), diskIndex, destinationFolder, fileName, pnProgress), -1);
	}

	/**
	 * Deletes a file by its name.
	 * 
	 * @param diskIndex
	 *            index of the storage on the device
	 * @param path
	 *            the folder to look in, null for the whole storage
	 * @param name
	 *            the name of the file on the device
	 * @return true if deleted
	 */
	public static boolean deleteFile(int diskIndex, String path, String name) {
		return callNative(() -> win32DeleteFile(diskIndex, path, name), false);
	}

	/**
	 * Deletes an object (file or folder) by its id.
	 * 
	 * @param id
	 *            the id of the object on the device
	 * @param task
	 *            (optional) update task GUI progress bar
	 * @return true if deleted
	 */
	public static boolean deleteFile(int id, AbstractFilesTask task) {
		return callNative(() -> {
			if (task != null) {
				task.incIndexCurrentFile();
			}
			return win32DeleteObject(id);
		}, false);
	}

	/**
	 * Creates a playlist; the path is split on "/" before being passed to the native layer.
	 */
	public static boolean createPlaylist(int diskIndex, String path, String name, String[] songs) {
		return callNative(() -> {
			String[] pathTokens = null;

			if (path == null || path.length() <= 0) return false;
			if (!path.contains("/")) {
				pathTokens = new String[1];
				pathTokens[0] = path;
			} else {
				pathTokens = path.split("/");
			}

			if (pathTokens == null || pathTokens.length <= 0) return false;

			return win32CreatePlaylist(diskIndex, pathTokens, name, songs);
		}, false);
	}

	public static void updateCache() {
		callNative(() -> {
			win32UpdateCache();
			return null;
		}, null);
	}

	public static void format(int diskIndex, JNIProgress progress) throws ExceptionCantFormatDevice {
		boolean bOk = false;
		String sCause = "";
		if (isLoaded()) {
			try {
				bOk = win32FormatStorage(diskIndex, progress);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				bOk = false;
			} catch (ExceptionJNI e) {
				e.printStackTrace();
				sCause = e.getMessageInfo().getCause();
				bOk = false;
			} catch (Exception e) {
				e.printStackTrace();
				bOk = false;
			}
		} else {
			sCause = LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature");
		}
		if (!bOk) {
			ExceptionCantFormatDevice e = new ExceptionCantFormatDevice();
			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002", LocaleMessageManager
					.getInstance().getMessage("$err.FormatError"), sCause));
			throw e;
		}
	}

	/**
	 * @param id
	 *            the id of a folder on the device
	 * @return its files and folders, or null on failure
	 */
	public static MTPFile[] listFiles(int id) {
		return callNative(() -> win32ListFiles(id), null);
	}

	/**
	 * @param id
	 *            the id of a folder on the device
	 * @return its sub folders, or null on failure
	 */
	public static MTPFile[] listFolders(int id) {
		return callNative(() -> win32ListFolders(id), null);
	}

	/**
	 * @param id
	 *            the id of a folder on the device
	 * @return its files (no folder), or null on failure
	 */
	public static MTPFile[] listFilesOnly(int id) {
		return callNative(() -> win32ListFilesOnly(id), null);
	}

	public static boolean renameFile(int id, String newName) {
		return callNative(() -> win32RenameObject(id, newName), false);
	}

	/**
	 * Creates a folder.
	 * 
	 * @param name
	 *            the name of the new folder
	 * @param parentId
	 *            the id of the parent folder on the device
	 * @return the id of the new folder, -1 if not done
	 */
	public static int createNewFolder(String name, int parentId) {
		return callNative(() -> win32CreateFolder(name, parentId), -1);
	}

	/**
	 * Copies a file into another folder of the device.
	 * 
	 * @param source
	 *            file to copy to the destination folder
	 * @param destination
	 *            destination folder
	 * @param task
	 *            (optional) update task GUI progress bar
	 * @return the id of the copy, -1 if not done
	 */
	public static int copyFile(MTPFile source, MTPFile destination, AbstractFilesTask task) {
		return copyOrMove(source, destination, false, false, task);
	}

	/**
	 * Copies a folder into another folder of the device.
	 * 
	 * @param source
	 *            folder to copy to the destination folder
	 * @param destination
	 *            destination folder
	 * @param skipExisting
	 *            true to keep the files that already exist in the destination
	 * @param task
	 *            (optional) update task GUI progress bar
	 * @return the id of the copy, -1 if not done
	 */
	public static int copyFolder(MTPFile source, MTPFile destination, boolean skipExisting, AbstractFilesTask task) {
		return copyOrMove(source, destination, false, skipExisting, task);
	}

	/**
	 * @return the new id of the moved file, -1 if not done
	 */
	public static int moveFile(MTPFile source, MTPFile destination, AbstractFilesTask task) {
		return copyOrMove(source, destination, true, false, task);
	}

	/**
	 * @return the new id of the moved folder, -1 if not done
	 */
	public static int moveFolder(MTPFile source, MTPFile destination, AbstractFilesTask task) {
		return copyOrMove(source, destination, true, false, task);
	}

	/**
	 * Copies local files and folders into a folder of the device; the copies are added to
	 * <code>copied</code>.
	 * 
	 * @param files
	 *            the local files (JavaFile) to copy
	 * @param destination
	 *            the destination folder on the device (MTPFile)
	 * @param copied
	 *            receives the copies made on the device
	 * @param task
	 *            update task GUI progress bar, asked for interrupts
	 * @param recursive
	 *            true to copy the content of the folders too
	 */
	public static void copyJavaFilesToMTPDevice(IFile[] files, IFile destination, Vector<IFile> copied, CopyFilesTask task, boolean recursive) {
		callNative(() -> {
			for (int i = 0; i < files.length && (task == null || !task.isInterrupted()); i++) {
				if (files[i] == null || !(files[i] instanceof JavaFile)) continue;

				if (task != null) {
					task.progress(files[i].getName(), task.getIndexCurrentFile(), 2);
					task.incIndexCurrentFile();
				}
				MTPFile result = win32CopyLocalToDevice(files[i].getAbsolutePath(), ((MTPFile) destination).getId(), recursive);
				if (result != null) {
					copied.add(result);
				}
			}
			return null;
		}, null);
	}

	/**
	 * Acquires the DRM license of a protected media.
	 * 
	 * @param path
	 *            the path of the media
	 * @param nonSilent
	 *            called when the license server asks for a web page to be shown
	 * @return the acquisition status (0 for success), -1 if not done
	 */
	public static int acquireLicense(String path, JNINonSilentAcquisition nonSilent) {
		return callNative(() -> win32AcquireLicense(path, nonSilent), -1);
	}

	/**
	 * Runs the DRM individualization of the host.
	 * 
	 * @param progress
	 *            the progress indicator
	 * @param path
	 *            the path of the media which needs it
	 * @return the result code (e.g. "INDIV_ERROR_NONE"), null if not done
	 */
	public static String individualization(final ProgressIndicator progress, String path) {
		return callNative(() -> win32Individualization(path, new JNIProgress() {
			public void progress(int step, int total) {
				progress.progress(1048576, (long) ((double) step / total * 100), 1);
			}

			public void progress(String currentFileName, int percent) {
			}

			public void progress(long bytes, long bytesCurrentFile, long total, long totalCurrentFile, int percent) {
			}

			public void progress(int percent, int step, int total) {
				progress.progress(1048576, percent, 1);
			}

			public boolean isInterrupted() {
				return progress.isInterrupted();
			}
		}), null);
	}

	private static int copyOrMove(MTPFile source, MTPFile destination, boolean move, boolean skipExisting, AbstractFilesTask task) {
		if (!isLoaded()) return -1;

		if (task != null) {
			task.progress(source.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
		}

		return callNative(() -> {
			if (move) {
				return win32MoveObject(source.getId(), destination.getId());
			} else {
				return win32CopyObject(source.getId(), destination.getId(), skipExisting);
			}
		}, -1);
	}

	/**
	 * A call to a native library: this one, or the disk library of {@link DiskProperties}.
	 */
	interface NativeCall<T> {
		T call() throws ExceptionJNI;

		/**
		 * Load a native library and check its version.
		 * 
		 * @param lib
		 *            the library name
		 * @param version
		 *            the version the program links against
		 * @param what
		 *            what the library is, for the log
		 * @param dllVersion
		 *            the native call answering the version of the loaded library
		 * @return is the library loaded in the right version
		 */
		static boolean load(String lib, String version, String what, NativeCall<String> dllVersion) {
			if (SystemProperties.isMac()) return false;

			try {
				System.loadLibrary(lib);

				final String loadedVersion = dllVersion.call();
				if (loadedVersion == null || !loadedVersion.equals(version)) {
					MessageStack.getInstance().addText("WARNING: we are trying to link against the wrong version of " + what + " library! ( (" + lib + "=" + loadedVersion + ") <> " + version + ")");
					return false;
				}
				MessageStack.getInstance().addText(lib + ".dll successfully loaded in version " + version);
				return true;
			} catch (UnsatisfiedLinkError e) {
				MessageStack.getInstance().addText(lib + " not loaded: " + e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Runs a call to a native library, logging its failure.
		 * 
		 * @param loaded
		 *            is the library loaded
		 * @param call
		 *            the call to run
		 * @param failed
		 *            the answer when the library is not loaded or the call fails
		 * @return the answer of the call, or <code>failed</code>
		 */
		static <T> T run(boolean loaded, NativeCall<T> call, T failed) {
			if (!loaded) return failed;

			try {
				return call.call();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (ExceptionJNI e) {
				e.printStackTrace();
				MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return failed;
		}
	}

	private static <T> T callNative(NativeCall<T> call, T failed) {
		return NativeCall.run(isLoaded(), call, failed);
	}

	private native static String win32GetDllVersion();

	private native static boolean win32FindDevice(int vendorId, int productId) throws ExceptionJNI;

	private static native USBInfo[] win32GetAllMTPDevicesByVidPid() throws ExceptionJNI;

	private static native String[] win32GetAllMTPDevicesByConfFile() throws ExceptionJNI;

	private static native MTPFile[] win32GetRoots() throws ExceptionJNI;

	private static native long win32GetCapacity(char type, int diskIndex) throws ExceptionJNI;

	private static native boolean win32FileExist(String name, int diskIndex, String path) throws ExceptionJNI;

	private static native int win32TransferFile(String sourceFile, int diskIndex, String destinationFolder, String fileName,
			JNIProgress pnProgress) throws ExceptionJNI;

	private static native boolean win32DeleteFile(int diskIndex, String path, String name) throws ExceptionJNI;

	private static native boolean win32DeleteObject(int id) throws ExceptionJNI;

	private static native boolean win32CreatePlaylist(int diskIndex, String[] path, String name, String[] songs) throws ExceptionJNI;

	private static native void win32UpdateCache() throws ExceptionJNI;

	private static native boolean win32FormatStorage(int diskIndex, JNIProgress handler) throws ExceptionJNI;

	private static native MTPFile[] win32ListFiles(int id) throws ExceptionJNI;

	private static native MTPFile[] win32ListFolders(int id) throws ExceptionJNI;

	private static native MTPFile[] win32ListFilesOnly(int id) throws ExceptionJNI;

	private static native boolean win32RenameObject(int id, String newName) throws ExceptionJNI;

	private static native int win32CreateFolder(String name, int parentId) throws ExceptionJNI;

	private static native int win32CopyObject(int id, int destinationId, boolean skipExisting) throws ExceptionJNI;

	private static native int win32MoveObject(int id, int destinationId) throws ExceptionJNI;

	private static native MTPFile win32CopyLocalToDevice(String localPath, int destinationId, boolean recursive) throws ExceptionJNI;

	private static native int win32AcquireLicense(String path, JNINonSilentAcquisition nonSilent) throws ExceptionJNI;

	private static native String win32Individualization(String path, JNIProgress progress) throws ExceptionJNI;
}
