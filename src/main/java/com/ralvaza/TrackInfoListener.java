/*
 * Single-method callback through which a tag read hands back its result.
 */
package com.ralvaza;

/**
 * Gets a track's tags, or null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
