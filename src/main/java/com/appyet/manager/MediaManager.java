/*
 * Maps article actions to the shared download manager and addresses each download by the article
 * id as text. It also shows or hides the mini player view that the main screen assigns to
 * miniPlayer.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** Media downloads of the articles, and the mini player strip of the main screen. */
public class MediaManager {

    /**
     * Any nonzero stop reason keeps a download stopped, and STOP_REASON_NONE lets it go on.
     */
    private static final int STOP_REASON_PAUSED = 1;

    private final ApplicationContext appContext;
    public View miniPlayer;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void deleteDownload(FeedItem item) {
        // The article id must be set and must match the id the download was queued with. For
        // example, article 42 uses the id "42".
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    /** The strip shows only while an article plays. */
    public void showMiniPlayer() {
        // Nothing happens while the view is unset or no article is playing, and the strip keeps
        // its current visibility.
        if (miniPlayer != null && appContext.playingFeedItemId != null) {
            miniPlayer.setVisibility(View.VISIBLE);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }
}
