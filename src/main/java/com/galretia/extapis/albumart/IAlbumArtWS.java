package com.galretia.extapis.albumart;

import java.util.Vector;

/**
 * Implementations are created by AlbumArtWSFactory from a class name, so they need a public
 * no-argument constructor. The imageSize argument of getAllImgURLs takes one of the three size
 * identifiers below.
 */
public interface IAlbumArtWS {
	/**
	 * Identifier of the medium image size.
	 */
	public final static String MEDIUMIMAGE = "MediumImage";
	/**
	 * Identifier of the small image size.
	 */
	public final static String SMALLIMAGE = "SmallImage";
	/**
	 * Identifier of the large image size.
	 */
	public final static String LARGEIMAGE = "LargeImage";

	/**
	 * All engine must have a name to be used inside the options.
	 * @return String an engine name
	 */
	public String getName();
	
	/**
	 * This method can be used to notify users of the
	 * plugin that some advertisement will be included within the
	 * engine results. Or if any agreement must be accepted to use the
	 * engine.
	 * 
	 * @return boolean true if informations about advertising or terms of services 
	 * agreements are mandatory to use the plugin
	 */
	boolean isAdvertisingMandatory();	

	/**
	 * To get the engine HOME URL
	 * @return String
	 */
	public String getHomeURL();
	
	/**
	 * To get the engine search URL for the given artist, album and track
	 * @return String
	 */
	public String getSearchURL(final String artist, 
			final String album, final String trackname);	
	
	/**
	 * Returns the URLs of all images found for the given artist, album and track
	 * in the requested image size.
	 */
	public Vector<String> getAllImgURLs(String artist, String album, String trackName, 
			String imageSize);
	
}
