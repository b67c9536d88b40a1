/*
 * Keeps the whole flow of AudioplayerActivity and overrides only its hooks, so the base class's
 * statusMessage and track fields stay unused here.
 */
package com.ralvaza;

/**
 * The player screen of AudioplayerActivity under its own names: its callbacks are
 * Audioplayer_DownloadListener, Audioplayer_TrackInfoListener, Audioplayer_TrackInfoTimeout and
 * Audioplayer_TrackInfoFailure, and its info dialog shows the year and the track's description.
 */
public class Audioplayer_Activity extends AudioplayerActivity {

    /**
     * Set by Audioplayer_DownloadListener and cleared before each new play through
     * clearStatusMessage.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingInfoDialog;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem item) {
        return new Audioplayer_TrackInfoTimeout(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_TrackInfoFailure(this);
    }

    @Override
    void clearStatusMessage() {
        errorMessage = null;
    }

    @Override
    void onTrackInfoDismissed() {
        // Called from the base dismiss listener, so this flag drops when the info dialog closes.
        showingInfoDialog = false;
    }

    @Override
    void updateControls() {
        showControls(errorMessage);
    }

    @Override
    void updateTrackInfo() {
        // By TRACK_INFO_VIEWS order, the year lands in the info_genre view and the description in
        // info_location.
        showTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
