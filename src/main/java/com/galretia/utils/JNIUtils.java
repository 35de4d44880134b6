/*
 * Loads the native library from the application launch path when the class is first used, and
 * wraps its native functions in static helpers for the proxy lookup, the user media folders, the
 * startup shortcut, CD drive access and window title lookup. The static initializer decides the
 * shared loaded flag. It clears the flag on a link failure, on any other exception, or on Windows
 * when the reported library version does not match. The public helpers that call native code check
 * that flag first. Most of them log or print any failure and return null, 0 or false.
 * akripRipTrack instead wraps the failure in ExceptionCantRipCd and throws it.
 */
package com.galretia.utils;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantRipCd;
import com.galretia.exceptions.ExceptionJNI;
import com.galretia.userinterface.cdrip.CdRipTask;

import java.io.File;
import java.io.FilenameFilter;

public final class JNIUtils {

    /**
     * Base name of the native library; System.mapLibraryName turns it into the platform file name,
     * such as dd-utils.dll on Windows.
     */
    private static final String JNIUTILSLIB = "dd-utils";
    /**
     * Exact string win32GetDllVersion must return for the loaded library to be accepted.
     */
    private static final String JNI_UTILS_DLL_VERSION = "DDUTILSDLLRELEASE";

    /**
     * Shared gate read through isLoaded(); it is true only when the load succeeded and, off Mac,
     * the version matched.
     */
    private static boolean loaded = false;

    static {
        try {
            // Set optimistically before loading; every failure path below resets it, so on Mac a
            // successful load alone leaves it true.
            loaded = true;
            // The launch path is concatenated directly with the file name, so it must already end
            // with a separator for System.load to get a valid absolute path.
            System.load(SystemProperties.getInstance().getLaunchPath() + System.mapLibraryName(JNIUTILSLIB));

            // Only non-Mac builds are version-checked; the version probe is itself a native call
            // into the library just loaded.
            if (!SystemProperties.isMac()) {
                String version = win32GetDllVersion();

                // A null or different version leaves the library linked but marks it unusable, so
                // every gated wrapper skips its native calls.
                if ((version != null) && (version.equals(JNI_UTILS_DLL_VERSION))) {
                    MessageStack.getInstance().addText("dd-utils.dll successfully loaded in version " + JNI_UTILS_DLL_VERSION + "\n");
                } else {
                    loaded = false;
                    MessageStack.getInstance().addText("WARNING: we are trying to link against the wrong version of JNIUtils library!\n");
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // Reached when the library file is missing or cannot be linked, or when the version
            // symbol is absent from it.
            loaded = false;
            e.printStackTrace();
        } catch (Exception e) {
            loaded = false;
            MessageStack.getInstance().addException(e);
        }
    }

    private JNIUtils() {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static native String win32GetDllVersion();

    private static native String win32GetProxy(String currentUrl, String bypassURLPattern);

    private static native String win32GetMyDocuments();

    private static native String win32GetMyMusic();

    private static native String win32GetMyPictures();

    private static native String win32GetMyVideo();

    private static native String win32GetDesktop();

    private static native String win32GetStartup();

    private static native String win32GetCommonStartup();

    private static native void win32CreateStartupShortcut(String manufacturerName, String productName);

    //AKRIP

    private static native String win32GetDriveName(String cdPath) throws ExceptionJNI;

    private static native String macGetDriveName(String cdPath);

    private static native long win32GetCDDBId(String drive) throws ExceptionJNI;

    private static native long macGetCDDBId(String drive);

    private static native int[] win32GetTableOfContent(String drive) throws ExceptionJNI;

    private static native int[] macGetTableOfContent(String drive);

    private static native boolean win32RipTrack(String drive, int trackNumber, String file,
                                                JNIProgress progress) throws ExceptionJNI;

    private static native String macGetFullWindowTitleByPrefix(String windowTitlePrefix);

    private static native String win32GetFullWindowTitleByPrefix(String windowTitlePrefix) throws ExceptionJNI;

    /**
     * Returns null without calling native code for a null or invalid URL, on Mac, or when the
     * library is not loaded. It also returns null when the native call fails, so callers cannot
     * tell "no proxy" apart from an error.
     */
    public static String getProxy(String currentUrl, String bypassURLPattern) {
        String result = null;
        if (currentUrl == null || (!HTTPUtils.isValidURL(currentUrl)))
            return null;
        if (SystemProperties.isMac())
            return null;

        if (isLoaded()) {
            try {
                // An empty bypass pattern is passed to native code as null, so "" and null behave
                // the same.
                if (bypassURLPattern != null && bypassURLPattern.length() == 0)
                    bypassURLPattern = null;
                result = win32GetProxy(currentUrl, bypassURLPattern);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return result;
    }

    /**
     * On Mac this resolves a folder under the user data dir without touching the native library.
     * On Windows it asks native code, and a null native result makes new File throw, which is
     * logged and yields null. Other platforms get null.
     */
    public static File getMyDocumentsFolder() {
        if (SystemProperties.isMac()) {
            return getMyStuffFolderOnMac("Documents");
        } else if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                return new File(win32GetMyDocuments());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return null;
    }

    /**
     * Same platform split as getMyDocumentsFolder, using the "Music" subfolder on Mac.
     */
    public static File getMyMusicFolder() {
        if (SystemProperties.isMac()) {
            return getMyStuffFolderOnMac("Music");
        } else if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                return new File(win32GetMyMusic());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return null;
    }

    /**
     * Same platform split as getMyDocumentsFolder, using the "Pictures" subfolder on Mac.
     */
    public static File getMyPicturesFolder() {
        if (SystemProperties.isMac()) {
            return getMyStuffFolderOnMac("Pictures");
        } else if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                return new File(win32GetMyPictures());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return null;
    }

    /**
     * Same platform split as getMyDocumentsFolder. On Mac the subfolder is "Movies", not a name
     * derived from the method.
     */
    public static File getMyVideosFolder() {
        if (SystemProperties.isMac()) {
            return getMyStuffFolderOnMac("Movies");
        } else if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                return new File(win32GetMyVideo());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return null;
    }

    /**
     * Same platform split as getMyDocumentsFolder, using the "Desktop" subfolder on Mac.
     */
    public static File getDesktopFolder() {
        if (SystemProperties.isMac()) {
            return getMyStuffFolderOnMac("Desktop");
        } else if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                return new File(win32GetDesktop());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return null;
    }

    /**
     * Appends linkName to the user application data dir after FileHelper.ensureLastFSEP. The
     * result is returned only if that folder exists, so a missing folder or a null or empty data
     * dir yields null.
     */
    private static File getMyStuffFolderOnMac(String linkName) {
        // here : MAC
        String userHome = SystemProperties.getUserApplicationDataDir();
        if (userHome != null && userHome.length() != 0) {
            userHome = FileHelper.ensureLastFSEP(userHome);
            userHome += linkName;
            if (FileHelper.folderExist(userHome))
                return new File(userHome);
        }
        return null;
    }

    /**
     * Creates a shortcut only when no per-user startup entry whose name starts with the product
     * name already exists, so repeated calls do not add duplicates. Only the per-user folder is
     * checked here, not the common one.
     */
    public static void createStartupShortcut() {
        if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            try {
                File startShortcut = getStartupShorcut(false);

                if (startShortcut == null) {
                    win32CreateStartupShortcut(SystemProperties.getInstance().getManufacturerName(), SystemProperties.getInstance().getProductName());
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
    }

    /**
     * Has no isLoaded check of its own, so callers must check it first. A native failure,
     * including a null path that makes new File throw, is logged and gives null.
     */
    private static File getStartupFolder(boolean commonStartup) {
        File startupFolder = null;
        try {
            if (commonStartup) {
                startupFolder = new File(win32GetCommonStartup());
            } else {
                startupFolder = new File(win32GetStartup());
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            MessageStack.getInstance().addException(e);
        }
        return startupFolder;
    }

    /**
     * Returns the first file in the chosen startup folder whose name begins with the product name.
     * listFiles gives null for an unreadable folder, which is handled as no match. With several
     * matches, which one is returned depends on the listing order.
     */
    private static File getStartupShorcut(boolean commonStartup) {
        File shortcutFile = null;
        File startupFolder = getStartupFolder(commonStartup);

        if (startupFolder != null) {
            File[] possibleShortcut = startupFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.indexOf(SystemProperties.getInstance().getProductName()) == 0)
                        return true;
                    return false;
                }
            });

            if (possibleShortcut != null && possibleShortcut.length > 0) {
                shortcutFile = possibleShortcut[0];
            }
        }
        return shortcutFile;
    }

    /**
     * Removes at most one matching entry from the per-user startup folder and then at most one
     * from the common one. Each deletion catches its own SecurityException, so a failure in the
     * first does not skip the second.
     */
    public static void removeStartupShortcut() {
        if (SystemProperties.isWindows() && JNIUtils.isLoaded()) {
            File startShotcut = getStartupShorcut(false);
            if (startShotcut != null) {
                try {
                    FileHelper.fileDelete(startShotcut.getAbsolutePath());
                } catch (java.lang.SecurityException e) {
                    MessageStack.getInstance().addException(e);
                }
            }

            startShotcut = getStartupShorcut(true);
            if (startShotcut != null) {
                try {
                    FileHelper.fileDelete(startShotcut.getAbsolutePath());
                } catch (java.lang.SecurityException e) {
                    MessageStack.getInstance().addException(e);
                }
            }
        }
    }

    //---------------------------------AKRIP-----------------------------------

    public static String akripGetDriveName(String cdPath) {
        // Returns null unless cdPath is non-null, exists according to FileHelper, and the library
        // is loaded. ExceptionJNI is only printed, not sent to the MessageStack.
        String ret = null;
        if (cdPath != null && FileHelper.fileExist(cdPath) && isLoaded()) {
            try {
                if (SystemProperties.isMac())
                    ret = macGetDriveName(cdPath);
                else
                    ret = win32GetDriveName(cdPath);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (ExceptionJNI e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return ret;
    }

    public static long akripGetCDDBId(String cdPath) {
        // 0 is the result for every precondition failure and every caught error, so callers must
        // treat 0 as "no id".
        long ret = 0;
        if (cdPath != null && FileHelper.fileExist(cdPath) && isLoaded()) {
            try {
                if (SystemProperties.isMac())
                    ret = macGetCDDBId(cdPath);
                else
                    ret = win32GetCDDBId(cdPath);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (ExceptionJNI e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return ret;
    }

    public static int[] akripGetTableOfContent(String cdPath) {
        // Null is returned for a failed precondition or native error; the layout of the returned
        // array is defined by the native side.
        int ret[] = null;
        if (cdPath != null && FileHelper.fileExist(cdPath) && isLoaded()) {
            try {
                if (SystemProperties.isMac())
                    ret = macGetTableOfContent(cdPath);
                else
                    ret = win32GetTableOfContent(cdPath);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (ExceptionJNI e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return ret;
    }

    /**
     * Always calls the Windows native rip, whatever the platform. A failed precondition returns
     * false quietly, while any failure during the native call is wrapped in ExceptionCantRipCd,
     * logged and thrown.
     */
    public static boolean akripRipTrack(final String cdPath, final ItemIdentifier iId, int trackNumber, String fileOutput,
                                        final CdRipTask ripTask, final int phase) throws ExceptionCantRipCd {
        boolean ret = false;
        if (cdPath != null && FileHelper.fileExist(cdPath) && isLoaded()) {
            try {
                // The callback adapts native progress to ripTask. Only the int overloads report
                // anything, and isInterrupted lets the native loop poll for cancellation through
                // the rip task.
                ret = win32RipTrack(cdPath, trackNumber, fileOutput, new JNIProgress() {

                    public void progress(int status, int chunks, int totalChunks) {
                        // The status value is dropped and the call is delegated to the two-int
                        // overload.
                        progress(chunks, totalChunks);
                    }

                    public void progress(String message, int frequency) {
                    }

                    public void progress(long chunks, long totalChunks, long chunksSize, long totalChunksSize, int freq) {
                    }

                    public void progress(int chunks, int totalChunks) {
                        // Only the chunk count reaches the task, with 1 as the last argument;
                        // totalChunks is not forwarded.
                        ripTask.progress(iId, phase, chunks, 1);
                    }

                    public boolean isInterrupted() {
                        return ripTask.isInterrupted();
                    }

                });
            } catch (UnsatisfiedLinkError e) {
                // The three catch blocks act the same: they keep the original as the cause, log
                // the wrapper, and throw it.
                ExceptionCantRipCd exc = new ExceptionCantRipCd();
                exc.initCause(e);
                exc.fillInStackTrace();
                MessageStack.getInstance().addException(exc);
                throw exc;
            } catch (ExceptionJNI e) {
                ExceptionCantRipCd exc = new ExceptionCantRipCd();
                exc.initCause(e);
                exc.fillInStackTrace();
                MessageStack.getInstance().addException(exc);
                throw exc;
            } catch (Exception e) {
                ExceptionCantRipCd exc = new ExceptionCantRipCd();
                exc.initCause(e);
                exc.fillInStackTrace();
                MessageStack.getInstance().addException(exc);
                throw exc;
            }
            return ret;
        }
        return ret;
    }

    public static String getFullWindowTitleByPrefix(String windowTitlePrefix) {
        String ret = null;
        // A null or empty prefix, or an unloaded library, returns null without calling native
        // code.
        if (windowTitlePrefix != null && windowTitlePrefix.length() != 0 && isLoaded()) {
            try {
                if (SystemProperties.isMac())
                    ret = macGetFullWindowTitleByPrefix(windowTitlePrefix);
                else
                    ret = win32GetFullWindowTitleByPrefix(windowTitlePrefix);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                MessageStack.getInstance().addException(e);
            }
        }
        return ret;
    }
}
