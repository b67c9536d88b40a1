/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, handling one
 * queued intent at a time. It records progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, and reports results through LocalBroadcastManager. LOAD stores its result in
 * the static currentPlaylist. EXPAND reads that playlist, builds a larger one from four
 * string-array resources and replaces it, optionally saving it, while SAVE writes currentPlaylist
 * to a file. CANCEL is acted on in onStartCommand, on the main thread, so it can flag the loader
 * or expander while the worker is still busy; the static status helpers read the stored value
 * without needing a service instance.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_PlaylistManager extends IntentService {
    /**
     * Returned by getPrefix; the action and broadcast strings below share this namespace, while
     * the extra keys use the shorter one.
     */
    private static final String PREFIX = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.";
    private static final String LOAD = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.action.LOAD";
    private static final String SAVE = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.action.SAVE";
    private static final String EXPAND = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.action.EXPAND";
    private static final String CANCEL = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.action.CANCEL";
    private static final String FILENAME = "com.ralvaza.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.ralvaza.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.ralvaza.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.ralvaza.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.ralvaza.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.ralvaza.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.ralvaza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.ralvaza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_PLAYLIST_AFTER_EXPANDING = "com.ralvaza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_LOADED = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager.broadcast.ERROR";
    /**
     * 86,400,000 ms, applied only when a LOAD intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    /**
     * loadPlaylist checks age only when the limit is above this value, so createLoadIntent's
     * intents accept a file of any age.
     */
    private static final long NO_MAX_AGE = 0L;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it for the life of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that other components can reach it through getCurrentPlaylist and
     * setCurrentPlaylist; the worker replaces it after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each load or save and cancelled from the main thread by onStartCommand and
     * onDestroy, so the field is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Kept in step with the stored preference by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED intent report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD, null, context, Audioplayer_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, NO_MAX_AGE);
        return intent;
    }

    /**
     * Returns null on staleness or failure and sets STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader reports cancelled without an exception, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Captured before load so that time spent reading does not count toward age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failure is recorded before the combined check, so a cancellation without failure
            // leaves the status at LOADING.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            final long age = now - loader.timestamp;
            // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds the limit and the result is STALE; a negative age (timestamp after now) is
            // also stale.
            if (maxAgeMilliSecs > NO_MAX_AGE && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preference file and "STATUS" key that putStatus writes, returning UNKNOWN
     * when the key is absent; valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
     * early, so the trailing error lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before persisting so a broadcast sent next reports this status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.ralvaza.Audioplayer_1596639222_860baf8a00.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so another component calling getStatus right afterwards
            // sees the new value.
            editor.commit();
        }
    }

    /**
     * Receivers learn the reason from STATUS; filename and id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audioplayer_1596639222_860baf8a00_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService calls onCreate before handing intents to
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) return;
        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename ends as ERROR_LOADING without touching the loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked after the load and overrides a loaded playlist; an expander
            // left from an earlier EXPAND in this instance counts too.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so receivers calling getCurrentPlaylist see the new
                // playlist.
                Audioplayer_PlaylistManager.currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(FILENAME, filename);
                loadedIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                final Intent errorIntent = new Intent();
                errorIntent.setAction(PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                errorIntent.putExtra(STATUS, status.name());
                errorIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(errorIntent);
                return;
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static so the rest of the branch works on one playlist
            // even if setCurrentPlaylist is called meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // Saving needs the flag set and a non-empty filename; a null filename passes here
                // but savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_PLAYLIST_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts ends the request without reading any
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // its folder, owner, source and version.
                            expander.folder = playlist.folder;
                            expander.owner = playlist.owner;
                            expander.source = playlist.source;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Only an explicit cancel of the expander yields CANCELLED_EXPANDING; otherwise a
                // null result means ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before the broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No playlist is loaded, so the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, or no filename extra, savePlaylist sets ERROR_SAVING and
            // broadcasts it.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (CANCEL.equals(action)) {
            // do nothing here, onStartCommand already handles this
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once. stopSelf then asks for the service to stop,
        // which leads to onDestroy. The CANCEL intent itself still goes to super and reaches the
        // empty branch in onHandleIntent.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
