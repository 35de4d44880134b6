package com.galretia.basetype;

/**
 * Tags set by the user on the medias of a podcast: genre, album, artist and podcast name.
 * <p>
 * <p>A null tag is not set.
 *
 */
public final class CustomTags
{
	private String genre ;
	private String album ;
	private String artist ;
	private String podcastName ;

/**
 * Construct empty tags.
 */
	public CustomTags() {}

/**
 * Copy constructor.
 * 
 * @param copy the tags to copy.
 */
	public CustomTags(CustomTags copy)
	{
		this.genre = copy.genre ;
		this.album = copy.album ;
		this.artist = copy.artist ;
		this.podcastName = copy.podcastName ;
	}

	public String getGenre()
	{
		return genre ;
	}

	public void setGenre(String genre)
	{
		this.genre = genre ;
	}

	public String getAlbum()
	{
		return album ;
	}

	public void setAlbum(String album)
	{
		this.album = album ;
	}

	public String getArtist()
	{
		return artist ;
	}

	public void setArtist(String artist)
	{
		this.artist = artist ;
	}

	public String getPodcastName()
	{
		return podcastName ;
	}

	public void setPodcastName(String podcastName)
	{
		this.podcastName = podcastName ;
	}
}
