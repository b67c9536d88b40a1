package com.ralvaza;

import android.widget.Toast;

final class AudioplayerTrackInfoFailure implements Runnable {
	final AudioplayerActivity player;

	AudioplayerTrackInfoFailure(AudioplayerActivity player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		int msgResId = R.string.unable_to_get_track_info;
		Toast.makeText(player, msgResId, Toast.LENGTH_LONG).show();
	}
}
