/*
 * Wraps a native library for finding a connected device by vendor and product id, and for listing,
 * transferring, copying, moving, renaming, deleting and creating files and folders on it. It also
 * builds playlists and formats drives. The static initializer tries to load the library once,
 * except on Mac, and leaves loaded true only if the library reports the expected version. The
 * wrappers return false, null or an empty array without calling native code when it is not loaded.
 * Native failures are caught in each call, stack traces are printed and ExceptionJNI causes go to
 * MessageStack, so callers see only the return value. format instead throws
 * ExceptionCantFormatDevice.
 */
package com.galretia.utils;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.datadispatcher.WinCEFile;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;

import java.util.HashMap;

/**
 * Static utility class wrapping the native Windows CE driver library
 */
public final class WinCELib {

	/**
	 * System.loadLibrary maps this base name to the platform's file name, such as dd-wincelib.dll
	 * on Windows.
	 */
	private final static String WINCELIB = "dd-wincelib";
	/**
	 * The exact string win32GetDllVersion must return for loaded to stay true.
	 */
	private final static String WINCE_DLL_VERSION = "DDWINCEDLLRELEASE";

	/**
	 * Stays false on Mac, where the library is never loaded.
	 */
	private static boolean loaded = false;
	
	static {
		if (!SystemProperties.isMac()) {
			try {
				// Set before loading and cleared by each failure path below: a wrong version, a
				// missing library or any other exception.
				loaded = true;
				System.loadLibrary(WINCELIB);
				
				// On a version mismatch the library stays linked in the JVM, but loaded=false
				// makes every wrapper return early.
				final String dllVersion = win32GetDllVersion();
				if (dllVersion == null || !dllVersion.equals(WINCE_DLL_VERSION)) {
					loaded = false;
					MessageStack.getInstance().addText("WARNING: we are trying to link against the wrong version of MTP library! ( (" + WINCELIB + "=" + dllVersion + ") <> " + WINCE_DLL_VERSION + ")");
				} else {
					MessageStack.getInstance().addText(WINCELIB + ".dll successfully loaded in version " + WINCE_DLL_VERSION);
				}
			} catch (UnsatisfiedLinkError e) {
				loaded = false;
				e.printStackTrace();
			} catch (Exception e) {
				loaded = false;
				e.printStackTrace();
			}
		}		
	}

	private WinCELib() {
		//don't instantiate me please
	}

	public static boolean isLoaded() {
		return loaded;
	}
	
	
	/**
	 * @return true if the device defined by infos is connected
	 */
	public static boolean findDevice(String driverFile, USBInfo infos) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			// Null info, or info with either id at -1, counts as not found without a native call.
			if (infos == null || !infos.isValid()) return false;
			result = win32FindDevice(infos.getVid(), infos.getPid());
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;		
	
	}
	
	/**
	 * Delegates to findDevice, so the same null, invalid-id and not-loaded rules apply.
	 */
	public static boolean isConnected(String driverFile, USBInfo infos) {
		return findDevice(driverFile, infos);		
	}

	/**
	 * Lists the files of the given folder and sets the full path of each one.
	 * 
	 * @param rootfolder
	 *            the folder to list
	 * @return the files found, or null on failure
	 */
	public static WinCEFile[] listFiles(String rootfolder, boolean recursive, boolean oldListing, boolean reset) {
		if (!isLoaded()) return null;

		WinCEFile[] result = null;
		try {
			// The native call receives a wildcard pattern. For example, "\Music" becomes
			// "\Music\*.*", and a returned "a.mp3" then gets the path "\Music\a.mp3".
			result = win32ListFiles(rootfolder + "\\*.*", recursive, oldListing, reset);
			if(result!=null) {
				for (int i = 0; i < result.length; i++) {
					result[i].setPath(rootfolder + "\\" + result[i].getName());
				}
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;		
	}

	public static WinCEFile[] listFolders(String path) {
		if (!isLoaded()) return null;

		WinCEFile[] result = null;
		try {
			// The path is passed as given, with no wildcard appended and no paths set on the
			// results. Null means not loaded or a failure.
			result = win32ListFolders(path);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static WinCEFile[] listFilesOnly(String path) {
		if (!isLoaded()) return null;

		WinCEFile[] result = null;
		try {
			// Like listFolders, the path is passed unchanged and null covers both not loaded and
			// failure.
			result = win32ListFilesOnly(path);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
		
	}

	
	/**
	 * Unlike the other listings, this never returns null: not loaded, any failure and a null
	 * native result all give an empty array. Errors go to MessageStack instead of being printed.
	 */
	public static WinCEFile[] getRoots(HashMap<String, String> rootsParms) {
		if (!isLoaded()) return new WinCEFile[0];
		
		WinCEFile[] result = null;
		try {
			// Forward slashes are turned into backslashes only for the native query. Each returned
			// root's path is built from the unconverted value with a leading backslash, so
			// "Storage/Card" is queried as "Storage\Card" and stored as "\Storage/Card".
			String rootPath = rootsParms.get("WINCE.RootPath");
			result = win32GetRoots(rootPath.replace("/", "\\"));
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
					result[i].setPath("\\" + rootPath);
				}
			}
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
			return new WinCEFile[0];
		}
	}
	

	/**
	 * Transfers the sourceFile into the destination folder.
	 * 
	 * @param sourceFile
	 *            is the full path of the Local File to transfer.
	 * @param destinationFolder
	 *            is the destination where to put the file.
	 * @param fileName
	 *            is the name of the Destination File inside destinationFolder.
	 */
	public static boolean transferFile(String sourceFile, String destinationFolder, String fileName, JNIProgress pnProgress) {
		if (!isLoaded()) return false;
		
		boolean result = false;
		try {
			// The native side receives both the folder and the full target path, folder + "\" +
			// fileName. Progress goes through pnProgress.
			result = win32TransferFile(sourceFile, destinationFolder, destinationFolder + "\\" + fileName, pnProgress);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;		
	
	}

	public static boolean fileExist(String path) {
		if (!isLoaded()) return false;
		
		boolean result = false;

		try {
			// False covers both a missing file and a failed query, so callers cannot tell the two
			// apart.
			result = win32FileExist(path);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;

	}

	public static boolean renameFile(String sourcePath, String destPath) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			result = win32RenameFile(sourcePath, destPath);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean deleteFile(String path, boolean recursive, boolean store) {
		if (!isLoaded()) return false;
		
		boolean result = false;
		try {
			// The flags are passed in order to the native recursive and store parameters. False
			// means either refusal or error.
			result = win32DeleteFile(path, recursive, store);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean createFolder(String path) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			// Uses the one-argument native overload; createNewFolder uses the two-argument one.
			result = win32CreateFolder(path);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Copies a file into another folder.
	 * 
	 * @param source
	 *            file to copy to the destination folder
	 * @param destination
	 *            destination folder
	 * @param task
	 *            (optional) update task GUI progress bar
	 */
	public static boolean copyFile(WinCEFile source, WinCEFile destination, AbstractFilesTask task) {
		if (!isLoaded()) return false;

		// The task is optional here. Progress is reported with a total of 2, and the file index
		// advances before the copy, so the count moves even if the copy fails.
		if (task != null) {
			task.progress(source.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
		}
		
		boolean result = false;
		String tempFolder = SystemProperties.getInstance().getTempPath();
		String tempfile = FileHelper.ensureLastFSEP(tempFolder) + source.getName();
		try {
			// The target path is the destination folder plus the source's name. The source's
			// directory flag is passed along to the native copy.
			result = win32CopyFile(source.getAbsolutePath(), destination.getAbsolutePath() + "\\" + source.getName(), source.isDirectory());
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean moveFile(WinCEFile source, WinCEFile destination, boolean replace, AbstractFilesTask task) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			
			// Unlike copyFile, task must be non-null here. A null task ends in the generic catch
			// and returns false before any move is attempted.
			task.progress(source.getName(), task.getIndexCurrentFile(), 2);
			task.incIndexCurrentFile();
			
			String dest = destination.getAbsolutePath() + "\\" + source.getName();
			result = win32MoveFile(source.getAbsolutePath(), dest);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static void updateCache() {
		if (!isLoaded()) return;

		try {
			// Errors are only logged, so callers get no sign that the refresh failed.
			win32UpdateCache();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static USBInfo getDeviceByVidPid() {
		if (!isLoaded()) return null;
		
		USBInfo result = null;
		try {
			// The USBInfo is built by native code. Null means not loaded, an error, or whatever
			// the native side returned.
			result = win32GetDeviceVidPid();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = null;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static boolean createNewFolder(String path, String driverID) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			// Calls the two-argument native overload, whose parameters are a parent path and a new
			// folder name.
			result = win32CreateFolder(path, driverID);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates a playlist; the path is split on "/" before being passed to the native layer.
	 */
	public static boolean createPlaylist(int type, String path, String name, String[] songs) {
		if (!isLoaded()) return false;

		boolean result = false;
		try {
			String[] pathTokens = null;

			// A null or empty path returns false before any native call.
			if (path == null || path.length() <= 0) return result;
			// A path without "/" becomes a one-element array; otherwise it is split, so
			// "Music/Lists" gives ["Music", "Lists"]. String.split drops trailing empty strings,
			// so "Music/" gives ["Music"] and "/" alone gives an empty array, which the length
			// check below rejects.
			if (!path.contains("/")) {
				pathTokens = new String[1];
				pathTokens[0] = path;
			} else {
				pathTokens = path.split("/");
			}

			if (pathTokens == null || pathTokens.length <= 0) return result;

			result = win32CreatePlaylist(type, pathTokens, name, songs);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = false;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static String getPathForWPDDeviceVidPid(USBInfo infos) {
		if (!isLoaded()) return null;

		String result = null;
		try {
			// infos must be non-null: a null ends in the generic catch and yields null.
			result = win32GetPathForWPDDeviceVidPid(infos.getVid(), infos.getPid());
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = null;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static String getPathForWPDDeviceConfFile(String driverFile) {
		if (!isLoaded()) return null;
		
		String result = null;
		try {
			// Returns the native result for the given driver file, or null when not loaded or on
			// any error.
			result = win32GetPathForWPDDeviceConfFile(driverFile);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			result = null;
		} catch (ExceptionJNI e) {
			e.printStackTrace();
			MessageStack.getInstance().addText(e.getMessageInfo().getCause());
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;		
	}

	public final static char TOTALSPACE = 0;

	public final static char FREESPACE = 1;

	/**
	 * On Mac this always throws with an unsupported-feature message. Elsewhere it throws when the
	 * library is not loaded, or when the native format returns false or fails. Only an
	 * ExceptionJNI supplies a cause text; otherwise the cause stays empty.
	 */
	public static void format(int driveIndex, JNIProgress progress) throws ExceptionCantFormatDevice {
		if (SystemProperties.isMac()) {
			ExceptionCantFormatDevice e = new ExceptionCantFormatDevice();
			e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002", LocaleMessageManager
					.getInstance().getMessage("$err.FormatError"), LocaleMessageManager.getInstance().getMessage(
					"$ui.UnsupportedFeature")));
			throw e;
		} else {

			boolean bOk = false;
			String sCause = "";
			if (isLoaded()) {
				try {
					// Progress is reported through the given JNIProgress during the native format.
					bOk = win32FormatDisk(driveIndex, progress);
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
			}
			if (!bOk) {
				ExceptionCantFormatDevice e = new ExceptionCantFormatDevice();
				e.setMessageInfo(new MessageInfo(2, "ERR-DD-FSI002", LocaleMessageManager
						.getInstance().getMessage("$err.FormatError"), sCause));
				throw e;
			}
		}
	}

	/**
	 * Native entry points are resolved from the loaded library when first called. Every one except
	 * this version query declares ExceptionJNI, which the wrappers catch.
	 */
	private native static String win32GetDllVersion();
	
	private static native USBInfo win32GetDeviceVidPid() throws ExceptionJNI;

	private native static boolean win32FindDevice(int vendorId,int productId) throws ExceptionJNI;
	
	private static native WinCEFile[] win32ListFiles(String path, boolean recursive, boolean oldListing, boolean reset) throws ExceptionJNI;

	private static native WinCEFile[] win32ListFolders(String path) throws ExceptionJNI;

	private static native WinCEFile[] win32ListFilesOnly(String path) throws ExceptionJNI;
	
	private static native WinCEFile[] win32GetRoots(String rootPath) throws ExceptionJNI;

	private static native boolean win32TransferFile(String sourceFile, String destinationFolder, String destinationPath,
			JNIProgress pnProgress) throws ExceptionJNI;

	private static native boolean win32FileExist(String path) throws ExceptionJNI;

	private static native boolean win32RenameFile(String sourcePath, String destPath) throws ExceptionJNI;

	private static native boolean win32DeleteFile(String path, boolean needConfirm, boolean folder) throws ExceptionJNI;

	private static native boolean win32CreateFolder(String path) throws ExceptionJNI;

	private static native boolean win32MoveFile(String source, String dest) throws ExceptionJNI;

	private static native boolean win32CopyFile(String source, String dest, boolean isDir) throws ExceptionJNI;

	/**
	 * The overload taking a parent path and a new folder name, used only by createNewFolder.
	 */
	private static native boolean win32CreateFolder(String parentPath, String newDirName) throws ExceptionJNI;

	private static native void win32UpdateCache() throws ExceptionJNI;
	
	private static native String win32GetPathForWPDDeviceVidPid(int vendorId,int productId) throws ExceptionJNI;
	
	private static native String win32GetPathForWPDDeviceConfFile(String driverFile) throws ExceptionJNI;

	private static native boolean win32FormatDisk(int driveIndex, JNIProgress handler) throws ExceptionJNI;

	/**
	 * Receives the playlist location already split into path segments by createPlaylist.
	 */
	private static native boolean win32CreatePlaylist(int type, String[] path, String name, String[] songs)
			throws ExceptionJNI;
	
}
