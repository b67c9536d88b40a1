/*
 * Fills Audioplayer_Activity's info fields for one track and opens the info dialog, after ending
 * the pending request so its timeout cannot fire.
 */
package com.ralvaza;

final class Audioplayer_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_TrackInfoListener(Audioplayer_Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the info dialog fields, then shows the track info dialog after removing the reading one.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        // Nulls the pending timeout, so the timeout callback cannot also open the dialog
        // afterwards.
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // With null track info, artist, album and year are blanked so values from an earlier item
        // never show.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always blank here, and the description comes from the playlist item
        // rather than from the tags.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Runs before showDialog, so a reused dialog, which is built only once, shows these
        // values.
        activity.updateTrackInfo();
        activity.showingInfoDialog = true;
        activity.updateControls();
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
