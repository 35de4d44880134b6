package com.galretia.basetype;

import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * A playlist is defined by a name and its tracks, each track corresponding
 * to an ItemIdentifier for the flow item, ordered by position
 * 
 */

public final class PlayList {

	/**
	 * Keyed by position text and sorted as strings, so "10" comes before "9". A track with an
	 * existing position replaces the old one.
	 */
	private TreeMap<String, PlayListTrack> tracks = new TreeMap<String, PlayListTrack>();
	private String name;

	public PlayList(String name) {
		this.name = name;
	}

	/**
	 * Adds a track to the playlist, keyed by its position.
	 * 
	 * @param track
	 *            The track to add
	 */
	public synchronized void addTrack(PlayListTrack track) {
		synchronized (tracks) {
			tracks.put(track.getPos(), track);
		}
	}

	/**
	 * 
	 * @return a Vector of the tracks ordered by position
	 */
	public synchronized Vector<PlayListTrack> getTracks() {
		synchronized (tracks) {
			// Returns a copy in position order. Later additions do not show in it.
			return new Vector<PlayListTrack>(tracks.values());
		}
	}

	public synchronized PlayListTrack getTrack(ItemIdentifier itemIdentifier) {
		synchronized (tracks) {
			// tracks are keyed by position, so look the identifier up among the values
			for (PlayListTrack track : tracks.values()) {
				// A null identifier never matches, so the method then returns null.
				if (itemIdentifier != null && itemIdentifier.equals(track.getIId())) {
					return track;
				}
			}
			return null;
		}
	}

	public int size() {
		return tracks.size();
	}

	public String getName() {
		return name;
	}
}
