package com.galretia.basetype;

/**
 * Options of a transfer of medias to a device: the playlist the medias belong to,
 * and the folder of the device where to put them (null for the default folder).
 *
 */
public final class TransferOptions
{
	private String playlistName ;
	private String destinationFolder ;

/**
 * Construct default options.
 */
	public TransferOptions() {}

	public String getPlaylistName()
	{
		return playlistName ;
	}

	public void setPlaylistName(String playlistName)
	{
		this.playlistName = playlistName ;
	}

	public String getDestinationFolder()
	{
		return destinationFolder ;
	}
}
