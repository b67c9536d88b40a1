/*
 * Runs the same load, save, expand, cancel and status tests against three playlist-manager
 * IntentService classes named in the parameters. Each intent is handled by a fresh Robolectric
 * instance. Action and broadcast names are built from the prefix that the class's own static
 * prefix method returns. Outcomes are read from the recorded broadcasts, from the static current
 * playlist reached by reflection, and from the status stored in shared preferences.
 */
package com.ralvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three playlist managers, each run with its own intents as the host runs an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra playlist fields, all filled in by raw; the expand test checks which of them a manager
     * keeps.
     */
    private static final String[] FIELDS = {"description", "copyright", "author", "artwork", "folder", "owner",
            "source", "version", "artist", "category"};

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the class name, the static method returning the prefix, the status,
        // loading and saving helper names, and the fields that expanding keeps.
        return Arrays.asList(new Object[][] {
                {"AudioplayerPlaylistManager", "getActionPrefix", "readStatus isLoadingOrExpanding isSavingOrExpanding",
                        "description copyright author artwork"},
                {"Audioplayer_PlaylistManager", "getPrefix", "getStatus isLoadingOrExpanding isSavingOrExpanding",
                        "folder owner source version"},
                {"Audioplayer_1596639225_5c8c444750_PlaylistManager", "getActionPrefix", "readStatus isBusyLoading isBusySaving",
                        "description artwork artist category"},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String[] statusHelpers;
    private final List<String> copiedFields;
    private final ContextWrapper app = Host.app();
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String name, String prefixMethod, String statusHelpers, String copiedFields) throws Exception {
        manager = Class.forName("com.ralvaza." + name).asSubclass(IntentService.class);
        // Resolved once per row. setUp builds broadcast names from it, and the status test drops
        // its last character to name the preferences file.
        prefix = ReflectionHelpers.callStaticMethod(manager, prefixMethod);
        this.statusHelpers = statusHelpers.split(" ");
        this.copiedFields = Arrays.asList(copiedFields.split(" "));
    }

    @Before
    public void setUp() {
        Host.reset();
        // Registered after reset, so only this test's broadcasts are recorded.
        broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // An explicit intent naming the manager class, as Host and run need to build the right
        // service.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(String filename, long maxAge) {
        // The extra keys come from two of the managers and are used for all three.
        return intent("LOAD").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1596639225_5c8c444750_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand() {
        return intent("EXPAND")
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RESOURCE, R.array.track_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RESOURCE, R.array.track_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE, R.array.track_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RESOURCE, R.array.track_types);
    }

    private void run(Intent intent) {
        // A new service instance per intent, so only static state and files carry over between
        // runs.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private <T> T statusHelper(int index) {
        // Every helper takes a ContextWrapper; the generic return lets a caller read either a
        // PlaylistStatus or a boolean.
        return ReflectionHelpers.callStaticMethod(manager, statusHelpers[index], ClassParameter.from(ContextWrapper.class, app));
    }

    /**
     * @return each broadcast as its last name and its status, or else its playlist id
     */
    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(Audioplayer_1596639225_5c8c444750_PlaylistManager.EXTRA_STATUS);
            // Keeps only the text after the last dot. For example, prefix +
            // "broadcast.PLAYLIST_SAVED" with neither status nor id gives "PLAYLIST_SAVED null".
            results.add(broadcast.getAction().replaceAll(".*\\.", "") + " "
                    + (status != null ? status : broadcast.getStringExtra(Audioplayer_1596639225_5c8c444750_PlaylistManager.EXTRA_PLAYLIST_ID)));
        }
        // Clearing means each check sees only the broadcasts since the previous one.
        broadcasts.clear();
        return results;
    }

    private static Playlist raw() {
        Playlist raw = new Playlist("raw", "Raw");
        for (String field : FIELDS) {
            // Every extra field becomes "<field> value", e.g. "author value".
            ReflectionHelpers.setField(raw, field, field + " value");
        }
        return raw;
    }

    @Test
    public void loadReportsTheSavedPlaylistOrWhyNot() throws Exception {
        Playlist saved = raw();
        saved.tracks.add(new AudioItem("a.mp3", "A", "The first", "audio/mpeg"));
        // SAVE writes the static current playlist, so it is set first and cleared afterwards to
        // show that LOAD restores it.
        setCurrent(saved);
        run(intent("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "list"));
        setCurrent(null);
        // Unparseable content for the ERROR_LOADING case below.
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }

        run(load("list", 0));
        Playlist loaded = current();
        assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED raw"), results());
        // The loaded playlist is expected to be handed to AudioService.playlist as the same
        // object.
        assertSame(loaded, AudioService.playlist);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals("a.mp3", loaded.tracks.get(0).location);
        assertEquals("The first", loaded.tracks.get(0).description);

        // The sleep makes the file older than the 1 ms max age that comes next, which must report
        // STALE; the load above with max age 0 succeeded regardless.
        Thread.sleep(5);
        run(load("list", 1));
        run(load("none", 0));
        run(load("bad", 0));
        // An empty file name is expected to give ERROR rather than PLAYLIST_NOT_LOADED.
        run(load("", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), results());
        // Failed loads leave the current playlist untouched.
        assertSame(loaded, current());
    }

    @Test
    public void expandMakesATrackPerFileAndSavesIt() {
        Playlist raw = raw();
        setCurrent(raw);

        // Asks the manager to save the expanded playlist to "expanded" once expanding is done.
        run(expand().putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "expanded"));
        Playlist expanded = current();
        assertSame(expanded, AudioService.playlist);
        setCurrent(null);
        run(load("expanded", 0));

        // Expanding broadcasts the source playlist's id, the save carries neither status nor id,
        // and the load reports the same id.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED raw", "PLAYLIST_SAVED null", "PLAYLIST_LOADED raw"), results());
        String[] files = app.getResources().getStringArray(R.array.track_files);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        for (Playlist playlist : new Playlist[] {expanded, current()}) {
            assertEquals("Raw", playlist.title);
            assertEquals(files.length, playlist.tracks.size());
            AudioItem last = playlist.tracks.get(files.length - 1);
            assertEquals(files[files.length - 1], last.location);
            assertEquals(titles[files.length - 1], last.title);
            assertEquals(app.getResources().getStringArray(R.array.track_descriptions)[files.length - 1], last.description);
            assertEquals("audio/mpeg", last.trackType);
            for (String field : FIELDS) {
                Object value = ReflectionHelpers.getField(playlist, field);
                // Fields that are not carried over must be null. For the first row, "folder" is
                // null while "author" keeps "author value".
                assertEquals(field, copiedFields.contains(field) ? field + " value" : null, value);
            }
        }

        setCurrent(null);
        // Expanding with no current playlist must give ERROR_EXPANDING.
        run(expand());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), results());
    }

    @Test
    public void saveNeedsAPlaylistAndAFileName() {
        setCurrent(raw());
        // The first SAVE has no file name and the second has no playlist; both must end in
        // ERROR_SAVING with no file written.
        run(intent("SAVE"));
        setCurrent(null);
        run(intent("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "list"));

        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), results());
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelReportsLaterLoadsAndExpansionsAsCancelled() {
        setCurrent(raw());
        run(intent("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "list"));
        // Discards the SAVED broadcast so the cancel results stand alone.
        results();
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, load("list", 0)).create();

        // CANCEL enters through onStartCommand on the same instance before the pending LOAD is
        // handled, so the load and a later expand are both expected to report cancellation.
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        service.handleIntent();
        // onHandleIntent is called directly so the expand runs on the instance that already saw
        // CANCEL.
        ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, expand()));
        Host.idle();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), results());
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        // Before any status is stored, the helper reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, statusHelper(0));
        setCurrent(null);
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, statusHelper(0));

        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each entry is status, then the loading helper's answer, then the saving helper's;
        // EXPANDING counts as both loading and saving.
        String expected = "LOADING true false, EXPANDING true true, SAVING false true, SAVED false false";
        List<String> answers = new ArrayList<>();
        for (String status : stored) {
            // Writes a raw status name under STATUS in the manager's preferences file, named by
            // the prefix minus its last character.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status).commit();
            answers.add(statusHelper(0) + " " + statusHelper(1) + " " + statusHelper(2));
            // isExpanding must be true only for the stored EXPANDING.
            assertEquals(status.equals("EXPANDING"), ReflectionHelpers.callStaticMethod(manager, "isExpanding",
                    ClassParameter.from(ContextWrapper.class, app)));
        }
        assertEquals(expected, String.join(", ", answers));
    }
}
