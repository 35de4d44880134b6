/*
 * Builds device-side file and folder paths for synced media by filling placeholders from a media
 * reference and from the user's local media folders, and prepares transport parameters and
 * sync-failure exceptions. A static initializer resolves the music, videos and pictures folders
 * once, relative to the user root, and later path building reuses them. Both public path methods
 * first collapse conditional (macro?a|b) groups through evaluateMacros and evaluateMacro, then
 * fill %NAME% tokens through replaceStrTokens. The folder variant also rebuilds the path with the
 * platform separator between its segments. The three folder strings are shared static state,
 * written only during class initialization.
 */
package com.galretia.datadispatcher;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Helpers for synchronizing media files: token and macro replacement in
 * target paths, transport parameters and sync exceptions.
 */
@SuppressWarnings({
        "nls"
})
public final class SyncUtils {
	// Split pattern for replaceFolderTokens; a single slash has no special meaning as a regular
	// expression.
	public final static String SUBFOLDERSEPARATOR = "/";

	public static final String AUTOID = "1";

	public static final String DATADIRID = "3";

	public static final String PLAYLISTID = "4";

	public static final String PLAYLISTDIRID = "5";

	public static final String AUTODATADIRID = "6";

	public static final String DISKINDEXID = "7";

	// Music folder path relative to the user root, with its last character dropped; it stays empty
	// when the folder lookup returns null.
	private static String myMusicPath = "";

	private static String myVideosPath = "";

	private static String myPicturesPath = "";

	static {
		// Runs once at class load, so folder tokens keep the values resolved at that moment.
		initLocalFolders();
	}

	// Expects text shaped as MACRO?first|second, which evaluateMacros checks before calling. For
	// example, %ISPODCAST%?Pods|Music yields Pods when the data source name is Podcast in any
	// case, and yields Music otherwise, including when the name is null. Any other macro name
	// yields an empty string, so its whole group is removed.
	private static String evaluateMacro(String str,MediaReference mediaRef) {
		String myMacro = str.substring(0,str.indexOf('?'));
		String myParameters = str.substring(str.indexOf('?') + 1);
		String myPodcastValue = myParameters.substring(0,myParameters.indexOf('|'));
		String myPodtrackValue = myParameters.substring(myParameters.indexOf('|') + 1);
		String result = "";
		if (myMacro.equalsIgnoreCase("%ISPODCAST%")) {
			String myDataSourceName = mediaRef.getDataSourceName();
			if (myDataSourceName != null && myDataSourceName.equalsIgnoreCase("Podcast")) {
				result = myPodcastValue;
			} else {
				result = myPodtrackValue;
			}
		}
		return result;
	}

	// Finds the user root and strips it from each special folder. On Windows the root runs up to
	// and including the first separator, so C:\Users\x\Documents gives C:\. On Mac it runs through
	// /Users/, so /Users/x/Documents gives /Users/.
	private static void initLocalFolders() {

		String myMediaDataDir = SystemProperties.getInstance().getUserDocumentsPath();

		// fall back to the application data dir when no documents path is known
		if (myMediaDataDir == null) {
			myMediaDataDir = SystemProperties.getUserApplicationDataDir();
		}

		String myUserRoot = null;
		if (myMediaDataDir != null && SystemProperties.isWindows()) {
			File mdd = new File(myMediaDataDir);
			myMediaDataDir = mdd.getAbsolutePath();
			int endpoint = myMediaDataDir.indexOf(File.separatorChar);
			myUserRoot = myMediaDataDir.substring(0,endpoint + 1);
		} else if (myMediaDataDir != null && SystemProperties.isMac()) {
			int endpoint = myMediaDataDir.indexOf("/Users/");
			myUserRoot = myMediaDataDir.substring(0,endpoint + 7);
		}

		File myMF = JNIUtils.getMyMusicFolder();
		if (myMF != null) {
			// With root C:\, C:\Users\x\Music becomes Users\x\Music; after ensureLastFSEP, the
			// final character is cut off.
			myMusicPath = FileHelper.ensureLastFSEP(myMF.getAbsolutePath().substring(myUserRoot.length()));
			myMusicPath = myMusicPath.substring(0,myMusicPath.length() - 1);
		}

		myMF = JNIUtils.getMyVideosFolder();
		if (myMF != null) {
			myVideosPath = FileHelper.ensureLastFSEP(myMF.getAbsolutePath().substring(myUserRoot.length()));
			myVideosPath = myVideosPath.substring(0,myVideosPath.length() - 1);
		}

		myMF = JNIUtils.getMyPicturesFolder();
		if (myMF != null) {
			myPicturesPath = FileHelper.ensureLastFSEP(myMF.getAbsolutePath().substring(myUserRoot.length()));
			myPicturesPath = myPicturesPath.substring(0,myPicturesPath.length() - 1);
		}
	}

	// Resolves the groups left to right until no '(' followed by ')' remains from the search
	// offset. After a replacement, the offset is not advanced, so text that follows the removed
	// group is rescanned.
	private static String evaluateMacros(String str,MediaReference mediaRef) {
		int firstParOffset = 0;
		int lastParOffset = 0;
		int searchOffset = 0;
		do {
			firstParOffset = str.indexOf('(',searchOffset);
			lastParOffset = str.indexOf(')',firstParOffset);
			if ((firstParOffset > -1) && (lastParOffset > -1)) {
				String macro = str.substring(firstParOffset + 1,lastParOffset);
				// Takes the innermost '(' so nested groups resolve from the inside out. In
				// (x(%ISPODCAST%?a|b), the span starts at 1 and the inner '(' is at index 1 of the
				// span, so firstParOffset moves from 0 to 2.
				int nestedFirstParOffset = macro.lastIndexOf('(');
				if (nestedFirstParOffset > -1) {
					macro = macro.substring(nestedFirstParOffset + 1);
					firstParOffset += nestedFirstParOffset + 1;
				}
				// Ordinary parentheses, not a (macro?value|value): keep them and look after them
				if ((macro.indexOf('?') < 0) || (macro.indexOf('|',macro.indexOf('?')) < 0)) {
					searchOffset = lastParOffset + 1;
					continue;
				}
				String replacement = evaluateMacro(macro,mediaRef);
				// Re-reads the group with its parentheses. String.replace then substitutes every
				// identical copy of that group in one pass.
				macro = str.substring(firstParOffset,lastParOffset + 1);
				str = str.replace(macro,replacement);
			}
		}
		while ((firstParOffset > -1) && (lastParOffset > -1));
		return str;
	}

	// Replacements run in a fixed order, so text inserted by an earlier token is still searched by
	// later checks. Empty or null metadata becomes Unknown before it is stripped of wildcards and
	// trimmed.
	private static String replaceStrTokens(String str,MediaReference mediaRef) {
		if (str.contains("%ARTIST%")) {
			String myDefAttr = mediaRef.getArtist();
			if ((myDefAttr == null) || (myDefAttr.length() == 0)) {
				myDefAttr = "Unknown";
			}
			str = str.replace("%ARTIST%",FileHelper.trimFileName(FileHelper.antiWildcardString(myDefAttr,'_')));
		}
		if (str.contains("%ALBUM%")) {
			String myDefAttr = mediaRef.getAlbum();
			if ((myDefAttr == null) || (myDefAttr.length() == 0)) {
				myDefAttr = "Unknown";
			}
			str = str.replace("%ALBUM%",FileHelper.trimFileName(FileHelper.antiWildcardString(myDefAttr,'_')));
		}
		if (str.contains("%GENRE%")) {
			String myDefAttr = mediaRef.getGenre();
			if ((myDefAttr == null) || (myDefAttr.length() == 0)) {
				myDefAttr = "Unknown";
			}
			str = str.replace("%GENRE%",FileHelper.trimFileName(FileHelper.antiWildcardString(myDefAttr,'_')));
		}
		if (str.contains("%PODCASTNAME%")) {
			String myDefAttr = mediaRef.getPodcastName();
			if ((myDefAttr == null) || (myDefAttr.length() == 0)) {
				myDefAttr = "Unknown";
			}
			str = str.replace("%PODCASTNAME%",FileHelper.trimFileName(FileHelper.antiWildcardString(myDefAttr,'_')));
		}
		if (str.contains("%MYMUSIC%")) {
			str = str.replace("%MYMUSIC%",myMusicPath);
		}
		if (str.contains("%MYVIDEOS%")) {
			str = str.replace("%MYVIDEOS%",myVideosPath);
		}
		if (str.contains("%MYPICTURES%")) {
			str = str.replace("%MYPICTURES%",myPicturesPath);
		}
		if (str.contains("%YEAR%")) {
			// Calendar.getInstance uses the default time zone, so the date tokens depend on the
			// machine that performs the sync.
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			str = str.replace("%YEAR%",String.valueOf(myCal.get(Calendar.YEAR)));
		}
		if (str.contains("%MONTH%")) {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			// Calendar.MONTH counts from zero, so March gives 2, plus 1, padded to 03.
			String monthStr = String.valueOf(myCal.get(Calendar.MONTH) + 1);
			// Pads to two digits; a value of 5 becomes 05, and values that already have two digits
			// are untouched.
			while (monthStr.length() < 2) {
				monthStr = "0" + monthStr;
			}
			str = str.replace("%MONTH%",monthStr);
		}
		if (str.contains("%DAY%")) {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			String dayStr = String.valueOf(myCal.get(Calendar.DAY_OF_MONTH));
			while (dayStr.length() < 2) {
				dayStr = "0" + dayStr;
			}
			str = str.replace("%DAY%",dayStr);
		}
		if (str.contains("%HH%")) {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			String hhStr = String.valueOf(myCal.get(Calendar.HOUR_OF_DAY));
			while (hhStr.length() < 2) {
				hhStr = "0" + hhStr;
			}
			str = str.replace("%HH%",hhStr);
		}
		if (str.contains("%MM%")) {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			String mmStr = String.valueOf(myCal.get(Calendar.MINUTE));
			while (mmStr.length() < 2) {
				mmStr = "0" + mmStr;
			}
			str = str.replace("%MM%",mmStr);
		}
		if (str.contains("%SS%")) {
			Calendar myCal = Calendar.getInstance();
			myCal.setTimeInMillis(mediaRef.getFileDate());
			String ssStr = String.valueOf(myCal.get(Calendar.SECOND));
			while (ssStr.length() < 2) {
				ssStr = "0" + ssStr;
			}
			str = str.replace("%SS%",ssStr);
		}
		if (str.contains("%SYNCDATE%")) {
			Date myNow = new Date();
			// Uses the current time in the default locale's date style, not the file's date.
			str = str.replace("%SYNCDATE%",DateFormat.getDateInstance().format(myNow));
		}
		return str;
	}

	// Private constructor; the class only offers static helpers.
	private SyncUtils() {
		super();
	}

	// A null media reference returns the path untouched, with no macro or token processing, and a
	// null path returns null.
	public static String replaceFilenameTokens(String absPath,MediaReference mediaRef) {
		if (mediaRef == null) {
			return absPath;
		}
		if (absPath != null) {
			// Now replace macro values
			absPath = evaluateMacros(absPath,mediaRef);
			absPath = replaceStrTokens(absPath,mediaRef);
		}
		return absPath;
	}

	// Splits on slashes, drops empty segments and joins the rest with the platform separator. On
	// Windows, /%ARTIST%//%ALBUM%/ becomes %ARTIST%\%ALBUM% before the tokens are filled. Tokens
	// are filled after the split, so separators inside the substituted values are kept as they
	// are.
	public static String replaceFolderTokens(String relativePath,MediaReference mediaRef) {
		if (mediaRef == null) {
			return relativePath;
		}
		if (relativePath != null) {
			// Now replace macro values
			relativePath = evaluateMacros(relativePath,mediaRef);
			String[] myFSItems = relativePath.split(SUBFOLDERSEPARATOR);
			relativePath = "";
			for (int i = 0; i < myFSItems.length; i++) {
				if (myFSItems[i].length() > 0) {
					// Skips adding a separator when the built path already ends in one, so
					// segments never get doubled separators.
					if (relativePath.length() > 0 && !relativePath.endsWith(String.valueOf(File.separatorChar))) {
						relativePath += File.separatorChar;
					}
					relativePath += myFSItems[i];
				}
			}
			relativePath = replaceStrTokens(relativePath,mediaRef);
		}
		return relativePath;
	}

	// Copies seven namespace-prefixed keys into the map returned by getTransportParameters. A key
	// that is missing or maps to null is stored as an empty string, so every key is present
	// afterwards and any earlier value is replaced. For namespace usb, the keys are usb.AudioPath,
	// usb.VideoPath and so on.
	public static void applyTransportParameters(IDeviceInstance device,String namespace,HashMap<String,String> parameters) {
		HashMap<String,String> myParamMap = device.getTransportParameters();
		String myValue = parameters.get(namespace + "." + "AudioPath");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "AudioPath",myValue);
		myValue = parameters.get(namespace + "." + "VideoPath");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "VideoPath",myValue);
		myValue = parameters.get(namespace + "." + "ImagePath");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "ImagePath",myValue);
		myValue = parameters.get(namespace + "." + "HiddenPath");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "HiddenPath",myValue);
		myValue = parameters.get(namespace + "." + "PlaylistPath");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "PlaylistPath",myValue);
		myValue = parameters.get(namespace + "." + "PlaylistFormat");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "PlaylistFormat",myValue);
		myValue = parameters.get(namespace + "." + "vidpid");
		if (myValue == null) {
			myValue = "";
		}
		myParamMap.put(namespace + "." + "vidpid",myValue);
	}

	// Delegates to the three-argument form. The localized can't-sync message, built with fileName,
	// goes into the deviceLocation slot and so becomes the message details.
	public static ExceptionCantSyncFile newCantSyncFileException(Throwable e,String fileName) {
		return newCantSyncFileException(e,"ERR-DD-SYN001",LocaleMessageManager.getInstance().getMessage("$err.CantSyncFile",
						new String[] { fileName }));
	}

	// Chains the cause when it is not null. For a GalreTiaException with message info, the cause's
	// details are appended after a newline; the resulting details are deviceLocation plus that
	// text.
	public static ExceptionCantSyncFile newCantSyncFileException(Throwable cause, String fileName,
	                                                             String deviceLocation) {
		ExceptionCantSyncFile ret = new ExceptionCantSyncFile();
		String cause_details = "";
		if (cause != null) {
			ret.initCause(cause);
			if (cause instanceof com.galretia.exceptions.GalreTiaException) {
				MessageInfo cause_msg = ((GalreTiaException) cause).getMessageInfo();
				if (cause_msg != null) {
					cause_details = "\n" + cause_msg.getDetails();
				}
			}
		}
		ret.setMessageInfo(new MessageInfo(2,"ERR-DD-SYN001","$err.SyncError",deviceLocation
			+ cause_details));
		return ret;
	}
}
