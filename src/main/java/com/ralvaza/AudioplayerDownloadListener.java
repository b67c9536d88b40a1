package com.ralvaza;

/**
 * Sends a resolved item back to the activity and keeps some status messages.
 */
final class AudioplayerDownloadListener implements Downloader.DownloadListener {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerDownloadListener(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onItemResolved(ResolvedItem resolvedItem) {
		AudioItem audioItem = this.item;
		this.player.handleResolvedItem(audioItem, resolvedItem);
	}

	@Override
	public final void onStatus(String message, int code) {
		// only the messages of the codes -3 and -1 are kept
		if(code != -3 && code != -1) {
			code = 0;
		} else {
			code = 1;
		}

		if(code != 0) {
			AudioplayerActivity activity = this.player;
			activity.statusMessage = message;
		}

	}
}
