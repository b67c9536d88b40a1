/*
 * Runs on the main thread after a failed tag read, dropping the progress dialog and showing a long
 * error toast.
 */
package com.ralvaza;

import android.widget.Toast;

final class AudioplayerTrackInfoFailure implements Runnable {
	final AudioplayerActivity player;

	AudioplayerTrackInfoFailure(AudioplayerActivity player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
