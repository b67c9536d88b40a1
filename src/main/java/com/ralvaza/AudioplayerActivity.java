/*
 * Plays and tags the tracks of the playlist that AudioplayerPlaylistManager loads: its broadcast
 * fills the tracks, and a missing playlist file starts an expand from resources. A tap asks the
 * Downloader for the track, and once the track is resolved a new MediaPlayer is built. A long
 * press reads TrackInfo on a background thread while a timeout runs, and the answer is posted back
 * to the main thread. The create* methods, clearStatusMessage, onTrackInfoDismissed,
 * updateControls and updateTrackInfo are overridable hooks, so a subclass can swap in its own
 * callbacks and state fields while this class keeps the flow.
 */
package com.ralvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the playlist's tracks in a grid, plays a tapped track from the audio
 * cache and shows the tags of a long-pressed one. Its callbacks are AudioplayerDownloadListener,
 * AudioplayerTrackInfoListener, AudioplayerTrackInfoTimeout and AudioplayerTrackInfoFailure.
 */
public class AudioplayerActivity extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final int SPAN_COUNT = 2;
    /**
     * The order matches the six values passed to showTrackInfo: the first goes to info_title and
     * the sixth to info_location.
     */
    private static final int[] TRACK_INFO_VIEWS = {R.id.info_title, R.id.info_artist, R.id.info_album,
            R.id.info_genre, R.id.info_comment, R.id.info_location};

    /**
     * Written by the download listener and the track info callbacks, and read back through
     * updateControls and updateTrackInfo.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean trackInfoShown;

    private final Handler handler = new Handler();
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> trackAdapter;
    private Button playPauseButton;
    private TextView statusLine;
    private View trackInfoView;
    private Downloader downloader;
    private MediaPlayer player;
    private AudioItem playingItem;
    /**
     * The timeout of the one pending track info request. Its identity tells the current answer
     * from stale ones, and null means no request is pending.
     */
    private Runnable trackInfoTimeout;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to an expand, while LOADED and EXPANDED both replace the whole grid
            // with the current playlist's tracks.
            if (AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                trackAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusLine = findViewById(R.id.status_line);
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showControls disables the button while player is null, so a click always finds a
                // player here.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                updateControls();
            }
        });
        RecyclerView trackGrid = findViewById(R.id.tracks);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackAdapter = new TrackAdapter();
        trackGrid.setAdapter(trackAdapter);
        // The callbacks keep the status, the controls show it
        downloader = new Downloader(this) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // super.onReceive runs the listener callbacks first, so updateControls sees the
                // status they just stored.
                super.onReceive(context, intent);
                updateControls();
            }
        };
        // Shows the starting state, a disabled button and an empty status line, since no player or
        // message exists yet.
        updateControls();

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the service's reply cannot arrive
        // before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        // Removes a pending timeout so it cannot run and open a dialog after the screen is gone.
        stopTrackInfoRequest();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * With no saved playlist, the raw one is expanded from the resources and saved for the next start.
     */
    private void expandPlaylist() {
        // A new current playlist built from the resource id and title is set before the expand
        // starts, and the four parallel array resources are passed by id.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RESOURCE, R.array.track_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RESOURCE, R.array.track_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE, R.array.track_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RESOURCE, R.array.track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    //region Callbacks, made by each screen of its own
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioplayerDownloadListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    Runnable createTrackInfoTimeout(AudioItem item) {
        return new AudioplayerTrackInfoTimeout(this, item);
    }

    Runnable createTrackInfoFailure() {
        return new AudioplayerTrackInfoFailure(this);
    }

    void clearStatusMessage() {
        statusMessage = null;
    }

    void onTrackInfoDismissed() {
        trackInfoShown = false;
    }
    //endregion Callbacks, made by each screen of its own

    //region Playing
    private void play(AudioItem item) {
        // Clears the old message so an earlier error does not linger while the new download runs.
        clearStatusMessage();
        downloader.download(item.location, createDownloadListener(item));
    }

    void handleResolvedItem(AudioItem item, ResolvedItem resolvedItem) {
        // Only one player exists at a time, so the previous one is released before it is replaced.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        playingItem = item;
        try {
            player.setDataSource(resolvedItem.path);
            // prepare blocks the calling thread until the source is ready to play.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On failure the player and item are cleared, so showControls disables the button and
            // stops showing a title.
            player.release();
            player = null;
            playingItem = null;
            Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_LONG).show();
        }
        updateControls();
    }

    void updateControls() {
        showControls(statusMessage);
    }

    /**
     * The button works only with a track loaded; the status line shows the message, else the track.
     */
    final void showControls(String message) {
        playPauseButton.setEnabled(player != null);
        playPauseButton.setText(player != null && player.isPlaying() ? R.string.pause : R.string.play);
        // Example: with no message and a playing item titled Song, the line shows Song. A message
        // always wins, and with neither the line is empty.
        statusLine.setText(message != null ? message : playingItem != null ? playingItem.title : "");
    }
    //endregion Playing

    //region Track info
    private void requestTrackInfo(final AudioItem item) {
        // Cancels the earlier request's timeout; that request's answer, if it is still pending, is
        // then dropped by the identity check.
        stopTrackInfoRequest();
        showDialog(DIALOG_READING_TRACK_INFO);
        // All three callbacks are built on the main thread before the reader starts, and they run
        // only on the main thread through the handler.
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable failure = createTrackInfoFailure();
        final Runnable timeout = createTrackInfoTimeout(item);
        trackInfoTimeout = timeout;
        // When AudioplayerTrackInfoTimeout runs it calls stopTrackInfoRequest, which nulls
        // trackInfoTimeout, so a late answer fails the check below.
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread() {
            @Override
            public void run() {
                TrackInfo info = null;
                boolean failed = false;
                try {
                    // A thrown RuntimeException marks a failure, while a null result still goes to
                    // the listener, which shows blank tags.
                    info = TrackInfo.read(item.location);
                } catch (RuntimeException e) {
                    failed = true;
                }
                final TrackInfo trackInfo = info;
                final boolean readFailed = failed;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer to a request that was stopped or timed out shows nothing
                        if (trackInfoTimeout != timeout) {
                            return;
                        }
                        if (readFailed) {
                            // The request is stopped first so the pending timeout cannot also open
                            // a dialog after the failure toast.
                            stopTrackInfoRequest();
                            failure.run();
                        } else {
                            // The listener is expected to call stopTrackInfoRequest itself, and
                            // both listener classes shown do so.
                            listener.onTrackInfo(trackInfo);
                        }
                    }
                });
            }
        }.start();
    }

    void stopTrackInfoRequest() {
        // With nothing pending, this does nothing.
        if (trackInfoTimeout != null) {
            handler.removeCallbacks(trackInfoTimeout);
            trackInfoTimeout = null;
        }
    }

    void updateTrackInfo() {
        showTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    final void showTrackInfo(String... values) {
        // Null until the info dialog is first created; onCreateDialog then calls updateTrackInfo
        // so values set earlier appear.
        if (trackInfoView != null) {
            // Callers must pass at least six values, one per view, or the indexing fails.
            for (int i = 0; i < TRACK_INFO_VIEWS.length; i++) {
                ((TextView) trackInfoView.findViewById(TRACK_INFO_VIEWS[i])).setText(values[i]);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            // The callbacks discard this dialog with removeDialog, so a new one is built for each
            // request.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == DIALOG_TRACK_INFO) {
            // Built only on the first showDialog; later shows reuse it, which is why the callbacks
            // call updateTrackInfo before showDialog.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfo();
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Goes through onTrackInfoDismissed so a subclass clears its own shown flag.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onTrackInfoDismissed();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
    //endregion Track info

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        /**
         * The root of the inflated track_item layout must be a TextView, since it is cast and
         * given the title.
         */
        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A tap plays the track, a long press shows its tags.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(tracks.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click, and no playback, follows it.
            requestTrackInfo(tracks.get(getAdapterPosition()));
            return true;
        }
    }
}
