package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, with their metadata, shared by the screens. */
public class FeedCache {
    public Hashtable<Long, MetadataModuleFeed> feedMetadataMap = new Hashtable<>();
    public List<Feed> feedList = new ArrayList<>();
    public Hashtable<Long, Feed> feedMap = new Hashtable<>();

    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** A FeedQuery module's articles: those matching the metadata SQL of the module's Guid. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return appContext.dataManager.queryFeedItems(sql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
