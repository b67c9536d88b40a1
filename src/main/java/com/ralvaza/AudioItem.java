/*
 * An immutable record of one playlist track, filled once by the constructor and read by the player
 * screens.
 */
package com.ralvaza;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String location; // its file or URL
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
