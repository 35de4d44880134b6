package com.galretia.persistentmodel.medias;

import com.galretia.utils.JNIUtils;
import com.galretia.utils.LocaleMessageManager;

public class CdInfo {
	
	/** Device path **/
	private String drivePath;
	
	/** Contains the track names **/
	private String[] trackNames;
	
	/** Contains the total time - string format **/
	private String sTotalTime;
	
	/** Contains the total time in seconds **/
	private int dTotalTime;
	
	/** Contains the number of tracks **/
	private int dTrackCount;
	
	/** Contains the table of contents **/
	private int[] tableContents;
	
	/** Contains the lenghts of the tracks - string format **/
	private String[] sTrackLengths;
	
	/** Contains the length of the tracks in seconds **/
	private int[] dTrackLengths;
	
	/** Contains the calculated CDDB id **/
	private long lCDDBId;
	
	/** Contains the artist names **/
	private String[] artistNames = {""};
	
	/** Holds the album artist string **/
	private String sAlbumArtist = "";
	
	/** Holds the album name string **/
	private String sAlbumName = "";

	/** Holds the category string **/
	private String sCategory = "";
	
	/** Holds the album genre string **/
	private String sAlbumGenre = "";	
	
	/** Holds the album year string **/
	private String sAlbumYear = "";
		
	/** Is it a various artist cd? **/
	private boolean isVarious = false;
	
	private String albumArtPath;
	
	private static final int TEN = 10;
	private static final int SIXTY = 60;
	private static final int SEVENTYFIVE = 75;
	
	/**
	 * Constructor
	 */
	public CdInfo(String drivePath) {
	
		// Return if parameter is null
		if (drivePath == null)
			return;
		
		// Store drive path
		this.drivePath = drivePath;		
		
		int iMinutes;		
		int iSeconds;
		
		// A null drive path returns before this point, leaving the count, the total and the CDDB
		// id at 0.
		dTrackCount = 0;
		dTotalTime = 0;
		
		//Fill in the values
		tableContents = JNIUtils.akripGetTableOfContent(drivePath);
		
		if (tableContents != null) {
			// The table holds one more entry than there are tracks: track i spans entries i and
			// i+1. A null table leaves the count at 0 and the arrays and total time string null.
			dTrackCount = tableContents.length - 1;
			trackNames = new String[dTrackCount];					
			sTrackLengths = new String[dTrackCount];
			dTrackLengths = new int[dTrackCount];
			
			for (int iLoop = 0; iLoop < dTrackCount; iLoop++) {
				// Track length in frames (75 frames per second)
				int dTemp1 = tableContents[iLoop + 1] - tableContents[iLoop];
								
				// Entries are in frames, 75 per second. For example, 20250 frames gives 20250/4500
				// = 4 minutes, then (20250 - 18000)/75 = 30 seconds.
				iMinutes = dTemp1/SIXTY/SEVENTYFIVE;
				iSeconds = (dTemp1 - (SIXTY * SEVENTYFIVE * iMinutes))/SEVENTYFIVE;
				
				// From here iSeconds is the whole track length in seconds, 270 in the example.
				// Fractions of a second are dropped per track, so the total sums truncated values.
				iSeconds = iMinutes*SIXTY + iSeconds;
				
				dTrackLengths[iLoop] = iSeconds;
				dTotalTime += dTrackLengths[iLoop];
				
				//Fill in track name
				trackNames[iLoop] = LocaleMessageManager.getInstance().
					getMessage("$ui.CdRipTrackNum", new String[]{String.valueOf(iLoop + 1)});
				
				
								
				// Fill in string length
				
				if (iSeconds < SIXTY * SIXTY) {
					
					// Below one hour the format is m:ss: sSeconds holds the minute part and
					// sMinutes the seconds part, so 270 gives "4:30".
					String sSeconds = String.valueOf(iSeconds /SIXTY);
					String sMinutes = String.valueOf(iSeconds % SIXTY);
					
					if (sMinutes.length() == 1)
						sMinutes = "0" + sMinutes;
					
					sTrackLengths[iLoop] = sSeconds +":" +sMinutes;					
				} else {
					// One hour or more gives h:mm:ss, for example 3725 gives "1:02:05".
					String sHours = String.valueOf(iSeconds /SIXTY /SIXTY);
					String sSeconds = String.valueOf((iSeconds /SIXTY) % SIXTY);
					if (sSeconds.length() == 1)
						sSeconds = "0" + sSeconds;
					
					String sMinutes = String.valueOf(iSeconds % SIXTY);
					if (sMinutes.length() == 1)
						sMinutes = "0" + sMinutes;					
					sTrackLengths[iLoop] = sHours + ":" + sSeconds + ":" +sMinutes;					
				}				
			}
			
			// The total is always h:mm:ss, so 270 seconds gives "0:04:30".
			sTotalTime = String.valueOf(dTotalTime/SIXTY/SIXTY) + ":";
			if((dTotalTime/SIXTY) % SIXTY < TEN)
				sTotalTime += "0";			
			sTotalTime += String.valueOf((dTotalTime/SIXTY) % SIXTY) + ":";
			
			if(dTotalTime % SIXTY < TEN)
				sTotalTime += "0";				
			sTotalTime += String.valueOf(dTotalTime % SIXTY);				
		} 

		//Find and save the CDDB id
		lCDDBId = JNIUtils.akripGetCDDBId(drivePath);
	}
	
	// This constructor is for non-scanned cds!!!
	public CdInfo(String artist, String title, String genre, String albumArtPath) {
		// No drive path, table of contents or CDDB id is set here. Track arrays stay null and
		// artistNames keeps its single empty entry.
		sAlbumArtist = artist;
		sAlbumName = title;					
		sAlbumGenre = genre;
		this.albumArtPath = albumArtPath;
	}
	
	/**
	 * Return the number of tracks on cd
	 * @return int if cd is not found 0 is returned.
	 */
	public final int getTrackCount() {
		return dTrackCount;
	}
		
	/**
	 * Return the drive path
	 * 
	 * @return a String representing the drive path
	 */
	public final String getDrivePath() {
		return drivePath;
	}
	
	/**
	 * Return CDDB id
	 * 
	 * @return a long representing the cddb id
	 */
	public final long getCDDBId() {
		return lCDDBId;
	}	
		
	/**
	 * Return the total time of cd as string
	 * @return a String representing the total time
	 */
	public final String getTotalTime() {
		return sTotalTime;
	}	
	
	/**
	 * Return the lengths of tracks as string array
	 * @return a String array representing the lengths
	 */
	public final String[] getTrackLengths() {
		return sTrackLengths;
	}
	
	/**
	 * Return the lengths of tracks as int array
	 * @return an int array representing the lengths in seconds
	 */
	public final int[] getITrackLengths() {
		return dTrackLengths;
	}
	
	/**
	 * Return the names of track
	 * @return a String array representing the track names
	 */
	public final String[] getTrackNames() {
		return trackNames;
	}
	
	/**
	 * Set the names of track
	 * @param trackNames a String array containing the track names
	 */
	public final void setTrackNames(String[] trackNames) {
		this.trackNames = trackNames;
	}
	
	/**
	 * Return the total time in seconds
	 * @return an int representing the total time in seconds
	 */
	public final int getItotalTime() {
		return dTotalTime;
	}	
	
	/**
	 * Return the table of contents
	 * 
	 * @return a int array representing the track positions
	 */
	public final int[] getTableContents() {
		return tableContents;
	}
	
	/**
	 * Return the album name associated to this cd
	 * 
	 * @return a String containing the album name
	 */
	public final String getAlbumName() {
		return sAlbumName;
	}
	
	/**
	 * Set the album name
	 * 
	 * @param name A String containing the album name
	 */
	public final void setAlbumName(String name) { 
		sAlbumName = name;		
	}
	
	/**
	 * Return the category associated to this cd
	 * 
	 * @return a String containing the category
	 */
	public final String getCategory() {
		return sCategory;
	}
	
	/**
	 * Set the category
	 * 
	 * @param category A String containing the category
	 */
	public final void setCategory(String category) { 
		sCategory = category;		
	}	
		
	/**
	 * Return the genre associated to this cd
	 * 
	 * @return a String containing the album genre
	 */
	public final String getAlbumGenre( ) {
		return sAlbumGenre;
	}
	
	/**
	 * Set the album genre
	 * 
	 * @param genre a String containing the album genre
	 */
	public final void setAlbumGenre( String genre) { 
		sAlbumGenre = genre;
	}
	
	
	/**
	 * Return the album year
	 * 
	 * @return a String containing the album year
	 */
	public final String getAlbumYear( ) {
		return sAlbumYear;
	}
	
	/**
	 * Set the album year
	 * 
	 * @param year a String containing the album year
	 */
	public final void setAlbumYear( String year) { 
		sAlbumYear = year;
	}	
	
	/**
	 * Return the artist array containing artist names
	 * 
	 * @return a String[] containing the artist names
	 */
	public final String[] getArtistNames( ) {
		return artistNames;
	}
	
	/**
	 * Set the artist names
	 * 
	 * @param artistNames a String[] containing the artist names
	 */
	public final void setArtistNames( String[] artistNames) { 
		this.artistNames = artistNames;
	}
	
	/**
	 * Is it a various artist cd?
	 * 
	 * @return true if the cd is a various artist cd
	 */
	public final boolean isVarious() {
		return isVarious;
	}
	
	/**
	 * Set is various flag.
	 * 
	 * @param val true if the cd is a various artist cd
	 */
	public final void setVarious( boolean val) { 
		isVarious = val;
	}	
	
	/**
	 * Return the artist of the album
	 * 
	 * @return a String containing the artist
	 */
	public final String getAlbumArtist( ) { 
		return sAlbumArtist;
	}
	
	/**
	 * Set the artist
	 * 
	 * @param artist a String containing the album artist
	 */
	public final void setAlbumArtist( String artist) { 
		sAlbumArtist = artist;
	}
	
	
	/**
	 * Return the album art path
	 * 
	 * @return album art path
	 */
	public final String getAlbumArtPath() {
		return albumArtPath;
	}	

	public final void setAlbumArtPath(String albumArtPath) {
		this.albumArtPath = albumArtPath;
	}	
}
