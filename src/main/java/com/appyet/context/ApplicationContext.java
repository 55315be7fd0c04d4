/*
 * Sets up the process-wide objects when the application starts. Fresco's image pipeline comes
 * first, then the metadata parsed from metadata.json, then the managers built with this context.
 * Metadata and preferences are set before DataManager, which reads the metadata when it creates
 * its tables and the preferences when it lists articles. Screens share state such as the forum
 * session, preferences and view pool through the public fields. startActivity is overridden so
 * that activities can be started from this context.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataManager;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiConfig;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.api.ForumManager;
import app.data.forum.ForumSession;

/** The application: it reads the metadata and holds what every screen shares. */
public class ApplicationContext extends Application {

    public Metadata metadata;
    public Preferences preferences;
    public UiConfig uiConfig;
    public ThemeManager themeManager;
    public DataManager dataManager;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ForumManager forumManager;
    /**
     * Holds the current item and conversation that the forum screens read.
     */
    public ForumSession forumSession = new ForumSession();
    public ScreenTracker screenTracker = new ScreenTracker();
    public Analytics analytics = new Analytics();
    /**
     * A single pool for the whole app, so lists on different screens can reuse each other's views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public boolean adsDisabled;
    public Long playingFeedItemId;
    public int playState;
    public String dataChangedAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-only image pipeline: no native memory chunks or transcoder.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
        // The asset is read as UTF-8. Any failure, such as a missing file or bad JSON, stops
        // startup with an IllegalStateException, because the ads flag and DataManager depend on
        // the metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("metadata.json", ex);
        }
        // Prefixing the package name makes the action string specific to this app.
        dataChangedAction = getPackageName() + ".DATA_CHANGED";
        // Ads are disabled exactly when the metadata setting has them off.
        adsDisabled = !metadata.MetadataSetting.IsAdsEnabled;
        preferences = new Preferences(this);
        // UiConfig is built from the preferences, so they must exist first.
        uiConfig = new UiConfig(preferences);
        themeManager = new ThemeManager(this);
        dataManager = new DataManager(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        forumManager = new ForumManager(this);
        ExoDownLoadManger.init(this);
    }

    /** Number of syncs running. */
    public int getSyncCount() {
        return syncManager.getRunningCount();
    }

    public void clearCache() {
        // Clears both the decoded images Fresco keeps in memory and the shared pool of recycled
        // views.
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }

    /** The screens start activities from this context, which needs a new task for them. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context without this flag makes Android throw;
        // the flag is added to whatever flags the caller set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
