package com.galretia.utils;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionJNI;

/**
 * Static utility class wrapping the native Windows disk library (USB identifiers of the disks, volume
 * names, native file copy).
 * <p>
 * Stand-in for a host these machines lack: the native library only exists for Windows. When it is absent
 * (Linux, Mac), every method answers "not done": -1, null, an empty result, or an
 * {@link ExceptionCantCopyFile} for the copy.
 */
public final class DiskProperties {

	private final static String DISKLIB = "dd-diskprops";
	private final static String DISK_DLL_VERSION = "DDDISKPROPSDLLRELEASE";

	private static boolean loaded = false;

	static {
		loaded = MTPLib.NativeCall.load(DISKLIB, DISK_DLL_VERSION, "disk properties", () -> win32GetDllVersion());
	}

	private DiskProperties() {
		//don't instantiate me please
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * @param root
	 *            a path on the disk
	 * @return the USB vendor id of the disk, -1 if unknown
	 */
	public static int getVID(String root) {
		return callNative(() -> win32GetVID(root), -1);
	}

	/**
	 * @param root
	 *            a path on the disk
	 * @return the USB product id of the disk, -1 if unknown
	 */
	public static int getPID(String root) {
		return callNative(() -> win32GetPID(root), -1);
	}

	/**
	 * @return every USB device connected, or null if unknown
	 */
	public static USBInfo[] getAbsolutelyAllUSBDevices() {
		return callNative(() -> win32GetAbsolutelyAllUSBDevices(), null);
	}

	/**
	 * @param root
	 *            the root of the disk
	 * @return the volume name (label) of the disk, or null if unknown
	 */
	public static String getVolumeName(String root) {
		return callNative(() -> win32GetVolumeName(root), null);
	}

	/**
	 * Copies a file with the native copy of the system.
	 * 
	 * @param source
	 *            the file to copy
	 * @param target
	 *            the copy to write
	 * @param progress
	 *            the progress handler, asked for interrupts
	 * @throws ExceptionCantCopyFile
	 *             if the copy was not done
	 * @throws ExceptionInterrupt
	 *             if the user stopped the copy
	 */
	public static void copyFile(String source, String target, JNIProgress progress) throws ExceptionCantCopyFile, ExceptionInterrupt {
		boolean bOk = false;
		String sCause = "";
		if (isLoaded()) {
			try {
				bOk = win32CopyFile(source, target, progress);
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
		if (progress != null && progress.isInterrupted()) {
			throw new ExceptionInterrupt();
		}
		if (!bOk) {
			ExceptionCantCopyFile e = new ExceptionCantCopyFile();
			MessageInfo info = new MessageInfo(2, "ERR-DD-FIL002", "$err.CantCopyFile", source);
			if (sCause != null && sCause.length() > 0) {
				info.addDetail(sCause);
			}
			e.setMessageInfo(info);
			throw e;
		}
	}

	private static <T> T callNative(MTPLib.NativeCall<T> call, T failed) {
		return MTPLib.NativeCall.run(isLoaded(), call, failed);
	}

	private native static String win32GetDllVersion();

	private static native int win32GetVID(String root) throws ExceptionJNI;

	private static native int win32GetPID(String root) throws ExceptionJNI;

	private static native USBInfo[] win32GetAbsolutelyAllUSBDevices() throws ExceptionJNI;

	private static native String win32GetVolumeName(String root) throws ExceptionJNI;

	private static native boolean win32CopyFile(String source, String target, JNIProgress progress) throws ExceptionJNI;
}
