/*
 * Runs the same player-screen tests against two activity classes named in the parameters. A local
 * HTTP server from AudioCacheServiceTest serves the tracks, and Robolectric shadows supply media
 * durations and tags. Each test either saves a playlist or lets the screen build the default one,
 * starts the screen, then drives it with clicks while Host runs the started services and advances
 * the main looper. setUp clears shared static state before any screen starts. tearDown counts down
 * the latch given to the server before stopping it.
 */
package com.ralvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Both player screens, each through its own callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Each row holds the activity class name, the boolean field set while its info dialog shows,
     * the text expected in the genre slot, and whether the last info line shows the track URL
     * rather than its description.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"AudioplayerActivity", "trackInfoShown", "Genre", true},
                {"Audioplayer_Activity", "showingInfoDialog", "1999", false},
        });
    }

    /**
     * A track whose tags come only once answered.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class SlowRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Set by the test before the screen starts. setDataSource blocks on it for at most 5
         * seconds until the test counts it down.
         */
        static CountDownLatch answer;

        @Override
        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still falls through to answer.
                Thread.currentThread().interrupt();
            }
            // Answers with whatever tags setUp registered for the URL.
            super.setDataSource(uri, headers);
        }
    }

    private final Class<? extends Activity> screen;
    private final String shownField;
    private final String genreOrYear;
    private final boolean showsLocation;
    /**
     * Given to the test server in setUp and counted down in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String track;

    public PlayerScreenTest(String name, String shownField, String genreOrYear, boolean showsLocation) throws Exception {
        // The name is resolved inside com.ralvaza; an unknown name fails the constructor with
        // ClassNotFoundException.
        screen = Class.forName("com.ralvaza." + name).asSubclass(Activity.class);
        this.shownField = shownField;
        this.genreOrYear = genreOrYear;
        this.showsLocation = showsLocation;
    }

    @Before
    public void setUp() throws IOException {
        Host.reset();
        // Clears the static current playlist so each start loads or builds one afresh.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        server = AudioCacheServiceTest.serve(release);
        // The port is whatever the server bound, so the URL differs per test, and the metadata
        // below is keyed to this exact URL.
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Tags exist only for this URL; any other URL, such as untagged.mp3, gets none.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Activity start() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs the services the screen started while being set up, then idles, so playlist and
        // cache results reach the views before any check.
        Host.runStartedServices();
        return activity;
    }

    /**
     * Starts the screen with a saved playlist of these tracks, titled "Track 0" and on.
     */
    private Activity startWith(String... locations) throws IOException {
        Playlist playlist = new Playlist("test", "Test");
        for (int i = 0; i < locations.length; i++) {
            playlist.tracks.add(new AudioItem(locations[i], "Track " + i, "About track " + i, "audio/mpeg"));
        }
        // Saved under the file name the screen loads from, so start finds this playlist instead of
        // building one from resources.
        new Playlist.PlaylistLoader(playlist).save(Host.app(), AudioplayerActivity.PLAYLIST_FILE);
        return start();
    }

    private static View track(Activity activity, int index) {
        // getChildAt counts only laid-out rows, so index refers to rows currently on screen.
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(index);
    }

    private static List<String> texts(View parent, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) parent.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.tracks)).getChildCount(); i++) {
            // Each row view is itself the TextView holding the title.
            titles.add(((TextView) track(activity, i)).getText().toString());
        }
        return titles;
    }

    private static List<String> controls(Activity activity) {
        Button button = activity.findViewById(R.id.play_pause);
        // Gives the status line and button label as one list string, e.g. "[Track 0, Pause]",
        // followed by the button's enabled flag as "true" or "false".
        return Arrays.asList(texts(activity.getWindow().getDecorView(), R.id.status_line, R.id.play_pause).toString(),
                String.valueOf(button.isEnabled()));
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog or a dismissed dialog both count as none, so null means no info dialog
        // is showing.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private List<String> info(String artist, String album) {
        // The expected info texts in view order are title, artist, album, genre slot (blank when
        // the artist is blank), empty comment, and location or description. For example, info("",
        // "") for the first row gives [Track 0, "", "", "", "", track URL].
        return Arrays.asList("Track 0", artist, album, artist.isEmpty() ? "" : genreOrYear, "",
                showsLocation ? track : "About track 0");
    }

    private static List<String> infoTexts() {
        return texts(infoDialog().getWindow().getDecorView(), R.id.info_title, R.id.info_artist, R.id.info_album,
                R.id.info_genre, R.id.info_comment, R.id.info_location);
    }

    @Test
    public void startShowsThePlaylistAndLoadsItNextTime() {
        Activity first = start();
        // With no saved file, the screen builds its playlist from the track_titles resource, and
        // the test expects it saved to the playlist file.
        List<String> titles = Arrays.asList(Host.app().getResources().getStringArray(R.array.track_titles));
        assertEquals(titles, titles(first));
        assertTrue(Host.app().getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        // Clearing the static playlist makes the second start read the saved file, which must
        // broadcast PLAYLIST_LOADED exactly once.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = Host.record(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals(titles, titles(start()));
        assertEquals(1, loaded.size());
    }

    @Test
    public void tapPlaysTheTrackFromTheCache() throws IOException {
        // Track 1's URL points to /missing, for which the test expects a failed download.
        Activity activity = startWith(track, track.replace("/track", "/missing"));
        // Before any tap, the status line is empty and the button is disabled.
        assertEquals(Arrays.asList("[, Play]", "false"), controls(activity));

        track(activity, 1).performClick();
        Host.runStartedServices();
        assertEquals(Arrays.asList("[Download failed, Play]", "false"), controls(activity));

        track(activity, 0).performClick();
        Host.runStartedServices();
        // Tapping a track that can be downloaded plays it: the status shows its title, and the
        // enabled button offers Pause.
        assertEquals(Arrays.asList("[Track 0, Pause]", "true"), controls(activity));
    }

    @Test
    public void playPauseTogglesTheTrack() throws IOException {
        Activity activity = startWith(track);
        track(activity, 0).performClick();
        Host.runStartedServices();

        // No services run between the clicks, so the toggle must update the controls by itself.
        activity.findViewById(R.id.play_pause).performClick();
        assertEquals(Arrays.asList("[Track 0, Play]", "true"), controls(activity));
        activity.findViewById(R.id.play_pause).performClick();
        assertEquals(Arrays.asList("[Track 0, Pause]", "true"), controls(activity));
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        Activity activity = startWith(track, track.replace("track.mp3", "untagged.mp3"));

        track(activity, 0).performLongClick();
        // Tags are read off the main thread: a progress dialog shows first, and await gives the
        // reader real time.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.await(() -> infoDialog() != null);
        assertEquals(info("Artist", "Album"), infoTexts());
        assertTrue(ReflectionHelpers.getField(activity, shownField));
        infoDialog().dismiss();
        // The flag must be cleared once the dismiss has been processed on the looper.
        Host.idle();
        assertFalse(ReflectionHelpers.getField(activity, shownField));

        track(activity, 1).performLongClick();
        Host.await(() -> infoDialog() != null);
        // info returns a fixed-size Arrays.asList, so set works here but add would throw.
        List<String> blank = info("", "");
        blank.set(0, "Track 1");
        // Index 5 is the last line: location or description.
        blank.set(5, showsLocation ? track.replace("track.mp3", "untagged.mp3") : "About track 1");
        assertEquals(blank, infoTexts());
    }

    @Test
    @Config(shadows = SlowRetriever.class)
    public void trackInfoTimeoutShowsTheTrackAndNoLateAnswer() throws Exception {
        // Must be set before the long click, because the shadowed setDataSource waits on it.
        SlowRetriever.answer = new CountDownLatch(1);
        Activity activity = startWith(track);

        track(activity, 0).performLongClick();
        // Ten seconds of looper time pass while the retriever still blocks, and the dialog that
        // appears shows only the title and the last line, with no tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(info("", ""), infoTexts());

        SlowRetriever.answer.countDown();
        // Gives the released background thread real time to finish, then idles to deliver anything
        // it posted; the dialog must stay unchanged.
        Thread.sleep(200);
        Host.idle();
        assertEquals(info("", ""), infoTexts());
    }

    @Test
    public void trackInfoFailureShowsAToast() throws Exception {
        // Makes the retriever throw for this URL, so reading the tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track), new IllegalArgumentException());
        Activity activity = startWith(track);

        track(activity, 0).performLongClick();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Ten more seconds of looper time confirm that no info dialog follows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, infoDialog());
    }
}
