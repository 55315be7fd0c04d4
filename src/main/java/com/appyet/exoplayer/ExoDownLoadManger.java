/*
 * Holds the single ExoPlayer download manager, its on-disk cache and the tracker that mirrors it.
 * init must run before getSingle is used. It builds the three in order: the cache over the
 * download database, the manager over that cache, then the tracker listening to the manager.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one media download manager: ExoPlayer's, keeping the media in the app's files. */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final SimpleCache cache;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider database = new ExoDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in files/downloads until its
        // download is removed.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        // The manager's download work runs on a fixed pool of two threads.
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // ExoPlayer's manager starts with its downloads paused.
        downloadManager.resumeDownloads();
        tracker = new DownloadTracker(downloadManager);
    }

    /** Made when the application starts; a new start replaces the previous one. */
    public static synchronized void init(Context context) {
        // SimpleCache allows one instance per folder, so the old manager and cache are released
        // before a new one opens the same folder.
        if (single != null) {
            single.downloadManager.release();
            single.cache.release();
        }
        single = new ExoDownLoadManger(context);
    }

    /**
     * Null until init has run.
     */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
