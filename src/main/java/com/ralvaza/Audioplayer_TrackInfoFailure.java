package com.ralvaza;

import android.widget.Toast;

final class Audioplayer_TrackInfoFailure
        implements Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_TrackInfoFailure(Audioplayer_Activity topbottomlist) {
        activity = topbottomlist;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first. The duration 1 equals Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
