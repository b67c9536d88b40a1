/*
 * Runnable that gives up waiting for a track's tags. When run, it closes the reading dialog, stops
 * the pending request and refreshes the controls. It then opens the track info dialog with only
 * the item's title and description, every tag field set to an empty string.
 */
package com.ralvaza;

final class Audioplayer_TrackInfoTimeout
        implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_TrackInfoTimeout(Audioplayer_Activity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        activity.stopTrackInfoRequest();
        activity.updateControls();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingInfoDialog = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
