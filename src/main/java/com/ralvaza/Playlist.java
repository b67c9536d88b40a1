/*
 * Holds a playlist's metadata and tracks and converts them to and from one JSON object, with
 * string fields that are null when missing. PlaylistLoader reads or writes that object as a single
 * line in a private app file, adding a save timestamp. It tracks its progress in a volatile state
 * that a cancel set meanwhile keeps. PlaylistExpander builds the tracks from parallel arrays,
 * stopping early once cancelled, and build() yields a plain Playlist copy by a JSON round trip.
 */
package com.ralvaza;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file in the app's files holds it as one JSON object, with
 * the time it was saved.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String copyright;
    String author;
    String artwork;
    String folder;
    String owner;
    String source;
    String version;
    String artist;
    String category;
    /**
     * Final but filled in place, by fromJson and by PlaylistExpander.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            // org.json's put drops a key whose value is null, so unset playlist and track fields
            // are left out rather than written as null.
            items.put(new JSONObject().put("location", track.location).put("title", track.title)
                    .put("description", track.description).put("trackType", track.trackType));
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("copyright", copyright).put("author", author).put("artwork", artwork)
                .put("folder", folder).put("owner", owner).put("source", source).put("version", version)
                .put("artist", artist).put("category", category).put("tracks", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // Every field is optional and comes back as null when absent, matching what toJson leaves
        // out.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.description = json.optString("description", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.folder = json.optString("folder", null);
        playlist.owner = json.optString("owner", null);
        playlist.source = json.optString("source", null);
        playlist.version = json.optString("version", null);
        playlist.artist = json.optString("artist", null);
        playlist.category = json.optString("category", null);
        // Unlike the fields, the tracks array is required; without it a JSONException is thrown.
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject track = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("location", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Loads a playlist from a file, or saves the playlist it was made with to a file.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on another thread is seen by the thread running load or
         * save and by the state checks.
         */
        volatile LoaderState state = LoaderState.PENDING;
        long timestamp; // when the file was saved
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or parsed
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Stays FAILED unless every step succeeds, so an exception from opening, reading or
            // parsing ends in FAILED.
            LoaderState end = LoaderState.FAILED;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // Only the first line is read; save writes the whole object without line breaks.
                String text = reader.readLine();
                // An empty file gives a null line, and the empty string then fails to parse,
                // surfacing as an IOException.
                JSONObject json = new JSONObject(text != null ? text : "");
                playlist = fromJson(json);
                // The timestamp is required, and playlist has already been replaced when its
                // absence makes the load fail.
                timestamp = json.getLong("timestamp");
                end = LoaderState.FINISHED;
            } catch (JSONException e) {
                // Parse errors are rethrown as IOException with the cause kept, so callers handle
                // one checked type.
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                // A cancel that came meanwhile stays
                if (state == LoaderState.RUNNING) {
                    state = end;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            LoaderState end = LoaderState.FAILED;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                // The timestamp is taken before writing and stays in the field even if the write
                // then fails.
                timestamp = System.currentTimeMillis();
                // Needs a playlist, from the constructor or an earlier load; the timestamp goes
                // into the object toJson returns, not into the playlist.
                writer.write(playlist.toJson().put("timestamp", timestamp).toString());
                end = LoaderState.FINISHED;
            } catch (JSONException e) {
                throw new IOException("Playlist not written " + filename, e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = end;
                }
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a playlist with the id, title and fields of a raw one, and one track per file.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Kept apart from any loader's state but uses the same states; volatile, so cancel() from
         * another thread stops the loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // The arrays are parallel, so titles, descriptions and trackTypes need at least
            // files.length entries. The state is checked before each track, so a cancel keeps the
            // tracks added so far.
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expansion stays CANCELLED instead of becoming FINISHED.
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        Playlist build() {
            try {
                // The JSON round trip yields a plain Playlist with its own track list, not this
                // expander; null fields stay null.
                return fromJson(toJson());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
