/*
 * Shows one track's tags: it drops the progress dialog, stops the timeout, fills the activity's
 * track fields and opens the info dialog.
 */
package com.ralvaza;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerTrackInfoListener(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		this.player.stopTrackInfoRequest();
		player.trackTitle = item.title;
		// A null result blanks artist, album and genre, so an earlier track's values never show.
		if(trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackGenre = trackInfo.genre;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}

		player.trackComment = "";
		player.trackLocation = item.location;
		// Refreshes a reused dialog view before it is shown.
		player.updateTrackInfo();
		player.trackInfoShown = true;
		player.updateControls();
		player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
