/*
 * Decides whether a disk's firmware should be upgraded by reading the version text stored in the
 * data directory and comparing it with each row of a newline-separated firmware list. It also
 * reports VID, PID and the stored version as label/value pairs. The inner VersionNumber turns
 * "major.minor[.variant]" text into numbers so that versions compare numerically rather than as
 * characters. firmwareNeedsUpgrade records the source version, the target version and the target's
 * md5 through inherited setters as it scans.
 */
package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.IOException;

public final class FirmwareUpgraderNexia extends FirmwareUpgraderByCopy
{
	@Override
	public boolean firmwareNeedsUpgrade(String argFirmwareList, boolean argCriticalOnly)
	{
		int l_IndexVersion = 0;
		int l_IndexMd5 = 1;
		int l_IndexCritical = 2;
		// A row count of 3 means a row needs at least 3 - 1 = 2 columns (version and md5); the
		// third, critical flag, is optional.
		int l_IndexRowCount = 3;
		if (argFirmwareList == null)
			return false;

		// We check whether the disk is present
		String dataDir = getDataDir();
		// A missing or empty data directory means no disk, so no upgrade is reported.
		if (dataDir == null || dataDir.equals("") || !FileHelper.fileExist(dataDir))
			return false;
		
		try
		{
			String l_FirmwareVersion;
			try
			{
				l_FirmwareVersion = FirmwareUpgraderTools.readFirmwareVersionOnDisk(getDataDir());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				l_FirmwareVersion = null;
			}
			// No version file on the disk: default version
			if (l_FirmwareVersion == null)
			{
				// No readable version file, including one that failed with an IOException above,
				// is treated as version "1.00", so a fresh disk still gets upgraded.
				this.setFirmwareVersionSource("1.00");
			}
			else
			{
				this.setFirmwareVersionSource(l_FirmwareVersion);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			return false;
		}
		
		VersionNumber l_Version = new VersionNumber(this.getFirmwareVersionSource());
		// An unparsable disk version stops the check, since nothing can be compared against it.
		if (!l_Version.isValid())
			return false;
		
		boolean l_bNeedsCriticalUpgrade = false;
		boolean l_bNeedsNormalUpgrade = false;
		
		// Each row of the list contains 2 or 3 cols:
		// version md5 (critical)
		// Last col may not be specified (= normal)
		String[] rows = argFirmwareList.split("[\\n\\r]");
		for (int i = 0; i < rows.length; i++)
		{
			String row = rows[i].trim();
			if (!row.equals(""))
			{
				if (row.indexOf(' ') > 0)
					row = row.trim();
				
				// The row must contain at least 2 cols.
				String [] cols = row.split("[ ]");
				if (cols != null && cols.length >= l_IndexRowCount - 1)
				{
					String l_strVersion = cols[l_IndexVersion].trim();

					VersionNumber l_Version2 = new VersionNumber(l_strVersion);
					if (!l_Version2.isValid())
						continue;
					
					// Example: disk 1.05 and row "1.10 abc critical" have equal majors and 10 > 5,
					// so compareTo returns 1 and the row counts as newer.
					if (l_Version2.compareTo(l_Version) > 0)
					{
						// You can't compare the version with a simple
						// String comparison:
						// ex: "12.00" < "9.00". The first is smaller than
						// the second because of the
						// character comparison.
						l_bNeedsNormalUpgrade = true;
						// The OR keeps the critical flag set once any newer row is marked
						// critical, even if later newer rows are not.
						l_bNeedsCriticalUpgrade |= ((((cols.length == l_IndexRowCount) && (cols[l_IndexCritical]
								.equalsIgnoreCase("critical")))) ? true
								: false);
						// Each newer row overwrites the target and md5, so the last newer row in
						// list order wins, not the highest. For example, rows 1.20 then 1.10
						// against disk 1.05 leave 1.10 as the target.
						setFirmwareVersionTarget(cols[l_IndexVersion]);
						setFirmwareFileMd5(cols[l_IndexVersion], cols[l_IndexMd5]);
					}
				}
			}
		}
		return argCriticalOnly ? l_bNeedsCriticalUpgrade : l_bNeedsNormalUpgrade;
	}

	/***
	 * Implementation of IFirmwareUpgrader.getFirmwareDetails This function will
	 * return the following information: VID, 0x0483 PID, 0x5741 Firmware
	 * version, x.xx
	 */
	public String[] getFirmwareDetails()
	{
		final int HEXABASE = 16;
		try
		{
			// We get firmware version
			String l_strFirmwareVersion = FirmwareUpgraderTools
					.readFirmwareVersionOnDisk(getDataDir());
			if (l_strFirmwareVersion == null
					|| l_strFirmwareVersion.length() <= 0)
				return null;

			// Six slots hold three label/value pairs: VID, PID and firmware version.
			String[] l_StringName = new String[6];
			int j = 0;
			l_StringName[j++] = LocaleMessageManager.getInstance().getMessage(
					"$ui.VID");
			int l_iVID = DiskProperties.getVID(getDataDir());
			if (l_iVID != -1)
			{
				// The hex value is not zero-padded, so 1155 becomes "0x483"; -1 (unknown) gives an
				// empty value.
				l_StringName[j++] = "0x" + Integer.toString(l_iVID, HEXABASE);
			} else
				l_StringName[j++] = "";
			l_StringName[j++] = LocaleMessageManager.getInstance().getMessage(
					"$ui.PID");
			int l_iPID = DiskProperties.getPID(getDataDir());
			if (l_iPID != -1)
			{
				l_StringName[j++] = "0x" + Integer.toString(l_iPID, HEXABASE);
			} else
				l_StringName[j++] = "";

			l_StringName[j++] = LocaleMessageManager.getInstance().getMessage(
					"$ui.FirmwareVersion");
			l_StringName[j++] = l_strFirmwareVersion;

			return l_StringName;
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public boolean firmwareDetailsIsSupported() 
	{
		try
		{
			String l_strFirmwareVersion = FirmwareUpgraderTools.readFirmwareVersionOnDisk(getDataDir());
			if (l_strFirmwareVersion == null || l_strFirmwareVersion.length() <= 0)
				return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean needsToWriteFirmwareVersion() 
	{
		return true;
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
	
	class VersionNumber implements IVersionNumber
	{
		private long majorVersion = 0;
		private long minorVersion = 0;
		private String minorVariant = "";
		private boolean valid = false;
		
		VersionNumber(String argStrVersionNumber)
		{
			setFromString(argStrVersionNumber);
		}
	
		public void setFromString (String argStrVersionNumber)
		{
			// "2.5.b" yields major 2, minor 5 and variant "b"; one part or more than three parts,
			// or a non-numeric major or minor, leaves the object invalid.
			String [] byDot = argStrVersionNumber.split("[.]");
			if (byDot.length == 2 || byDot.length == 3)
			{
				try
				{
					majorVersion = Long.parseLong(byDot[0]);
					minorVersion = Long.parseLong(byDot[1]);
					if (byDot.length == 3)
						minorVariant = byDot[2];
					valid = true;
				}
				catch (NumberFormatException e) 
				{
					valid = false;
				}
			}
			else {
				valid = false;
			}
		}
		
		public String getAsString()
		{
			if (valid)
			{
				// The minor is padded to two digits and the variant is appended without a dot, so
				// 2.5.b prints as "2.05b".
				String result = String.valueOf(minorVersion);
				while (result.length() < 2)
					result = "0" + result;
				String result1 = majorVersion + "." + result;
				if (minorVariant.length() > 0)
					result1 += minorVariant;
				return result1 ;
			}
			else
			{
				return null;
			}
		}

		/**
		 * Compares major, then minor, then variant case-insensitively; "1.5" and "1.05" are equal
		 * because both minors parse to 5.
		 */
		public  int compareTo(VersionNumber argOtherVersion) {
			if (majorVersion > argOtherVersion.majorVersion)
				return 1;
			if (minorVersion > argOtherVersion.minorVersion && majorVersion == argOtherVersion.majorVersion)
				return 1;
			if (minorVariant.compareToIgnoreCase(argOtherVersion.minorVariant) > 0 && minorVersion == argOtherVersion.minorVersion  && majorVersion == argOtherVersion.majorVersion)
				return 1;
			if (majorVersion == argOtherVersion.majorVersion  && minorVersion == argOtherVersion.minorVersion  && minorVariant.compareToIgnoreCase(argOtherVersion.minorVariant) == 0)
				return 0;
			return -1;
		}

		public int compareTo(IVersionNumber argVersion)
		{
			if (argVersion instanceof VersionNumber)
			{
				return compareTo((VersionNumber) argVersion);
			}
			else 
			{
				// Any other version type is compared by its string form, character by character.
				return this.getAsString().compareTo(argVersion.getAsString());
			}
		}

		public boolean isValid()
		{
			return valid;
		}
	}
}
