/*
 * Mirrors ExoPlayer's download index in a map keyed by media address. It loads the stored
 * downloads once at construction, then follows the manager's change and remove events. Lookups
 * prefer the manager's running downloads and fall back to that map. New downloads are queued with
 * the title as the request's data.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

import app.core.util.Logger;

/** Keeps the downloads by media address; a download's request id is the article's id. */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    /**
     * Keeps one entry per address, the last state the manager reported. A later download of the
     * same address replaces the entry.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Keeps the map in step after construction: a changed download replaces its entry and a
        // removed one drops it.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // try-with-resources closes the cursor. If reading fails, the error is logged and the map
        // keeps whatever was read before the failure.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /** The download of this address, with its current progress while it runs; null when none. */
    public Download getDownload(String mediaUrl) {
        // Running downloads are checked first. The map then covers finished, failed or stopped
        // ones. An address never downloaded gives null.
        Uri uri = Uri.parse(mediaUrl);
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.uri.equals(uri)) {
                return download;
            }
        }
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Queues the media for download; progressive media needs no track selection. */
    public void download(FragmentManager fragmentManager, String id, String title, String mediaUrl, String extension, RenderersFactory renderersFactory) {
        // The id ties the download to its article, which is how MediaManager pauses and removes
        // it. A null title is stored as an empty string.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(mediaUrl))
                .setData(Util.getUtf8Bytes(title == null ? "" : title))
                .build();
        downloadManager.addDownload(request);
    }
}
