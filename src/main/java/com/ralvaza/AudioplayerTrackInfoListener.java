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
		this.player.removeDialog(3);
		this.player.stopTrackInfoRequest();
		AudioplayerActivity activity = player;
		AudioItem audioItem = item;
		String value = audioItem.title;
		activity.trackTitle = value;
		if(trackInfo != null) {
			activity = player;
			value = trackInfo.artist;
			activity.trackArtist = value;
			activity = player;
			value = trackInfo.album;
			activity.trackAlbum = value;
			activity = player;
			value = trackInfo.genre;
			activity.trackGenre = value;
		} else {
			activity = player;
			value = "";
			activity.trackArtist = value;
			activity.trackAlbum = value;
			activity.trackGenre = value;
		}

		activity = player;
		value = "";
		activity.trackComment = value;
		activity = player;
		audioItem = item;
		value = audioItem.location;
		activity.trackLocation = value;
		activity = player;
		activity.updateTrackInfo();
		activity = player;
		boolean shown = true;
		activity.trackInfoShown = shown;
		activity = player;
		activity.updateControls();
		activity = player;
		int dialogId = 2;
		activity.showDialog(dialogId);
	}
}
