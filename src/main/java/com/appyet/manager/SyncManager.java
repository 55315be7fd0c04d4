/*
 * Runs feed syncs on one background thread, so requests run one after another in the order given.
 * Each request fetches the feeds getFeeds returns for a module id, or for null in syncAll. It
 * parses each feed, fills in each article's feed and date, sorts the articles newest first and
 * hands them to the data manager to insert. running counts requests that are queued or running.
 * When notify is set, each request ends with a broadcast to the app's own package.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.Logger;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

/** Fetches the feeds, stores their new articles and tells the screens through a broadcast. */
public class SyncManager {

    private final ApplicationContext appContext;
    /**
     * A single thread means two syncs from this manager never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getRunningCount() {
        return running.get();
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    private void sync(final Long moduleId, final boolean notify) {
        // Counted before queuing, so getRunningCount stays above zero from the call until the task
        // ends.
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                // An exception from any feed ends the loop, and the later feeds of this request
                // are not synced.
                for (Feed feed : appContext.dataManager.getFeeds(moduleId)) {
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            } finally {
                // This runs in finally, so the count drops and the broadcast goes out even when
                // the sync failed.
                running.decrementAndGet();
                if (notify) {
                    appContext.sendBroadcast(new Intent(appContext.dataChangedAction).setPackage(appContext.getPackageName()));
                }
            }
        });
    }

    /** Parses the feed in its known format, or tries RSS, Atom and RDF and keeps the one that reads. */
    public int syncFeed(Feed feed) {
        ParseResult result = null;
        // values() runs RSS, then ATOM, then RDF, and a known type skips the other two. For
        // example, an unknown feed that fails as RSS but succeeds as ATOM gets ATOM stored and is
        // not tried as RDF.
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            if (feed.getFeedType() != null && feed.getFeedType() != type) {
                continue;
            }
            result = type == Feed.FeedTypeEnum.RSS ? new RssParser(appContext).parse(feed)
                    : type == Feed.FeedTypeEnum.ATOM ? new AtomParser(appContext).parse(feed)
                    : new RdfParser(appContext).parse(feed);
            // Any status other than Failed stops the search. Only Success stores the type or goes
            // on to insert articles.
            if (result.getStatus() != ParseResult.Status.Failed) {
                if (feed.getFeedType() == null && result.getStatus() == ParseResult.Status.Success) {
                    appContext.dataManager.setFeedType(feed.getFeedId(), type);
                }
                break;
            }
        }
        if (result == null || result.getStatus() != ParseResult.Status.Success) {
            return 0;
        }
        // The parsed articles are tied to the feed passed in, not to the parsed copy, so they
        // point at the stored feed.
        List<FeedItem> items = result.getFeed().getFeedItems();
        for (FeedItem item : items) {
            // Dates must be filled in before sorting, because the date comparator throws on a null
            // pubDate.
            prepareFeedItem(feed, item);
        }
        prepareFeedItems(items, true);
        return appContext.dataManager.insertFeedItems(feed, items);
    }

    /** Ties the article to its feed; an article without a date gets the time it was read. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
    }

    /** With sortByDate, the newest article comes first; otherwise the feed's order stays. */
    public void prepareFeedItems(List<FeedItem> items, boolean sortByDate) {
        if (sortByDate) {
            // Collections.sort is stable, so articles with equal dates keep the feed's order.
            Collections.sort(items, Comparator.comparing(FeedItem::getPubDate).reversed());
        }
    }
}
