/*
 * The last call wins, and volatile makes a playlist set on a worker thread visible to other
 * threads.
 */
package com.ralvaza;

/**
 * Told by the playlist managers about the playlists they load and expand; keeps the last one.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
