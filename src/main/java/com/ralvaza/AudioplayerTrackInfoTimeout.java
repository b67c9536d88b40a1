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
		this.player.removeDialog(3);
		this.player.stopTrackInfoRequest();
		this.player.updateControls();
		AudioplayerActivity activity = player;
		AudioItem audioItem = item;
		String value = audioItem.title;
		activity.trackTitle = value;
		activity = player;
		activity.trackArtist = "";
		activity = player;
		activity.trackAlbum = "";
		activity = player;
		activity.trackGenre = "";
		activity = player;
		activity.trackComment = "";
		activity = player;
		AudioItem currentItem = item;
		value = currentItem.location;
		activity.trackLocation = value;
		activity = player;
		activity.updateTrackInfo();
		activity = player;
		boolean shown = true;
		activity.trackInfoShown = shown;
		activity = player;
		int dialogId = 2;
		activity.showDialog(dialogId);
	}
}
