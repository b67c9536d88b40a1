/*
 * Ties one AudioItem to the activity's download callbacks: a resolved item starts playback, and
 * kept messages appear at the next updateControls.
 */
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
		this.player.handleResolvedItem(item, resolvedItem);
	}

	@Override
	public final void onStatus(String message, int code) {
		// only the messages of the codes -3 and -1 are kept
		if(code == -3 || code == -1) {
			// Written straight to the activity field that the base updateControls shows.
			this.player.statusMessage = message;
		}

	}
}
