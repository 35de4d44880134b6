package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.datadispatcher.JNIProgress;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

/**
 * Reads versions from the disk and flashes firmware through the native dd-fwsig library. Every
 * native call needs that library loaded.
 */
public final class FirmwareUpgraderSigmatel extends AbstractFirmwareUpgrader implements IFirmwareUpgrader
{
	private final static String SIGMATELFWLIB = "dd-fwsig";
	
	private String firmwareUpgraderDLLVersion = "";
	private static final int INDEXVERSION = 0;
	private static final int INDEXMD5 = 1;
	private static final int INDEXUPGRADERVERSION = 2;
	private static final int INDEXCRITICAL = 3;
	private static final int ROWCOUNT = 4;
	private static final int HEXABASE = 16;
	private static final int PERCENT = 100;
	
	//Chargement de la bibliothèque dynamique dd-fwsig.dll
	private static boolean loaded = false;
	static {
		try
		{
			// The flag is set before the load so that a throwing loadLibrary resets it. isLoaded
			// then reports false and the public entry points return early.
			loaded = true;
			System.loadLibrary(SIGMATELFWLIB);
		}
		catch  (UnsatisfiedLinkError e)
		{
			loaded = false;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			loaded = false;
			e.printStackTrace();
		}
	}
	
	/***
	 * Is the external firmware library loaded ? 
	 * @return boolean
	 */
	public static boolean isLoaded()
	{
		return loaded;
	}
	
	/***
	 * Implementation of FirmwareUpgraderSigmatel.win32GetDllVersion method
	 * This function will return the dll version. 
	 * @return String: the dll version
	 */
	private static native String win32GetDllVersion();
	
	/***
	 * Implementation of FirmwareUpgraderSigmatel.win32UpgradeFirmwareMPCS155 method
	 * This function will return null if successful or an error message if an error occured. 
	 * @return String: null if successful, the error message otherwise
	 * @param argDisk(IN) : the disk dir where the firmware needs to be upgraded
	 * @param argNewFirmwareFullPathFile(IN) : the new firmware full path included
	 * @param progress(IN) : the JNIProgress call back
	 */
	public static native String	win32UpgradeFirmwareMPCS155(String argDisk, String argNewFirmwareFullPathFile, JNIProgress progress);
	
	public static native String	win32GetFirmwareVersion(String argDisk);
	public static native String	win32GetBootManagerVersion(String argDisk);
	public static native String win32GetHostLinkVersion(String argDisk);
	public static native String win32GetPlayerVersion(String argDisk);
	public static native String win32GetPlayerResourceVersion(String argDisk);
	public static native String win32GetPlayerResource2Version(String argDisk);
	public static native String win32GetWhatVersion(String argDisk);
	public static native String win32GetWhat2Version(String argDisk);

	/***
	 * Implementation of FirmwareUpgraderSigmatel.firmwareNeedsUpgrade(String, boolean)
	 * This function will check if the disk's firmware contains a newer version in the Xml
	 * or if the last version is marked as important
	 * @param argFirmwareList(IN): the list contained in the Xml (versions, md5, critical/normal
	 * @param argCriticalOnly(IN): a simple check to know if the last version is marked as "critical"
	 */
	public boolean firmwareNeedsUpgrade(String argFirmwareList, boolean argCriticalOnly)
	{
		if (isLoaded() == false)
			return false;
		
		if (argFirmwareList == null)
			return false;
		
        String l_FirmwareList = argFirmwareList;
		
		//Tout d'abord, on vérifie si le disk est présent
		boolean l_bResult = false;

		// The native DLL version is read before the disk check. It is compared later with the
		// upgrader version required by the chosen list row.
		firmwareUpgraderDLLVersion = FirmwareUpgraderSigmatel.win32GetDllVersion();
		String l_FirmwareReqUpgradeDLLVersion = "";

		if (this.getDataDir() == null || this.getDataDir().equals("") || !FileHelper.fileExist(this.getDataDir()))
			return false;
		try 
		{
			// Here the source version is the boot manager version, and it must be exactly three
			// numeric dot-separated parts.
			this.setFirmwareVersionSource(FirmwareUpgraderSigmatel.win32GetBootManagerVersion(this.getDataDir()));
			if (this.getFirmwareVersionSource() == null || this.getFirmwareVersionSource().length() == 0)
				return false;
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			return false;
		}
		String[] l_SDiskFirmwareVersion = this.getFirmwareVersionSource().split("[.]");
		//Si le disk ne possède pas une versio valide
		if (l_SDiskFirmwareVersion.length != 3)
			return false;
		long l_DiskFirmwareVersionMajor, l_DiskFirmwareVersionMinor, l_DiskFirmwareVersionRelease;
		try
		{
			l_DiskFirmwareVersionMajor = Long.parseLong(l_SDiskFirmwareVersion[0]);
			l_DiskFirmwareVersionMinor = Long.parseLong(l_SDiskFirmwareVersion[1]);
			l_DiskFirmwareVersionRelease = Long.parseLong(l_SDiskFirmwareVersion[2]);
		}
		catch (NumberFormatException e) 
		{
			return false;
		} 
		
		//On parse la liste contenu dans le xml a la recherche d'une version valide superieur a celle contenu dans le disk
		//et on regarde si une version est marquée en tant que critique
		boolean l_bNeedsCriticalUpgrade = false;
		boolean l_bNeedsNormalUpgrade = false;
		
		//Each row of the list must contain at least 3 cols: "major.minor.release md5 upgraderVersion (critical)
		//Last col may not be specified (= normal)
        String[] rows = l_FirmwareList.split("[\\n\\r]");
        for (int i = 0; i < rows.length; i++)
        {
			String row = rows[i].trim();
			if (!row.equals(""))
			{
				if (row.indexOf(' ') > 0)
					row = row.trim();
					
				//The row must contain at least 3 cols.
				String [] cols = row.split("[ ]");
				// INDEXUPGRADERVERSION is 2, so a row needs at least version, md5 and required
				// upgrader version. A fourth "critical" column is optional.
				if (cols != null && cols.length > INDEXUPGRADERVERSION) 
				{
					String l_strVersion = cols[INDEXVERSION].trim();

					//On extrait la version courante 
					String [] minor_release = l_strVersion.split("[.]");
					if (minor_release.length == 3)
					{
						long l_FirmwareVersionMajor, l_FirmwareVersionMinor, l_FirmwareVersionRelease;
						try
						{
							l_FirmwareVersionMajor = Long.parseLong(minor_release[0]);
							l_FirmwareVersionMinor = Long.parseLong(minor_release[1]);
							l_FirmwareVersionRelease = Long.parseLong(minor_release[2]);
						}
						catch (NumberFormatException e)
						{
							continue;
						}
						
						//Si la version est une version superieur on la prend en compte
						if ((l_FirmwareVersionMajor > l_DiskFirmwareVersionMajor) 
								|| (l_FirmwareVersionMinor  > l_DiskFirmwareVersionMinor && l_FirmwareVersionMajor == l_DiskFirmwareVersionMajor)
								|| (l_FirmwareVersionRelease > l_DiskFirmwareVersionRelease && l_FirmwareVersionMinor  == l_DiskFirmwareVersionMinor && l_FirmwareVersionMajor == l_DiskFirmwareVersionMajor))
						{
							l_bNeedsNormalUpgrade = true;
							// Once any newer row is critical, the flag stays set.
							l_bNeedsCriticalUpgrade |= ((((cols.length == ROWCOUNT) && (cols[INDEXCRITICAL].equalsIgnoreCase("critical")))) ? true : false);
							this.setFirmwareVersionTarget(cols[INDEXVERSION]);
							this.setFirmwareFileMd5(cols[INDEXVERSION], cols[INDEXMD5]);
							// Target, md5 and required DLL version all come from the last newer
							// row in list order, because each newer row overwrites them.
							l_FirmwareReqUpgradeDLLVersion = cols[INDEXUPGRADERVERSION];
						}
					}
				}
			}
        }
        l_bResult =  argCriticalOnly ? l_bNeedsCriticalUpgrade : l_bNeedsNormalUpgrade ;
        
		// We upgrade only if the dlls version in the xml is lesser or equals
        // than
		// the one currently available
        l_bResult = l_bResult && (this.firmwareUpgraderDLLVersion.compareTo(l_FirmwareReqUpgradeDLLVersion) >= 0);
		return l_bResult;
	}

	/***
	 * Implementation of FirmwareUpgraderSigmatel.getFirmwareDetails method
	 * This function will return the following information:
	 * VID, 0x0483
	 * PID, 0x5741
	 * Firmware version, x.xx
	 * BootManager version, x.xx
	 * Host link version, x.xx
	 * Player version, x.xx
	 * Player resource version, x.xx
	 * Player resource 2 version 
	 *
	 */
	public String[] getFirmwareDetails()
	{
		// We check whether the disk is present
		if (isLoaded() == false || (getDataDir() == null) || (getDataDir().length() <= 0))
			return null;
		
		// Four slots hold VID label/value and PID label/value. A VID or PID of -1 gives an empty
		// value.
		String l_StringName[] = new String[4];
		int j = 0;
		l_StringName[j++] = LocaleMessageManager.getInstance().getMessage("$ui.VID"); 
		int l_iVID = DiskProperties.getVID(getDataDir());
		if (l_iVID != -1)
		{
			l_StringName[j++] = "0x" + Integer.toString(l_iVID, HEXABASE);
		}
		else 
			l_StringName[j++] = "";
		l_StringName[j++] = LocaleMessageManager.getInstance().getMessage("$ui.PID");
		int l_iPID = DiskProperties.getPID(getDataDir());
		if (l_iPID != -1)
		{
			l_StringName[j++] = "0x" + Integer.toString(l_iPID, HEXABASE);
		}
		else
			l_StringName[j++] = "";
		

		// Twelve slots hold six label/value pairs. A null result from a native call becomes an
		// empty string.
		String l_StringVersion[] = new String[12];
		l_StringVersion[0] = LocaleMessageManager.getInstance().getMessage("$ui.FirmwareVersion");
		l_StringVersion[1] = win32GetFirmwareVersion(getDataDir());
		if (l_StringVersion[1] == null)
			l_StringVersion[1] = "";
		l_StringVersion[2] = "Boot manager:";
		l_StringVersion[3] = win32GetBootManagerVersion(getDataDir());
		if (l_StringVersion[3] == null)
			l_StringVersion[3] = "";
		l_StringVersion[4] = "Host link:";
		l_StringVersion[5] = win32GetHostLinkVersion(getDataDir());
		if (l_StringVersion[5] == null)
			l_StringVersion[5] = "";
		l_StringVersion[6] = "Player:";
		l_StringVersion[7] = win32GetPlayerVersion(getDataDir());
		if (l_StringVersion[7] == null)
			l_StringVersion[7] = "";
		l_StringVersion[8] = "Ressource:";
		l_StringVersion[9] = win32GetPlayerResourceVersion(getDataDir());
		if (l_StringVersion[9] == null)
			l_StringVersion[9] = "";
		l_StringVersion[10] = "Ressource 2:";
		l_StringVersion[11] = win32GetPlayerResource2Version(getDataDir());
		if (l_StringVersion[11] == null)
			l_StringVersion[11] = "";


		// Concatenate the list of the Name of each configuration
		// for further showing.
		String[] l_StringName2 = new String[16];
		int k = 0;
		for (int i = 0; i < l_StringName.length; i++)
		{
			l_StringName2[k++] = l_StringName[i];
		}

		for (int i = 0; i < l_StringVersion.length; i++)
		{
			l_StringName2[k++] = l_StringVersion[i];
		}

		return l_StringName2;
	}
	
	public void upgradeFirmware(final ProgressIndicator argCallBack, String argAbsoluteFirmwareFile) throws ExceptionCantUpgradeFirmware 
	{
		final ProgressIndicator exCtxt = argCallBack;
		// Mac is refused before any native call is made.
		if (SystemProperties.isMac())
		{
			ExceptionCantUpgradeFirmware l_Exception = new ExceptionCantUpgradeFirmware();
			l_Exception.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage("$err.FirmwareUpgradeError"),
			LocaleMessageManager.getInstance().getMessage("$ui.UnsupportedFeature")));
			throw l_Exception;
		}	
		
		
		JNIProgress jniProgress = null;
		if (exCtxt != null)
		{
			jniProgress = new JNIProgress()
			{
				public void progress(int current, int total)
				{
					// Scales current/total to 0..100, e.g. 30 of 120 gives 25. A total of 0 gives
					// a non-finite double, and the long cast turns that into Long.MAX_VALUE or 0.
					exCtxt.progress(1048576, (long) ((double)((double)(current) / (double)(total)) * (double)(PERCENT)), 1);
				}
				public void progress(long total, long sent, long lastRate, long aveRate, int level) {} 
				
				public void progress(int action, int percent, int level)
				{
					// Percent is divided by level and then multiplied by 100, e.g. percent 50 with
					// level 100 gives 50.
					exCtxt.progress(1048576, (long) ((double)((double)(percent) / (double)(level)) * (double)(PERCENT)), 1);
				}
	            public void progress(String action, int level){}
				public boolean isInterrupted(){return exCtxt.isInterrupted();}
			};
		}
		
		// Only the device id "mpcs155" is flashed. Any other id returns without flashing and
		// without throwing.
		if (this.getDeviceId().equalsIgnoreCase("mpcs155"))
		{
			upgradeFirmwareMPCS155(argAbsoluteFirmwareFile, exCtxt, jniProgress);
		}
	}
	
	/***
	 * FirmwareUpgraderSigmatel.upgradeFirmwareMPCS155 method
	 * This function will:
	 * Launch the win32 upgrade process(dll)
	 * Delete the firmware file
	 */
	public void upgradeFirmwareMPCS155(String argAbsoluteFirmwareFile, ProgressIndicator argCallback, JNIProgress argJNIProgress) throws ExceptionCantUpgradeFirmware 
	{
		if (isLoaded() == false)
			throw new ExceptionCantUpgradeFirmware();

		//Chemin contenu du firmmware de la version a installer
		String l_FirmwarePath = argAbsoluteFirmwareFile;
		
		//On lance l'upgrade du firmware
		String errorMsg = FirmwareUpgraderSigmatel.win32UpgradeFirmwareMPCS155(getDataDir(), argAbsoluteFirmwareFile, argJNIProgress);
		
		//On supprime le fichier du firmware
		FileHelper.fileDelete(l_FirmwarePath);
		// The firmware file is already deleted at this point, after success and failure alike. A
		// null message from the native call means success.
		if (errorMsg != null)
		{
			ExceptionCantUpgradeFirmware l_Exception = new ExceptionCantUpgradeFirmware();
			l_Exception.setMessageInfo(new MessageInfo(2, "ERR-DD-FWU001", LocaleMessageManager.getInstance().getMessage(
					"$err.FirmwareUpgradeError"), errorMsg));
			throw l_Exception;
		}
	}

	public boolean firmwareDetailsIsSupported() 
	{
		return true;
	}
	
	public boolean allowCancel() 
	{
		return false;
	}
	
	public String getSuccessMessage()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeSucceeded");
	}
	
	public String getConfirmMessage()
	{
		// The confirm message takes the source version first and the target version second.
		String l_Puts[] = new String[2];
		l_Puts[0] = this.getFirmwareVersionSource();
		l_Puts[1] = this.getFirmwareVersionTarget();
		return LocaleMessageManager.getInstance().getMessage("$ui.FirmwareUpgradeConfirm", l_Puts);
	}

	public boolean needsConfirm() 
	{
		return true;
	}

	public String getCurrentFirmwareVersion()
	{
		return null;
	}

	public String getAdditionalServerPathPart() 
	{
		return "";
	}

}
