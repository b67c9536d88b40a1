/*
 * Used on the main thread after a tag read throws: it drops the progress dialog and shows a long
 * toast instead of the tags.
 */
package com.ralvaza;

import android.widget.Toast;

final class Audioplayer_TrackInfoFailure
        implements Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_TrackInfoFailure(Audioplayer_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
