package com.galretia.persistentmodel.medialibs;

import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;
import java.util.Set;

/**
 * A directory of named playlists of medias.
 */
public interface IPlaylistDirectory {

    /**
     * @return the names of the playlists
     */
    Set<String> getPlaylists();

    /**
     * @param playlist the name of a playlist
     * @return the medias of the playlist, empty if the playlist is unknown
     */
    Collection<MediaReference> getMediasByPlaylist(String playlist);

    /**
     * Add an empty playlist, if no playlist has this name.
     * @param playlist the name of the playlist
     */
    void addPlaylist(String playlist);

    /**
     * Remove a playlist. Its medias stay in the directory.
     * @param playlist the name of the playlist
     */
    void removePlaylist(String playlist);

    /**
     * Rename a playlist, keeping its medias.
     * @param oldName the current name of the playlist
     * @param newName the new name of the playlist
     */
    void renamePlaylist(String oldName, String newName);

    /**
     * Save the directory.
     */
    void save();
}
