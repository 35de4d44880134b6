package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionCantDownloadFirmware;
import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.exceptions.ExceptionMD5CheckFailed;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for downloading and checking firmware archives and for reading and writing the
 * version file.
 */
public final class FirmwareUpgraderTools
{
	private static final String ZIPEXTENSION = ".zip";
	private static final String FIRMWAREVERSIONFILE = "version.fw";
	
	private static final int BUFFER = 1024;
	
	//Cette classe est une classe statique.
	private FirmwareUpgraderTools(){}
	
	
	/***
	 * FirmwareUpgraderTools.downloadFirmware method
	 * This function will download the zip file which will contain all the firmware files needed
	 * We unzip the folder(where we downloaded the zip file)
	 */
	public static void downloadFirmware(IFirmwareUpgrader argFirmwareUpgrader, ProgressIndicator argCallback, String[] argOutRemoteUrl) throws ExceptionCantDownloadFirmware, ExceptionInterrupt
	{
		// Versions are fetched in order. The first failure stops the loop, so later versions are
		// not downloaded.
		for (String version : argFirmwareUpgrader.getFirmwareVersions())
		{
			String l_strZipFileName = argFirmwareUpgrader.getFirmwareFileName(version) + ZIPEXTENSION;
			
			String l_strMD5ForVersion = argFirmwareUpgrader.getFirmwareFileMd5(version);
			
			GalreTiaException l_Ex = null;
			
			try
			{
				downloadAndExtractZipFile(argFirmwareUpgrader.getRemoteFolder(), argFirmwareUpgrader.getLocalFolder(), l_strZipFileName, l_strMD5ForVersion, argCallback, argOutRemoteUrl);
			}
			catch (ExceptionCantDownloadFile e)
			{
				l_Ex = e;
			}
			catch (ExceptionMD5CheckFailed e)
			{
				l_Ex = e;
			}
			catch (ExceptionCantDecompressZipFile e)
			{
				l_Ex = e;
			}

			// Download, md5 and unzip failures are wrapped in ExceptionCantDownloadFirmware,
			// recorded on the callback and then thrown. ExceptionInterrupt passes through
			// unwrapped.
			if (l_Ex != null)
			{
				ExceptionCantDownloadFirmware l_Exception = new ExceptionCantDownloadFirmware();
				l_Exception.initCause(l_Ex);
				argCallback.addException(l_Exception);
				throw l_Exception;
			}
		}
	}

	
	/***
	 * FirmwareUpgraderTools.downloadAndExtractZipFile method
	 * Downloads a zip file in argStrRemoteZipFile on the server and puts it in argStrLocalFirmwareDownloadFolder on the disk
	 * Then unzip it in the download Folder.
	 */
	private static void downloadAndExtractZipFile(String argStrRemoteServerFileBaseUrl, String argStrLocalFirmwareDownloadFolder, String argStrRemoteZipFile, String argstrMD5, ProgressIndicator argCallback, String[] argOutRemoteUrl) throws ExceptionCantDownloadFile, ExceptionInterrupt, ExceptionMD5CheckFailed, ExceptionCantDecompressZipFile
	{
		//On vérifie les paramètres en entrée
		if (argStrRemoteServerFileBaseUrl == null || argStrRemoteServerFileBaseUrl.length() == 0 || argStrLocalFirmwareDownloadFolder == null || argStrLocalFirmwareDownloadFolder.length() == 0 || argStrRemoteZipFile == null || argStrRemoteZipFile.length() == 0)
			return;
		
		//We build the full Url of the Firmware
		String l_strRemoteUrlFile = argStrRemoteServerFileBaseUrl + argStrRemoteZipFile;
		// argOutRemoteUrl needs at least one slot. A null or empty base URL, folder or file name
		// returns earlier without setting it or throwing.
		argOutRemoteUrl[0] = l_strRemoteUrlFile;
		
		//we create the if not exists the local folder
		if (FileHelper.checkAndCreate(argStrLocalFirmwareDownloadFolder) != argStrLocalFirmwareDownloadFolder)
		{
			// Success is judged by reference, so checkAndCreate must return the very same String
			// instance it was given.
			ExceptionCantDownloadFile l_Exception = new ExceptionCantDownloadFile();
			l_Exception.setMessageInfo(new MessageInfo(2,	"ERR-DD-FIL003", "Unable to create the folder: " + argStrLocalFirmwareDownloadFolder));
			throw l_Exception;
		}

		String l_strLocalFullFilePath = argStrLocalFirmwareDownloadFolder + argStrRemoteZipFile;

		//We ask for displaying the progress bar
		if (argCallback != null)
			argCallback.progress(0, 0L, 1);

		//Now we download the zip file containing the firmware
		try
		{
			// Progress steps are 0 for download, 1 for md5 and 2 for unzip. Each step starts with
			// (step, 0, 1) and ends with (step, 100, 5).
			CacheManager.getInstance().download(l_strRemoteUrlFile, l_strLocalFullFilePath, argCallback, true, true);
			//We ask to update the progress bar to 100%  
			if (argCallback != null)
				argCallback.progress(0, 100L, 5);
		}
		//We catch CantDownloadFile, in that case , may a FileNotFound exception.
		//We delete the created file, as we don't need it anymore
		catch(ExceptionCantDownloadFile e)
		{
			// Only a failed download removes the local file. An interrupt leaves any partial file
			// in place.
			FileHelper.fileDelete(l_strLocalFullFilePath);
			e.printStackTrace();
			throw e;
		}
		catch(ExceptionInterrupt e)
		{
			e.printStackTrace();
			throw e;
		}
		
		//We make MD5 check
		if (argCallback != null)
			argCallback.progress(1, 0L, 1);
		
		try
		{
			//On calcule le md5 du fichier
			String l_strMD5 = FileHelper.md5FromFile(l_strLocalFullFilePath, argCallback);
			
			//S'il n'est pas null et n'est pas egal a l'argument md5 en entrée, on supprime le fichier
			if (l_strMD5 != null && l_strMD5.equalsIgnoreCase(argstrMD5) != true)
			{
				// Only a non-null digest that differs from argstrMD5, ignoring case, deletes the
				// file and fails. A null digest lets the file through.
				FileHelper.fileDelete(l_strLocalFullFilePath);
				ExceptionMD5CheckFailed l_ExceptionMD5 = new ExceptionMD5CheckFailed();
				l_ExceptionMD5.printStackTrace();
				throw l_ExceptionMD5;
			}
			// The 100% md5 step is not reported once the callback is interrupted.
			if (argCallback != null && argCallback.isInterrupted() != true)
				argCallback.progress(1, 100L, 5);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new ExceptionMD5CheckFailed();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// A file missing at md5 time is reported as a download failure.
			throw new ExceptionCantDownloadFile();
		}
		
		//On extrait le fichier zip dans le dossier de download
		if (argCallback != null)
			argCallback.progress(2, 0L, 1);

		try
		{
			FileHelper.extractZip(l_strLocalFullFilePath, argStrLocalFirmwareDownloadFolder, argCallback, null);
			if (argCallback != null)
				argCallback.progress(2, 100L, 5);
		}
		catch(ExceptionCantDecompressZipFile e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/***
	 * FirmwareUpgraderTools.readFirmwareVersionOnDisk method
	 * Read the file: version.fw and return the value contained in.
	 * Throws an IOException if an error occurs.
	 * @param argDisk(IN): chemin utilisé pour la lecture du disk
	 */
	public static String readFirmwareVersionOnDisk(String argDisk) throws IOException
	{
		//On concatène le fichier de version avec le chemin
		if (argDisk == null || argDisk.length() <= 0  || !FileHelper.fileExist(argDisk + FIRMWAREVERSIONFILE))
			return null;

		String l_strFWVersion = null;
		FileInputStream fswrite = null;
		try
		{
			//On ouvre le fichier en lecture
			fswrite = new FileInputStream(argDisk + FIRMWAREVERSIONFILE);
			
			//On lit au plus BUFFER octets
			byte[] buf = new byte[BUFFER];
			// A single read of at most BUFFER (1024) bytes is done. Longer content is cut, and the
			// text is returned untrimmed in the platform default charset.
			int l_nSize = fswrite.read(buf);
			if (l_nSize <= 0)
				return null;
			//We convert it in String.
		    l_strFWVersion = new String(buf, 0, l_nSize);
		    if (l_strFWVersion == null || l_strFWVersion.length() <= 0)
		    	return null;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			l_strFWVersion = null;
		}
		finally
		{
			// The stream is closed on every path. An IOException from read or close reaches the
			// caller.
			if (fswrite != null)
				fswrite.close();
		}
		return l_strFWVersion;
	}

	/**
	 * Same as the single-argument version, but reads fileVersionName instead of version.fw.
	 */
	public static String readFirmwareVersionOnDisk(String argDisk, String fileVersionName) throws IOException
	{
		//On concatène le fichier de version avec le chemin
		if (argDisk == null || argDisk.length() <= 0  || !FileHelper.fileExist(argDisk + fileVersionName))
			return null;

		String l_strFWVersion = null;
		FileInputStream fswrite = null;
		try
		{
			//On ouvre le fichier en lecture
			fswrite = new FileInputStream(argDisk + fileVersionName);
			
			//On lit au plus BUFFER octets
			byte[] buf = new byte[BUFFER];
			int l_nSize = fswrite.read(buf);
			if (l_nSize <= 0)
				return null;
			//We convert it in String.
		    l_strFWVersion = new String(buf, 0, l_nSize);
		    if (l_strFWVersion == null || l_strFWVersion.length() <= 0)
		    	return null;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			l_strFWVersion = null;
		}
		finally
		{
			if (fswrite != null)
				fswrite.close();
		}
		return l_strFWVersion;
	}
	
	/***
	 * FirmwareUpgraderTools.writeFirmwareVersion method
	 * Write the file: version.fw.
	 * Throws an ExceptionCantUpgradeFirmware if an error occurs.
	 * @param argDisk(IN): chemin utilisé pour la lecture du disk
	 * @param argFirmwareVersion(IN): the updated version number we'll write in the file.
	 */
	public static void writeFirmwareVersion(String argDisk, String argFirmwareVersion) throws ExceptionCantUpgradeFirmware, IOException
	{
		//On concatène le fichier de version avec le chemin
		String l_str_versionfw_abspath = argDisk + FIRMWAREVERSIONFILE;
		
		// An existing version file is overwritten. The version is written as bytes in the platform
		// default charset, and argDisk must end with a separator.
		File file = new File(l_str_versionfw_abspath);
		FileOutputStream fswrite = null;
		try 
		{
			 //On ouvre le fichier en écriture
			 fswrite = new FileOutputStream(file);
			 //On écrit la chaine de caractères contenant la nouvelle version du firmware
			 if (fswrite != null)
				fswrite.write(argFirmwareVersion.getBytes());
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Open and write failures become ExceptionCantUpgradeFirmware. A failure in close
			// still throws IOException.
			throw new ExceptionCantUpgradeFirmware();
		} 
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			throw new ExceptionCantUpgradeFirmware();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ExceptionCantUpgradeFirmware();
		}
		finally
		{
			if (fswrite != null)
				fswrite.close();
		}
	}
}
