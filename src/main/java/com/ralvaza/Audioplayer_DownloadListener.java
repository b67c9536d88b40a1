/*
 * Passes one AudioItem's download results to the activity: a resolved item starts playback through
 * handleResolvedItem, and selected messages become errorMessage.
 */
package com.ralvaza;

/**
 * Download callbacks for one AudioItem.
 */
final class Audioplayer_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_DownloadListener(Audioplayer_Activity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResolved(ResolvedItem resolvedItem)
    {
        activity.handleResolvedItem(item, resolvedItem);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message. Every other code is ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            // Shown by the next updateControls, until clearStatusMessage runs at the next play.
            activity.errorMessage = message;
            return;
        }
    }
}
