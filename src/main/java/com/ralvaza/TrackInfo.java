/*
 * Reads artist, album, genre and year from a media source with MediaMetadataRetriever into a
 * mutable holder. It collapses all-missing tags into null and always releases the retriever.
 */
package com.ralvaza;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Reads the tags of the track at a path or URL; this blocks, so call it on a worker thread.
     * @return the tags, or null when the track has none
     * @throws RuntimeException if the track cannot be read
     */
    static TrackInfo read(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uses an empty header map; a source that cannot be opened makes setDataSource throw
            // an IllegalArgumentException, and finally still releases the retriever.
            retriever.setDataSource(location, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Each extract returns null for a missing tag, so a file with only a year still yields
            // an info whose other three fields are null.
            if (info.artist == null && info.album == null && info.genre == null && info.year == null) {
                return null;
            }
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release
            }
        }
    }
}
