/*
 * Writes an M3U playlist for a device, one CRLF-ended line per track, each line holding the
 * track's file path relative to the playlist's folder. Each track's media folder is the device
 * data directory from the transport parameters plus an optional per-type subfolder. The folders it
 * shares with the playlist's relative directory are dropped, and one "../" is added for each
 * remaining playlist folder.
 */
package com.galretia.datadispatcher.Playlists;

import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.datadispatcher.SyncUtils;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PlaylistWriterM3U implements IPlaylistWriter {
	
	private static final byte CRLF[] = new byte[] { 13, 10 };

	public String getPlaylistName(String playlistName) {
		if (playlistName == null || playlistName.length() == 0) return null;
		String tmpPlaylistName = playlistName;
		tmpPlaylistName += ".m3u";
		return tmpPlaylistName;
	}
	
	private String getDestinationPath(IDeviceInstance di, MediaReference mr) {
		String destPath = null;
		// 2 = video, 1 = audio, 3 = image
		if (mr.getType() == 2) {
			destPath = getDataDir(di, "VideoPath", mr);
		} else if (mr.getType() == 1) {
			destPath = getDataDir(di, "AudioPath", mr);
		} else if (mr.getType() == 3) {
			destPath = getDataDir(di, "ImagePath", mr);
		}
		// Any other media type falls back to the bare data directory.
		if (destPath != null) return destPath;
		return getDataDir(di);
	}
	
	private String getDataDir (IDeviceInstance di, String key, MediaReference mr) {
		String dd = getDataDir(di);
		// The parameter is looked up under the transport id, a ".", then the key, so id T with
		// "AudioPath" reads "T.AudioPath"; di must be a DeviceInstance for the cast.
		String relative = SyncUtils.replaceFolderTokens((String) di.getTransportParameters().get(((DeviceInstance) di).getTransportId() + "." + key), mr);
		if ((key != null) && (relative != null) && (!relative.equals(""))) {
			return FileHelper.ensureLastFSEP(dd + relative);
		}
		return dd;
	}
	
	protected String getDataDir(IDeviceInstance di) {
		String dir;
		// Parameter "1" holding "true", in any case, selects parameter "6" as the base directory;
		// any other value selects "3".
		if (((String) di.getTransportParameters().get("1")).equalsIgnoreCase("true")) dir = (String)di.getTransportParameters().get("6");
		else dir = (String)di.getTransportParameters().get("3");
		return FileHelper.ensureLastFSEP(dir); 
	}

	public String generatePlaylist(String playlistRelativeDir, String playlistAbsoluteDir, IDeviceInstance di, PlayList pl) {
		Vector vtrack = pl.getTracks();
		try {
			String playlistFullPath = playlistAbsoluteDir + pl.getName() + ".m3u";
			File file = new File(playlistFullPath);
			// An existing file with this name is deleted first, so the playlist is fully
			// rewritten; playlistAbsoluteDir must end with a separator.
			file.delete();
			file.createNewFile();
			FileOutputStream os = new FileOutputStream(file);
			Enumeration e = vtrack.elements();
			while (e.hasMoreElements()) {
				PlayListTrack plt = (PlayListTrack)e.nextElement();
				MediaReference mr = plt.getMediaReference();
				String filename = di.getFileNameOnDevice(mr);
				String basePath = getDataDir(di);
				int baseSize = basePath == null ? 0 : basePath.length();
				String destPath = getDestinationPath(di, mr);
				// Both paths start from getDataDir(di), so cutting its length off leaves the media
				// folder relative to the data directory: "/dev/Music/Rock/" minus "/dev/" is
				// "Music/Rock/".
				if (baseSize > 0 ) destPath = destPath.substring(baseSize);
				String path = "";
				String tmpBase = playlistRelativeDir;
				String tmpDest = destPath;
				// strip the leading folders shared by the playlist dir and the media dir
				while (true) {
					String basePart = "";
					if (tmpBase.contains("/")) {
						basePart = tmpBase.substring(0, tmpBase.indexOf("/"));
					} else if (tmpBase.length() > 0) {
						basePart = tmpBase;
					}
					
					String destPart = "";
					if (tmpDest.contains("/")) {
						destPart = tmpDest.substring(0, tmpDest.indexOf("/"));
					} else if (tmpDest.length() > 0) {
						destPart = tmpDest;
					}

					// Folders are split on "/" only, and the loop stops at the first differing
					// folder or once either side has no "/" left. With "Music/Lists/" and
					// "Music/Rock/", "Music" matches and leaves "Lists/" and "Rock/"; then "Lists"
					// and "Rock" differ.
					if (basePart.equals(destPart)) {
						if (tmpBase.contains("/")) {
							tmpBase = tmpBase.substring(tmpBase.indexOf("/")+1);
						} else {
							tmpBase = "";
						}
						if (tmpDest.contains("/")) {
							tmpDest = tmpDest.substring(tmpDest.indexOf("/")+1);
						} else {
							tmpDest = "";
						}
					} else {
						break;
					}
					
					if (!tmpBase.contains("/")) break;
					if (!tmpDest.contains("/")) break;

				}
				
				// climb up one level per remaining playlist folder
				if (tmpBase.length() > 0) {
					int pos = 0;
					while (true) {
						// One "../" is added per remaining folder. "Lists/" gives "../" because
						// its next "/" is at index 5, which is not before the last character.
						// "A/B/" gives "../../". So the example line is "../Rock/" plus the file
						// name.
						path += "../";
						pos = tmpBase.indexOf("/", (pos + 1));
						if (pos > -1 && pos < tmpBase.length() - 1) {
							continue;
						} else {
							break;
						}
					}
				}
				
				String pathAndfile = path + tmpDest + filename;
				pathAndfile = pathAndfile.replace("\\", "/");
				byte filenameUTF8[] = pathAndfile.getBytes("ISO-8859-1");
				os.write(filenameUTF8);
				os.write(CRLF);
			}
			os.close();
			return playlistFullPath;
		} catch (IOException ex) {
			return null;
		}
	}

	

}
