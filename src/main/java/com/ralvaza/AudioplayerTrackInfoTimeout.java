/*
 * Runs when the timeout expires before any answer, and opens the info dialog with only the title
 * and location filled.
 */
package com.ralvaza;

final class AudioplayerTrackInfoTimeout implements Runnable {
	final AudioplayerActivity player;
	final AudioItem item;
	
	AudioplayerTrackInfoTimeout(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		// Clearing the pending request makes the reader's late answer be dropped.
		this.player.stopTrackInfoRequest();
		this.player.updateControls();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackLocation = item.location;
		player.updateTrackInfo();
		player.trackInfoShown = true;
		player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
