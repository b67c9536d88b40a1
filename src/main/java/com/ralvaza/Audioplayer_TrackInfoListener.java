package com.ralvaza;

final class Audioplayer_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_TrackInfoListener(Audioplayer_Activity topbottomlist, AudioItem audioitem)
    {
        activity = topbottomlist;
        item = audioitem;
    }

    /**
     * Fills the info dialog fields, then shows dialog 2 after removing dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // With null track info, artist, album and year are blanked so values from an earlier item
        // never show.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingInfoDialog = true;
        activity.updateControls();
        activity.showDialog(2);
    }
}
