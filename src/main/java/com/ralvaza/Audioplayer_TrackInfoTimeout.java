package com.ralvaza;

final class Audioplayer_TrackInfoTimeout
        implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_TrackInfoTimeout(Audioplayer_Activity topbottomlist, AudioItem audioitem) {
        activity = topbottomlist;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
