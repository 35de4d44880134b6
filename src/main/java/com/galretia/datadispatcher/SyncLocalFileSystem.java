/*
 * Exposes the local file system as a sync transport whose parameters are kept under the name
 * "LOCALFILESYS". Eject and format do nothing, and the device always reports itself ready and
 * configured. getRoots reads the semicolon-separated hidden-path parameter and converts its
 * separators to the platform's own. It then hands those paths to getRootsMultiDisk, which builds
 * one named JavaFile per root disk and sorts them by path.
 */
package com.galretia.datadispatcher;

import com.galretia.exceptions.ExceptionCantEjectDevice;
import com.galretia.exceptions.ExceptionCantFormatDevice;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public final class SyncLocalFileSystem extends SyncFileSystem {

	@Override
	public void applyTransportParameters(IDeviceInstance device,
			HashMap<String, String> transportParameters) {
		SyncUtils.applyTransportParameters(device, "LOCALFILESYS", transportParameters);
	}

	@Override
	protected String getCurrentTransport() {
		return "LOCALFILESYS";
	}

	@Override
	public void eject(IDeviceInstance device) throws ExceptionCantEjectDevice {
		
	}

	@Override
	public void format(IDeviceInstance device, ProgressIndicator progress,
			String strFileSystem) throws ExceptionCantFormatDevice {
		
	}

	@Override
	public boolean isReadyToSynchronize(IDeviceInstance device) {
		return true;
	}

	@Override
	public boolean isConfigured(IDeviceInstance device) {
		return true;
	}

	@Override
	public IFile[] getRoots(IDeviceInstance device) {
		HashMap<String, String> params = device.getTransportParameters();
		// The key is "LOCALFILESYS.HiddenPath"; on Windows "a/b;c" becomes {"a\b", "c"}, while a
		// missing or empty value leaves the array null, which is passed on as it is.
		String hiddenPaths = params.get(getCurrentTransport() + "." + "HiddenPath");
		String[] vectHiddenPaths = null; 
		if (hiddenPaths != null && hiddenPaths.length() > 0) {
			vectHiddenPaths = hiddenPaths.split(";");
		
			if (vectHiddenPaths != null && vectHiddenPaths.length > 0) {
				for (int i = 0; i < vectHiddenPaths.length; i++) {
					vectHiddenPaths[i] = vectHiddenPaths[i].replace("/", File.separator);
				}
			}
		}
		return getRootsMultiDisk(device, vectHiddenPaths);
	}

	private IFile[] getRootsMultiDisk(IDeviceInstance device, String[] hiddenPaths) {
		File[] listRoots = FileHelper.listRoots(124);
		String dataDir = getDataDir(device);
		// Without a data directory no roots are returned at all, even when disks are present.
		if (dataDir == null || dataDir.length() == 0) {
			return new IFile[]{};
		}
		if (listRoots == null || listRoots.length < 1) {
			return new IFile[]{};
		}
		Vector<IFile> vroots = new Vector<IFile>(listRoots.length);
		File file;
		JavaFile jFile;
		for (int i = 0; i < listRoots.length; i++) {
			file = listRoots[i];
			jFile = new JavaFile(file.getAbsolutePath());
			String volumeName = DiskProperties.getVolumeName(file.getAbsolutePath());
			// A known volume name gets the drive letter appended outside Mac, e.g. "Backup (D:)";
			// an unnamed disk is labelled with the first character of its absolute path plus a
			// colon, e.g. "D:".
			if (volumeName != null && volumeName.length() != 0) {
				if (!SystemProperties.isMac()) {
					volumeName = volumeName + " (" + file.getAbsolutePath().substring(0, 1) + ":)";
				}
			} else {
				volumeName = file.getAbsolutePath().substring(0, 1) + ":";
			}
			jFile.setName(volumeName);
			jFile.setHiddenPaths(hiddenPaths);
			vroots.add(jFile);
		}
		// Roots are sorted by absolute path ignoring case, so the order does not depend on what
		// FileHelper.listRoots returned.
		Collections.sort(vroots, new Comparator<IFile>() {
			@Override
			public int compare(IFile left, IFile right) {
				return left.getAbsolutePath().compareToIgnoreCase(right.getAbsolutePath());
			}
		});

		// The array is sized to the root count, which matches the vector since every root is
		// added.
		return vroots.toArray(new IFile[listRoots.length]);
	}
	
}
