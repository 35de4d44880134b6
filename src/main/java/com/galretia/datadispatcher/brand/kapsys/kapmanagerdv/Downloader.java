/*
 * Decides which data packages on the update server are newer than what a device's data directory
 * holds, then fetches and unpacks them. needsDownload reads a space-separated version list from
 * the server. It checks each line against the firmware, map, OS and radar versions that
 * KaptenDVSettings reads from the device's settings.xml, and appends a DownloadItem to the list
 * getFileList returns for each line that passes. For each item, download must run before extract:
 * download stores the archive under the system temp folder, and extract unzips that same file into
 * the device folder chosen for its kind.
 */
package com.galretia.datadispatcher.brand.kapsys.kapmanagerdv;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.exceptions.ExceptionCantDecompressZipFile;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Downloader
{
	/**
	 * Column positions in a line of the remote version file; a line is used only when splitting it
	 * on single spaces gives exactly COLUMNCOUNT fields.
	 */
	private static final int INDEXREMOTEFILE = 0;
	private static final int INDEXMD5 = 1;
	private static final int INDEXMSGID = 2;
	private static final int INDEXVERSION = 3;
	private static final int INDEXFWVERSION = 4;
	private static final int COLUMNCOUNT = 5;

	private static final String REMOTEVERSIONFILENAME = "version.txt";

	private String serverPath;
	private String dataDir;

	public Downloader(final String dataDir, final MainEditorUI parentUI)
	{
		final String start = UIProperties.getInstance().getValue("dataUpdateServer");

		// Nothing is inserted between the configured server value and the product ID, so the
		// configured value has to carry its own trailing slash.
		this.serverPath = start + SystemProperties.getInstance().getProductID() + "/data/";

		// Relative paths from settings.xml and "system/settings.xml" are appended to dataDir
		// directly, so it is expected to end with a separator.
		this.dataDir = dataDir;
	}

	/**
	 * Returns true when the downloads list holds at least one item; if the version file cannot be
	 * reached or read, it returns false and queues nothing.
	 */
	public boolean needsDownload()
	{
		// find version.txt on download server
		final String versionFilePath = this.getRemoteFilePath(REMOTEVERSIONFILENAME);
		if (versionFilePath == null)
		{
			return false;
		}

		byte[] remoteVersionFileData = null;
		try
		{
			remoteVersionFileData = DownloadFileFromURL.download(versionFilePath);
		}
		catch (final ExceptionCantDownloadFile e)
		{
			e.printStackTrace();
			return false;
		}

		if (remoteVersionFileData == null || remoteVersionFileData.length == 0)
		{
			// can't download version file
			return false;
		}

		final String versionFileString = new String(remoteVersionFileData);
		if ((versionFileString != null) && (versionFileString.length() == 0))
		{
			return false;
		}

		// Splitting on single CR or LF characters turns a CRLF line end into an empty entry:
		// "a\r\nb" gives "a", "", "b". The empty entry is logged and skipped below, and split
		// itself drops trailing empties.
		final String[] values = versionFileString.split("[\\n\\r]");
		if (values == null || values.length == 0)
		{
			return false;
		}

		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null && values[i].length() == 0)
			{
				System.err.println("kaptenng downloader: error parsing line " + (i + 1) + " in file "
						+ versionFilePath);
				continue;
			}

			// The separator is exactly one space, so a double space adds an empty field, changes
			// the count and rejects the line.
			final String[] fields = values[i].split("[ ]");
			if (fields == null || fields.length != COLUMNCOUNT)
			{
				System.err.println("kaptenng downloader: invalid column count at line " + (i + 1) + " in file "
						+ versionFilePath);
				continue;
			}

			// Can be null when settings.xml lacks the destination path for this kind of file.
			final String localPath = this.getLocalPath(fields[0]);
			// check if we need to download it
			if (this.haveToDownloadFile(fields[INDEXMD5], fields[INDEXVERSION], fields[INDEXREMOTEFILE],
					fields[INDEXFWVERSION].toString()))
			{
				final DownloadItem item = new DownloadItem(fields[INDEXREMOTEFILE], localPath, fields[INDEXMSGID]);
				// downloads is a field this method only appends to; getFileList returns that same
				// instance.
				downloads.add(item);
			}
		}

		return downloads.size() > 0;
	}

	/**
	 * Picks the settings.xml path by substring of the remote name, testing "radar", then "map",
	 * then "wince", so a name containing both "radar" and "map" goes to the radar folder. It drops
	 * one leading slash or backslash and prefixes dataDir. A name matching none of them yields
	 * dataDir itself, and a missing setting yields null.
	 */
	private String getLocalPath(final String remoteFilePath)
	{
		if ((remoteFilePath == null) || (remoteFilePath.length() == 0))
		{
			return null;
		}

		String localPath = "";

		if (remoteFilePath.contains("radar"))
		{
			localPath = KaptenDVSettings.getRadarsDestPath(dataDir);
		}
		else if (remoteFilePath.contains("map"))
		{
			localPath = KaptenDVSettings.getMapDestPath(dataDir);
		}
		else if (remoteFilePath.contains("wince"))
		{
			localPath = KaptenDVSettings.getWinCEDestPath(dataDir);
		}

		if (localPath != null)
		{
			if (localPath.startsWith("/") || localPath.startsWith("\\"))
			{
				localPath = localPath.substring(1);
			}
			localPath = this.dataDir + localPath;
		}

		return localPath;
	}

	/**
	 * Called with the md5, version, remote-file and firmware columns in that order, so
	 * upstreamFwVersion holds the package version and localFilePath the remote file name.
	 */
	private boolean haveToDownloadFile(final String md5sum, final String upstreamFwVersion, final String localFilePath,
			final String remoteFwVersion)
	{
		// first, let us check firmware version compatibility
		boolean compatibleFirmware = true;
		final String currentFwVersion = KaptenDVSettings.getFirmwareVersion(this.dataDir);
		// If the device firmware compares lower, the check is repeated with every dot removed, so
		// "1.2.0" is also tried as "120". The item is skipped only when both comparisons are
		// negative or no firmware version is found.
		if ((currentFwVersion == null) || (KapsysUtils.compareVersionNumbers(currentFwVersion, remoteFwVersion) < 0))
		{

			// versions may have a . in it so let's check that now
			final String currentFwVersionCopy = currentFwVersion == null ? null : currentFwVersion.replace(".", "");
			if ((currentFwVersionCopy == null) || (KapsysUtils.compareVersionNumbers(currentFwVersionCopy, remoteFwVersion) < 0))
			{
				compatibleFirmware = false;
			}
		}

		if (compatibleFirmware)
		{
			// ok let's see if this item needs to be downloaded
			if (upstreamFwVersion != null && upstreamFwVersion.equals("infile"))
			{
				// For "infile" lines, the md5 column is compared as text with the radar version
				// from settings.xml; a missing, empty or different value means download.
				final String currentRadarVersion = KaptenDVSettings.getRadarVersion(this.dataDir);

				if ((currentRadarVersion == null) || (currentRadarVersion.length() == 0)
						|| !currentRadarVersion.equals(md5sum))
				{
					return true;
				}

				return false;
			}
			else if (localFilePath != null && localFilePath.length() > 0)
			{
				// what is not done through "infile" will be done by direct comparison
				try
				{
					String currentVersion = "";
					if (localFilePath.contains("map"))
					{
						currentVersion = KaptenDVSettings.getMapVersion(dataDir);
						// Gets rid of everything that is not a version number in the version number string
						final Pattern r = Pattern.compile("([0-9]){4}[.]([0-9]){1,2}");
						final Matcher m = r.matcher(currentVersion == null ? "" : currentVersion);
						if (m.find())
						{
							currentVersion = m.group();
						}
					}
					else if (localFilePath.contains("wince"))
					{
						// the wince version now suppose folder names of the form 7.0.0 and not 7.0.0.0
						currentVersion = KaptenDVSettings.getOSVersion(dataDir);
						final Pattern r = Pattern.compile("([0-9]){1,6}[.]([0-9]){1,6}[.]([0-9]){1,6}");
						final Matcher m = r.matcher(currentVersion == null ? "" : currentVersion);
						if (m.find())
						{
							currentVersion = m.group();
						}
					}

					// now, I remove any dot inside the local version

					if (currentVersion != null && currentVersion.length() > 0)
					{
						// "2015.3" becomes "20153" and "7.0.0" becomes "700" before the integer
						// comparison.
						currentVersion = currentVersion.replaceAll("[.]", "");
					}

					// A non-integer version column or local version throws here, including the
					// empty string left for names that are neither map nor wince. The catch
					// records it, and the item is not queued.
					final int upStreamVNumber = Integer.valueOf(upstreamFwVersion).intValue();
					// A null local version counts as 0, so any positive version column triggers a
					// download.
					final int currentVNumber = (currentVersion == null) ? 0
							: Integer.valueOf(currentVersion).intValue();
					if (upStreamVNumber > currentVNumber)
					{
						return true;
					}
				}
				catch (final Exception e)
				{
					MessageStack.getInstance().addException(e);
				}
			}
		}
		return false;
	}

	/**
	 * Returns null only when serverPath is empty; otherwise the name is appended with no separator
	 * added.
	 */
	private String getRemoteFilePath(final String remoteFilePath)
	{
		String filePath = null;
		if ((this.serverPath == null) || (this.serverPath.length() == 0))
		{
			return null;
		}

		filePath = this.serverPath + remoteFilePath;
		return filePath;
	}

	public Vector<DownloadItem> getFileList()
	{
		return this.downloads;
	}

	private Vector<DownloadItem> downloads = new Vector<Downloader.DownloadItem>();

	/**
	 * One queued package: remotePath is relative to serverPath and also names the temp file, and
	 * localDestPath is the extraction target.
	 */
	public final class DownloadItem
	{
		private String remotePath;
		private String localDestPath;
		private String localFileName;
		private String messageId;

		public String getLocalFileName()
		{
			return localFileName;
		}

		public String getMessageId()
		{
			return messageId;
		}

		public DownloadItem(final String remotePath, final String localDestPath, final String messageId)
		{
			this.remotePath = remotePath;
			this.localDestPath = localDestPath;
			this.messageId = messageId;
		}

		/**
		 * Returns false if the temp folder cannot be created or the transfer fails or is
		 * interrupted. On a failed or interrupted transfer it deletes the partial temp file and
		 * pushes the exception to MessageStack.
		 */
		public boolean download(final ProgressIndicator indicator)
		{
			final String remoteFilePath = Downloader.this.serverPath + this.remotePath;
			boolean success = true;

			// we download the file in temp folder of the system and extract it from there
			final String tempPath = SystemProperties.getInstance().getTempPath();
			final String localPath = FileHelper.checkAndCreate(tempPath);
			if (localPath == null)
			{
				return false;
			}

			// No separator is added here, and extract rebuilds exactly this name to find the
			// archive.
			final String tempFileName = tempPath + this.remotePath;

			try
			{
				CacheManager.getInstance().download(remoteFilePath, tempFileName, indicator, true, false);
			}
			catch (final ExceptionCantDownloadFile e)
			{
				FileHelper.fileDelete(tempFileName);
				MessageStack.getInstance().addException(e);
				success = false;
			}
			catch (final ExceptionInterrupt e)
			{
				FileHelper.fileDelete(tempFileName);
				MessageStack.getInstance().addException(e);
				success = false;
			}
			return success;
		}

		/**
		 * Needs a prior successful download of the same item, since it reads the same temp file
		 * name. Unzip errors go to the indicator, not MessageStack, and return false.
		 */
		public boolean extract(final ProgressIndicator indicator, final String password)
		{
			final String localFile = SystemProperties.getInstance().getTempPath() + this.remotePath;

			try
			{
				FileHelper.extractZip(localFile, this.localDestPath, indicator, password);
			}
			catch (final ExceptionCantDecompressZipFile e)
			{
				indicator.addException(e);
				return false;
			}
			return true;
		}

		public String getRemotePath()
		{
			return this.remotePath;
		}
	}
}
