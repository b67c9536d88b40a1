package com.ralvaza;

/**
 * Download callbacks for one AudioItem.
 */
final class Audioplayer_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_Activity activity;
    final AudioItem item;
    
    Audioplayer_DownloadListener(Audioplayer_Activity topbottomlist, AudioItem audioitem)
    {
        activity = topbottomlist;
        item = audioitem;
    }

    @Override
    public final void onItemResolved(ResolvedItem item1)
    {
        activity.handleResolvedItem(item, item1);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message. Every other code is ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.errorMessage = s;
            return;
        }
    }
}
