package com.ralvaza;

final class Audioplayer_Activity$18
        implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity topbottomlist, AudioItem audioitem) {
        activity = topbottomlist;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_Activity.access$5300(activity);
        Audioplayer_Activity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_Activity.access$5100(activity);
        activity.showingInfoDialog = true;
        activity.showDialog(2);
    }
}
