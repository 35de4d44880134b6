/*
 * Holds one radio directory entry as a serializable bean of strings and numbers. Equality, hash
 * and ordering use only the stream URL, so two entries with the same URL and different titles are
 * equal, and sorted collections order radios by URL.
 */
package com.galretia.persistentmodel;

import java.io.Serializable;

/**
 * A radio of the radio directory. A radio is identified by its stream URL.
 */
public final class RadioReference implements Comparable<RadioReference>, Serializable
{
	/**
	 * Keeping this value unchanged lets previously serialized radios still be read back.
	 */
	private static final long serialVersionUID = 3150479367621389516L;

	/**
	 * The fields start as empty strings, so equals, hashCode and compareTo work on a new instance
	 * before any setter is called.
	 */
	private String streamURL = "";
	private String title = "";
	private String htmlURL = "";
	private String id = "";
	private String explicit = "";
	private String language = "";
	private String format = "";

	/** 0: none, 1: audio, 2: image, 3: video, 4: mixed (see RadioDirLoader) */
	private int type = 0;
	private int bitrate = 0;
	private int repoStatus = 0;
	private boolean hidden = false;

	public String getStreamURL()
	{
		return streamURL;
	}

	public void setStreamURL(String streamURL)
	{
		this.streamURL = streamURL;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getHtmlURL()
	{
		return htmlURL;
	}

	public void setHtmlURL(String htmlURL)
	{
		this.htmlURL = htmlURL;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getExplicit()
	{
		return explicit;
	}

	public void setExplicit(String explicit)
	{
		this.explicit = explicit;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getRepoStatus()
	{
		return repoStatus;
	}

	public void setRepoStatus(int repoStatus)
	{
		this.repoStatus = repoStatus;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		RadioReference radio = (RadioReference)obj;
		// Only the stream URL is compared; the class check means only another RadioReference can
		// be equal.
		return (streamURL.equals(radio.streamURL));
	}

	@Override
	public int hashCode()
	{
		// Hashing the same field as equals keeps hash-based collections consistent with equality.
		return streamURL.hashCode();
	}

	@Override
	public int compareTo(RadioReference o)
	{
		// Ordering follows String.compareTo, so it is case-sensitive: "Z..." sorts before "a...".
		return streamURL.compareTo(o.streamURL);
	}
}
