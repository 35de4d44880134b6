/*
 * Static helpers that find a device's data directory from its transport parameters and wrap the
 * KaptenDVSettings lookups for one device. Each version or ID getter logs to stderr and returns
 * null when the device is null or the setting is missing or empty, so callers test a single null
 * for "unknown".
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

public final class KapsysDVUtils
{
	/**
	 * Read from UIProperties once, when the class is first loaded, so later changes to those
	 * properties do not reach these constants.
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

	public static String getDataDir(final IDeviceInstance di)
	{
		String dataDir = null;
		// Transport parameter "1" chooses the path stored under "6" when it equals "true"
		// (ignoring case), otherwise the one under "3". It is dereferenced directly, so it has to
		// be present.
		if (((String) di.getTransportParameters().get("1")).equalsIgnoreCase("true"))
		{
			dataDir = (String) di.getTransportParameters().get("6");
		}
		else
		{
			dataDir = (String) di.getTransportParameters().get("3");
		}

		// The trailing separator lets callers append relative names such as "system/settings.xml"
		// directly.
		return FileHelper.ensureLastFSEP(dataDir);

	}

	private KapsysDVUtils()
	{}

	/**
	 * These getters re-parse settings.xml each call, and the device must be ready to synchronize
	 * or the lookup finds nothing.
	 */
	public static String getFirmwareVersion(final IDeviceInstance di)
	{
		// current Kapsys Next Generation firmware version
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getFirmwareVersion: di == null");
			return null;
		}

		final String version = KaptenDVSettings.getFirmwareVersion(di);
		if (version == null || version.length() == 0)
		{
			System.err.println("KapsysNGUtils: getFirmwareVersion: " + "unable to get firmware version");
			return null;
		}

		return version;
	}

	public static String getOSVersion(final IDeviceInstance di)
	{
		// current Kapsys Next Generation OS version
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getOSVersion: di == null");
			return null;
		}

		final String version = KaptenDVSettings.getOSVersion(di);
		if (version == null || version.length() == 0)
		{
			System.err.println("KapsysNGUtils: getOSVersion: " + "unable to get OS version");
			return null;
		}

		return version;
	}

	public static String getMapVersion(final IDeviceInstance di)
	{
		// current Kapsys Next Generation map version
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getMapVersion: di == null");
			return null;
		}

		final String version = KaptenDVSettings.getMapVersion(di);
		if (version == null || version.length() == 0)
		{
			System.err.println("KapsysNGUtils: getMapVersion: " + "unable to get maps version");
			return null;
		}

		return version;
	}

	public static String getPID(final DeviceInstance di)
	{
		// current Kapsys Next Generation serial number
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getPID: di == null");
			return null;
		}

		final String serialNumber = KaptenDVSettings.getPID(di);
		if (serialNumber == null || serialNumber.length() == 0)
		{
			System.err.println("KapsysNGUtils: getPID: " + "unable to get serial number");
			return null;
		}

		return serialNumber;
	}

	public static String getRadarVersion(final DeviceInstance di)
	{
		// current Kapsys Next Generation radar version
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getRadarVersion: di == null");
			return null;
		}

		final String version = KaptenDVSettings.getRadarVersion(di);
		if (version == null || version.length() == 0)
		{
			System.err.println("KapsysNGUtils: getRadarVersion: " + "unable to get radar version");
			return null;
		}

		return version;
	}

	/**
	 * The archive name is fixed; the device only has to be non-null.
	 */
	public static String getBackupArchiveName(final DeviceInstance di)
	{

		if (di == null)
		{
			System.err.println("KapsysNGUtils: getBackupArchiveName: di == null");
			return null;
		}

		final String zipName = "archive.zip";
		return zipName;
	}

	public static String getBackupArchivePath()
	{
		return SystemProperties.getInstance().getUserDocumentsPath();
	}

	public static String getFirmwareDestPath(final IDeviceInstance di)
	{
		if (di == null)
		{
			System.err.println("KapsysNGUtils: getFirmwareDestPath: di == null");
			return null;
		}

		// Null only when settings.xml has no fwUpdatePath pair under fwprop; an empty value stays
		// an empty string.
		String destPath = KaptenDVSettings.getFirmwareDestPath(di);

		// One leading slash or backslash is removed, so "/fw/" becomes "fw/" and can follow a data
		// directory that already ends with a separator.
		if (destPath != null && (destPath.startsWith("\\") || destPath.startsWith("/")))
		{
			destPath = destPath.substring(1);
		}

		if (destPath == null)
		{
			System.err.println("KapsysNGUtils: getFirmwareDestPath: " + "unable to get firmware destination path");
			return null;
		}

		return destPath;
	}

}
