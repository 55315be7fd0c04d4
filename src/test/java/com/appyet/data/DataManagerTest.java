/*
 * Robolectric tests of DataManager over a real sync against the local feed server. Before each
 * test, every feed is synced and the test waits until no sync is running and eight items are
 * stored. Seven of those items belong to module 1 and one to module 2. Together the tests cover:
 * no duplicates on resync, detected feed types, paging, search, groups, saved queries, read state,
 * sort and hide-read preferences, deleting and restoring, cleanup of inactive modules, and
 * reloading shown items from storage.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.Wait;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.DisplayGroup;
import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private ApplicationContext app;
    private DataManager data;

    @Before
    public void syncAll() throws Exception {
        FeedServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        data = app.dataManager;
        app.syncManager.syncAll(true);
        // Both conditions are needed: the sync count alone reaching zero could come before the
        // items are written. A limit of 100 is just a page larger than the expected eight.
        Wait.until("sync", () -> app.getSyncCount() == 0 && data.getAllFeedItems(100, 0).size() == 8);
    }

    /**
     * Results from separate queries are compared by title, so the assertions do not depend on how
     * FeedItem defines equality.
     */
    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void syncStoresEachFormatOnceAndLearnsItsType() {
        assertEquals(7, data.getFeedItemsByModule(1L, 100, 0).size());
        for (Feed feed : data.getFeeds(1L)) {
            // The expected type comes from the link's ending: rss.xml gives RSS, atom.xml gives
            // ATOM, and anything else gives RDF.
            Feed.FeedTypeEnum expected = feed.getLink().endsWith("rss.xml") ? Feed.FeedTypeEnum.RSS
                    : feed.getLink().endsWith("atom.xml") ? Feed.FeedTypeEnum.ATOM : Feed.FeedTypeEnum.RDF;
            assertEquals(expected, feed.getFeedType());
            // Syncing an already stored feed again must insert nothing. The total staying at 8
            // afterwards confirms it.
            assertEquals(0, app.syncManager.syncFeed(feed));
        }
        assertEquals(8, data.getAllFeedItems(100, 0).size());
    }

    @Test
    public void pagesSearchGroupAndQuery() {
        List<FeedItem> all = data.getAllFeedItems(100, 0);
        // The arguments are a limit and then an offset, so (3, 3) must return items 3, 4 and 5 of
        // the full list, the same as subList(3, 6).
        assertEquals(titles(all.subList(3, 6)), titles(data.getAllFeedItems(3, 3)));
        assertEquals(Arrays.asList("Patna Pirates win the opener"), titles(data.searchFeedItems("pirates", 50, 0)));
        // Neither query word is in this item's title, so search has to match beyond titles.
        assertEquals(Arrays.asList("Captain back from injury"), titles(data.searchFeedItems("weekend fixtures", 50, 0)));

        DisplayGroup podcasts = new DisplayGroup();
        podcasts.selectedModuleIds = Arrays.asList(2L);
        assertEquals(Arrays.asList("Episode 1: The art of the raid"), titles(data.getFeedItemsByGroup(podcasts, 50, 0)));

        // One of the eight items is marked read, and module 5's query is expected to return 8 − 1
        // = 7. Marking read through the first metadata SQL query then leaves it empty.
        Module unread = data.getModule(5L);
        data.setRead(all.get(0), true);
        assertEquals(7, app.feedCache.queryFeedItems(unread, 50, 0).size());
        data.markReadBySql(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertTrue(app.feedCache.queryFeedItems(unread, 50, 0).isEmpty());
    }

    @Test
    public void hideReadAndSortApplyToTheLists() {
        List<FeedItem> newestFirst = data.getAllFeedItems(100, 0);
        assertEquals("Bengal Warriors hold on in a tight finish", newestFirst.get(0).getTitle());
        // Sort index 1 must bring the podcast episode first, and index 2 must put "Super tackle of
        // the week" last, at index 7 of 8.
        app.preferences.setSortIndex(1);
        assertEquals("Episode 1: The art of the raid", data.getAllFeedItems(100, 0).get(0).getTitle());
        app.preferences.setSortIndex(2);
        assertEquals("Super tackle of the week", data.getAllFeedItems(100, 0).get(7).getTitle());

        // Module 1's seven items become read, so with hide-read on only module 2's single item
        // remains.
        data.markModuleRead(1L);
        app.preferences.setHideRead(true);
        assertEquals(Arrays.asList("Episode 1: The art of the raid"), titles(data.getAllFeedItems(100, 0)));
        app.preferences.setHideRead(false);
        assertEquals(8, data.getAllFeedItems(100, 0).size());
    }

    @Test
    public void deleteHidesAndFalseRestores() {
        FeedItem first = data.getAllFeedItems(1, 0).get(0);
        data.deleteFeedItem(first, true);
        assertFalse(titles(data.getAllFeedItems(100, 0)).contains(first.getTitle()));
        // Re-inserting a deleted item returns 0. The deleted row stays stored, only hidden, which
        // is why passing false brings it back.
        assertEquals(0, data.insertFeedItems(first.getFeed(), Arrays.asList(first)));
        data.deleteFeedItem(first, false);
        assertTrue(titles(data.getAllFeedItems(100, 0)).contains(first.getTitle()));

        List<FeedItem> news = data.getFeedItemsByModule(1L, 100, 0);
        // The call returns how many items it deleted: all seven from module 1, leaving one.
        assertEquals(7, data.deleteFeedItems(news, true));
        assertEquals(1, data.getAllFeedItems(100, 0).size());

        // Module 2's last item is expected to go once the module is inactive and cleanUp runs.
        data.setModuleActive(2L, false);
        data.cleanUp();
        assertTrue(data.getAllFeedItems(100, 0).isEmpty());
    }

    @Test
    public void reloadReadsTheStoredState() {
        List<FeedItem> shown = new ArrayList<>(data.getAllFeedItems(2, 0));
        // A null is put first, so reloadFeedItems must skip nulls: three entries go in and two
        // come out.
        shown.add(0, null);
        data.setStar(shown.get(1).getFeedItemId(), true);
        data.setEnclosurePosition(shown.get(2).getFeedItemId(), 42);
        List<FeedItem> stored = data.reloadFeedItems(shown);
        assertEquals(2, stored.size());
        // The order of the stored list is not assumed, so the starred item is picked out by its
        // id.
        FeedItem starred = stored.get(0).getFeedItemId().equals(shown.get(1).getFeedItemId()) ? stored.get(0) : stored.get(1);
        // The star was set in storage by id only, so the stored copy is expected to differ from
        // the shown one.
        assertFalse(starred.compare(shown.get(1), app));
        // applyChange copies the stored state into the shown object, which then reports the star.
        shown.get(1).applyChange(starred);
        assertTrue(shown.get(1).getIsStar());
    }
}
