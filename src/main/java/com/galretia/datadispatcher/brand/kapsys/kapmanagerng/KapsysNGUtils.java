/*
 * Wraps KaptenNGSettings lookups for a device instance, turning a null device, or a null or empty
 * value, into a logged null result. It also reads the configured data-file paths from UIProperties
 * once, when the class is loaded. getDataDir picks the device's data directory from its transport
 * parameters, and KaptenNGSettings.readSettings relies on it to locate settings.xml.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerng;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

public final class KapsysNGUtils {
	/**
	 * Each constant is fixed at class initialisation, so a later change in UIProperties is not
	 * seen here.
	 */
	public static final String FWPATH = UIProperties.getInstance().getValue("fwPath");
	public static final String MAPSPATH = UIProperties.getInstance().getValue("mapsPath");
	public static final String FWINPATH = UIProperties.getInstance().getValue("fwInPath");
	public static final String OSINPATH = UIProperties.getInstance().getValue("osInPath");
	public static final String RADARINPATH = UIProperties.getInstance().getValue("radarInPath");
	public static final String ACLCINPATH = UIProperties.getInstance().getValue("aclcInPath");
	public static final String KTAGSINPATH = UIProperties.getInstance().getValue("ktagsInPath");
	public static final String KTAGSOUTPATH = UIProperties.getInstance().getValue("ktagsOutPath");
	public static final String KTAGSDBPATH = UIProperties.getInstance().getValue("ktagsDBPath");
	private KapsysNGUtils() { }
	
	/**
	 * When transport parameter "1" equals "true", ignoring case, the data directory is parameter
	 * "6"; otherwise it is parameter "3". Callers append relative paths such as
	 * system/settings.xml directly to the result.
	 */
	public static String getDataDir(IDeviceInstance di) {
		String datadir = null;
		if(((String)di.getTransportParameters().get("1")).equalsIgnoreCase("true"))
			datadir = (String)di.getTransportParameters().get("6");
		else
			datadir = (String)di.getTransportParameters().get("3");
		return FileHelper.ensureLastFSEP(datadir);
	}
	/**
	 * This getter and the ones below it re-read settings.xml through KaptenNGSettings. They differ
	 * from it in logging, and in returning null for an empty value as well as for a missing one.
	 */
	public static String getFirmwareVersion(IDeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getFirmwareVersion: di == null");
			return null;
		}
		String fwVersion = KaptenNGSettings.getFirmwareVersion(di);
		if(fwVersion == null || fwVersion.length() == 0) {
			System.err.println("KapsysNGUtils: getFirmwareVersion: unable to get firmware version");
			return null;
		}
		return fwVersion;
	}
	public static String getOSVersion(IDeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getOSVersion: di == null");
			return null;
		}
		String osVersion = KaptenNGSettings.getOSVersion(di);
		if(osVersion == null || osVersion.length() == 0) {
			System.err.println("KapsysNGUtils: getOSVersion: unable to get OS version");
			return null;
		}
		return osVersion;
	}
	public static String getMapVersion(IDeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getMapVersion: di == null");
			return null;
		}
		String mVersion = KaptenNGSettings.getMapVersion(di);
		if(mVersion == null || mVersion.length() == 0) {
			System.err.println("KapsysNGUtils: getMapVersion: unable to get maps version");
			return null;
		}
		return mVersion;
	}
	public static String getPID(DeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getPID: di == null");
			return null;
		}
		String pid = KaptenNGSettings.getPID(di);
		if(pid == null || pid.length() == 0) {
			System.err.println("KapsysNGUtils: getPID: unable to get serial number");
			return null;
		}
		return pid;
	}
	public static String getRadarVersion(DeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getRadarVersion: di == null");
			return null;
		}
		String rfVersion = KaptenNGSettings.getRadarVersion(di);
		if(rfVersion == null || rfVersion.length() == 0) {
			System.err.println("KapsysNGUtils: getRadarVersion: unable to get radar version");
			return null;
		}
		return rfVersion;
	}

	/**
	 * Returns the fixed name "archive.zip" for any non-null device.
	 */
	public static String getBackupArchiveName(DeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getBackupArchiveName: di == null");
			return null;
		}
		return "archive.zip";
	}

	/**
	 * The archive location is the user's documents folder from SystemProperties, the same for
	 * every device.
	 */
	public static String getBackupArchivePath() {
		return SystemProperties.getInstance().getUserDocumentsPath();
	}
	/**
	 * One leading slash or backslash is removed from the settings value so it can follow a data
	 * directory. A missing entry gives null.
	 */
	public static String getFirmwareDestPath(IDeviceInstance di) {
		if(di == null) {
			System.err.println("KapsysNGUtils: getFirmwareDestPath: di == null");
			return null;
		}
		String path = KaptenNGSettings.getFirmwareDestPath(di);
		if(path != null && (path.startsWith("\\") || path.startsWith("/"))) path = path.substring(1);
		if(path == null) {
			System.err.println("KapsysNGUtils: getFirmwareDestPath: unable to get firmware destination path");
			return null;
		}
		return path;
	}
}
