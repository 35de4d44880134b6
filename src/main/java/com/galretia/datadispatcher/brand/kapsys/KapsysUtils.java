/*
 * Static helpers that read a device's system folders. They cover the kn value taken from the
 * single *.kn file name in the settings folder and the values derived from it, firmware update
 * .kmj, .kmk and .err files, md5 file dates shown as versions, the firmware version read through
 * KaptenSettings, and a language parameter built from the current locale. Paths are built by
 * appending fixed relative folders to a filesystem root, so roots must end with a separator. A
 * failed lookup returns null, sometimes with a message.
 */
package com.galretia.datadispatcher.brand.kapsys;

import com.galretia.datadispatcher.brand.kapsys.kapmanager.KaptenSettings;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.utils.Base64;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public final class KapsysUtils {
	
	public static final String SYSTEMPATH			= "system/";
	public static final String SETTINGSPATH			= "system/settings/";
	public static final String KAPSYSSETTINGSXML	= "system/settings/settings.xml";
	public static final String UPDATEFOLDERPATH		= "system/updates/";
	public static final String EPHEMERIDEPATH		= "system/setup/SiRF/";
	public static final String RADARPATH			= "system/setup/radar/";
	
	public static final int KNLENGTH				= 19;
	private static final int PRODUCTCODELENGTH		= 5;
	private static final int BDADDRESSLENGTH		= 12;

	private KapsysUtils() {
	}

	/**
	 * Compares two version numbers as the digits they hold, dots and leading zeros left out.
	 */
	public static int compareVersionNumbers(final String a, final String b) {
		final String x = a.replace(".", "").replaceFirst("^0+", "");
		final String y = b.replace(".", "").replaceFirst("^0+", "");
		// Digit strings of different length compare by length alone, so "1.2.10" ("1210") beats
		// "1.3" ("13") by 2. Strings of equal length compare lexically, and only the sign of the
		// result matters.
		if (x.length() != y.length()) {
			return x.length() - y.length();
		}
		return x.compareTo(y);
	}
	
	public static String getDataDir(IDeviceInstance di) {
		String dir = null;
		// "true" in parameter "1", in any case, picks parameter "6"; any other value picks "3".
		if (((String) di.getTransportParameters().get("1")).equalsIgnoreCase("true")) dir = (String)di.getTransportParameters().get("6");
		else dir = (String)di.getTransportParameters().get("3");
		return FileHelper.ensureLastFSEP(dir);
	}
	
	public static String getKN(String filesystemRoot) {
		String settingsPath = filesystemRoot + SETTINGSPATH;
		File[] knFiles = FileHelper.findWildcardFile(settingsPath + "*.kn");
		// Zero or several *.kn files give null; the kn is the file name minus ".kn", so a
		// 19-character kn comes from a 22-character file name.
		if (knFiles == null || knFiles.length != 1) return null;
		String ret = knFiles[0].getName();
		ret = ret.substring(0, (ret.length() - ".kn".length()));
		return ret;
	}

	public static String getKNBase64FromPath(String filesystemRoot) {
		String kn = getKN(filesystemRoot);
		if (kn == null) return null;
		// Only a kn of exactly KNLENGTH characters is encoded, as Base64 of its ISO-8859-1 bytes;
		// getKNBase64FromString applies the same rules to a given string.
		if (kn.length() != KNLENGTH) return null;
		return Base64.encodeString(kn, "iso-8859-1");
	}
	
	public static String getKNBase64FromString(String kn) {
		if (kn == null) return null;
		if (kn.length() != KNLENGTH) return null;
		return Base64.encodeString(kn, "iso-8859-1");
	}
	
	public static String readFirmwareVersion(IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysUtils: readFirmwareVersion: di == null");
			return null;
		}
		String version = KaptenSettings.getFirmwareVersion(di);
		// An empty version string is treated like a missing one.
		if (version == null || version.length() == 0) {
			System.err.println("KapsysUtils: readFirmwareVersion: unable to read firmware version");
			return null;
		}
		return version;
	}

	public static String[] getFirmwareUpgradeErrorFilePath(IDeviceInstance di) {
		if (di == null) {
			System.err.println("KapsysUtils: getFirmwareUpgradeErrorFilePath: di == null");
			return null;
		}
		// The error files are searched under the device data directory, not under a filesystem
		// root. Every match is returned, and finding none is reported on the MessageStack rather
		// than on standard error.
		String search = getDataDir(di) + KapsysUtils.UPDATEFOLDERPATH + "*.err";
		File[] errFiles = FileHelper.findWildcardFile(search);
		if (errFiles == null || errFiles.length == 0) {
			String text = "KapsysUtils: getFirmwareUpgradeErrorFilePath: unable to find error file in ";
			text += search;
			MessageStack msgStack = MessageStack.getInstance();
			msgStack.addText(text);
			return null;
		}
		String[] ret = new String[errFiles.length];
		for (int i=0; i<errFiles.length; i++)
			ret[i] = errFiles[i].getAbsolutePath();
		return ret;
	}

	public static String getBDADDR(String filesystemRoot) {
		String kn = getKN(filesystemRoot);
		if (kn != null && kn.length() == KNLENGTH) {
			// skip the 2-char prefix and the trailing product code
			String BD_ADDR = kn.substring(2, (kn.length() - PRODUCTCODELENGTH));
			// With a 19-character kn, characters 2 to 13 are taken, which is exactly
			// BDADDRESSLENGTH (19 - 2 - 5 = 12).
			if (BD_ADDR != null && BD_ADDR.length() == BDADDRESSLENGTH) { 
				return BD_ADDR;
			} else {
				System.err.println("ERROR KapsysUtils.getBDADDR: BD_ADDR = " + BD_ADDR);
				return null;
			}
		} else {
			System.err.println("ERROR KapsysUtils.getBDADDR: kn = " + kn);
			return null;
		}
	}
	
	public static String getKMJPath(String filesystemRoot) {
		if (filesystemRoot == null || filesystemRoot.length() == 0) return null;
		String path = filesystemRoot + KapsysUtils.UPDATEFOLDERPATH;
		File[] kmj = FileHelper.findWildcardFile(path + "*.kmj");
		// Exactly one .kmj file must exist in the updates folder; getKMKPath applies the same rule
		// to .kmk files.
		if (kmj == null || kmj.length != 1) return null;
		return kmj[0].getAbsolutePath();
	}

	public static String getKMKPath(String filesystemRoot) {
		if (filesystemRoot == null || filesystemRoot.length() == 0) return null;
		String path = filesystemRoot + KapsysUtils.UPDATEFOLDERPATH;
		File[] kmk = FileHelper.findWildcardFile(path + "*.kmk");
		if (kmk == null || kmk.length != 1) return null;
		return kmk[0].getAbsolutePath();
	}

	public static String getEphemerideVersion(String filesystemRoot) {
		if (filesystemRoot == null || filesystemRoot.length() == 0) return null;
		String path = filesystemRoot + KapsysUtils.EPHEMERIDEPATH;
		File[] md5 = FileHelper.findWildcardFile(path + "*.md5");
		if (md5 == null || md5.length < 1) return null;
		// The version shown is the last-modified time of the first .md5 file returned, formatted
		// for the user; getRadarVersion does the same in the radar folder.
		return LocaleMessageManager.getInstance().getUserDateTimeString(new Date(md5[0].lastModified()));
	}

	public static String getRadarVersion(String filesystemRoot) {
		if (filesystemRoot == null || filesystemRoot.length() == 0) return null;
		String path = filesystemRoot + KapsysUtils.RADARPATH;
		File[] md5 = FileHelper.findWildcardFile(path + "*.md5");
		if (md5 == null || md5.length < 1) return null;
		return LocaleMessageManager.getInstance().getUserDateTimeString(new Date(md5[0].lastModified()));
	}

	public static String getLanguageParameter() {
		String ret = "FUSEBOX_LANG=";
		Locale loc = LocaleMessageManager.getInstance().getLocale();
		// Languages other than fr, es, de and it keep "2"; an "it" locale, for example, yields
		// "FUSEBOX_LANG=5".
		String lang = "2";
		if (loc.getLanguage().equals("fr")) {
			lang = "1";
		} else if (loc.getLanguage().equals("es")) {
			lang = "3";
		} else if (loc.getLanguage().equals("de")) {
			lang = "4";
		} else if (loc.getLanguage().equals("it")) {
			lang = "5";
		}
		ret += lang;
		return ret;
	}

}
