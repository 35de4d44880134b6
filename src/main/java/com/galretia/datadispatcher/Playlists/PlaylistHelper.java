/*
 * Static dispatch from a playlist extension to its writer: only "m3u", in any case, is recognised,
 * and for any other extension both methods return null.
 */
package com.galretia.datadispatcher.Playlists;

import com.galretia.basetype.PlayList;
import com.galretia.interfaces.IDeviceInstance;

public final class PlaylistHelper {
	
	private PlaylistHelper() {
	}
	
	public static String generatePlaylistFile(String extension, String playlistRelativeDir, String playlistAbsoluteDir, IDeviceInstance di, PlayList pl) {
		// A new writer is built on each call, so nothing is shared between calls.
		IPlaylistWriter pw = null;
		if (extension.equalsIgnoreCase("m3u")) {
			pw = new PlaylistWriterM3U();
		}
		if (pw != null) {
			return pw.generatePlaylist(playlistRelativeDir, playlistAbsoluteDir, di, pl);
		}
		return null;
	}

	public static String getPlaylistName(String extension, String playlistName) {
		IPlaylistWriter pw = null;
		if (extension.equalsIgnoreCase("m3u")) {
			pw = new PlaylistWriterM3U();
		}
		if (pw != null) {
			return pw.getPlaylistName(playlistName);
		}
		return null;
	}

	

}
