/*
 * Contract for writers that create a device playlist file and return its path, and turn a playlist
 * name into a file name.
 */
package com.galretia.datadispatcher.Playlists;

import com.galretia.basetype.PlayList;
import com.galretia.interfaces.IDeviceInstance;

public interface IPlaylistWriter {
	public String 	generatePlaylist(String playlistRelativeDir, String playlistAbsoluteDir, IDeviceInstance di, PlayList pl);
	public String 	getPlaylistName(String playlistName);
}
