/*
 * Exercises FeedArticleListFragment inside a fully built MainActivity, over feeds served by
 * FeedServer. It covers the kinds of list each module shows, refresh, paging, layout choice,
 * opening and acting on articles, menu actions, search, preview, placeholder rows and rotation.
 * The helpers hand off to ListDriver, which syncs feeds, opens modules, reads titles, long-presses
 * rows and taps sheet options. Most checks wait with Wait.until because loading and database work
 * finish on background tasks. After one sync, module 1 holds seven articles and module 2 holds one
 * episode.
 */
package app.feedlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.kabaddi.news.today.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.Enums.DisplayType;
import app.core.common.BackgroundTask;
import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {

    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        FeedServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Each test gets a freshly built activity with nothing synced; tests that need articles
        // call syncAll first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void syncAll() {
        ListDriver.syncAll(app);
    }

    private FeedArticleListFragment open(long moduleId) {
        return ListDriver.open(activity, moduleId);
    }

    /**
     * Returns the list currently on screen, which openModule, search and preview replace.
     */
    private FeedArticleListFragment shown() {
        return ListDriver.shown(activity);
    }

    @Test
    public void showsEachKindOfList() {
        syncAll();
        // Each module id opens its own kind of list: 1 a feed module, 2 media, 3 all, 4 a group, 5
        // a query, 6 downloads; the counts are what each holds after one sync.
        assertEquals(7, ListDriver.titles(open(1)).size());
        assertEquals(DisplayType.Module, shown().displayType);
        assertEquals(1, ListDriver.titles(open(2)).size());
        assertEquals(DisplayType.Media, shown().displayType);
        assertEquals(8, ListDriver.titles(open(3)).size());
        assertEquals(DisplayType.All, shown().displayType);
        assertEquals(8, ListDriver.titles(open(4)).size());
        assertEquals(DisplayType.FeedGroup, shown().displayType);
        // With module 2's one article marked read, the query list shows 7 of the 8, so read
        // articles drop out of it.
        app.dataManager.markModuleRead(2L);
        assertEquals(7, ListDriver.titles(open(5)).size());
        assertEquals(DisplayType.FeedQuery, shown().displayType);
        FeedArticleListFragment downloads = open(6);
        assertEquals(DisplayType.Download, downloads.displayType);
        // With no downloads yet, the downloads list shows its empty view in place of the recycler.
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
        assertEquals(View.GONE, downloads.recyclerView.getVisibility());
    }

    @Test
    public void pullToRefreshSyncsTheFeedModuleOrEverything() {
        // Without a sync the first list on screen starts empty.
        FeedArticleListFragment news = shown();
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        // Refreshing a feed module syncs only that module: module 1 fills to 7 while module 2
        // stays at 0.
        news.onRefresh();
        Wait.until("module sync", () -> ListDriver.titles(shown()).size() == 7);
        assertEquals(0, app.dataManager.getFeedItemsByModule(2L, 10, 0).size());

        FeedArticleListFragment all = open(3);
        // Refreshing the all list starts a full sync with a toast; it is finished when the app's
        // sync count is back to zero and all 8 articles are stored.
        all.onRefresh();
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        Wait.until("full sync", () -> app.getSyncCount() == 0 && app.dataManager.getAllFeedItems(100, 0).size() == 8);
    }

    @Test
    public void loadsMoreWhileScrollingUntilAShortPage() {
        syncAll();
        com.appyet.data.Feed feed = app.dataManager.getFeeds(1L).get(0);
        List<FeedItem> extra = new ArrayList<>();
        // Adds 120 articles with distinct guids and dates to module 1's first feed, which brings
        // module 1 to 127.
        for (int i = 0; i < 120; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("extra-" + i);
            item.setTitle("Extra " + i);
            item.setPubDate(new java.util.Date(1000L * i));
            extra.add(item);
        }
        app.dataManager.insertFeedItems(feed, extra);
        FeedArticleListFragment list = open(1);
        // Only the first page of 50 rows is loaded when the list opens.
        assertEquals(50, ListDriver.titles(list).size());
        // Laying the loaded rows out again keeps the next page's offset.
        list.onLayoutSelected("LIST");
        Wait.until("relaid", () -> list.recyclerView.getChildCount() > 0);
        // With pages of 50, the 127 rows load as 50, 100 and then a short page of 27 that sets
        // allLoaded; the cap of 4 rounds turns a missing short page into a failed assertion
        // instead of an endless loop.
        for (int page = 0; page < 4 && !list.allLoaded; page++) {
            // Jumping to the last row and then scrolling past it reaches the end that starts the
            // next load.
            list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
            list.recyclerView.scrollBy(0, 10_000);
            Wait.until("page", () -> list.loadMoreTask != null && list.loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        }
        assertTrue(list.allLoaded);
        assertEquals(127, ListDriver.titles(list).size());
    }

    @Test
    public void theLayoutMenuPicksALayoutThatStays() {
        syncAll();
        // The list left on the back stack keeps its adapter on the view pool that all lists share.
        open(3);
        activity.openModule("Feed", 1L, "news", true, false);
        FeedArticleListFragment list = shown();
        // The module starts in a one-column list layout.
        assertEquals(1, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        Wait.until("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's rows follow PlaybackSpeedFragment.LAYOUTS, so the GRID row is found by its
        // index there.
        int grid = java.util.Arrays.asList(PlaybackSpeedFragment.LAYOUTS).indexOf("GRID");
        shadowOf(dialog.getListView()).performItemClick(grid);
        // GRID lays out three columns, and the choice is saved on the module so that it stays.
        Wait.until("relayout", () -> ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount() == 3);
        assertEquals("GRID", app.dataManager.getModule(1L).getLayout());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list.adapter.getLayout());
        // Every row on screen is a grid cell (three-line titles), none a list row from the shared pool.
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            TextView title = list.recyclerView.getChildAt(i).findViewById(R.id.title);
            assertTrue(title == null || title.getMaxLines() == 3);
        }

        // The magazine x2 and tile layouts both use two columns.
        list.onLayoutSelected("CARD_MAGAZINE_X2");
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        list.onLayoutSelected("TILE");
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingAnArticleOpensIt() {
        syncAll();
        FeedArticleListFragment list = open(1);
        // Scrolls the row into view and waits for its holder before clicking, since a row off
        // screen has no view to click.
        int row = ListDriver.position(list, "Season schedule announced");
        list.recyclerView.scrollToPosition(row);
        Wait.until("row", () -> list.recyclerView.findViewHolderForAdapterPosition(row) != null);
        list.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The click starts an activity whose data is the article's link.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:18765/news/schedule"), opened.getData());
    }

    @Test
    public void theItemSheetFollowsItsRulesAndActs() {
        syncAll();
        FeedArticleListFragment list = open(1);
        // A plain article offers star and delete, but no channel, download or played action.
        List<String> sheet = ListDriver.longPress(list, "Patna Pirates win the opener");
        assertTrue(sheet.contains(app.getString(R.string.toggle_star)));
        assertTrue(sheet.contains(app.getString(R.string.delete)));
        assertFalse(sheet.contains(app.getString(R.string.goto_channel)));
        assertFalse(sheet.contains(app.getString(R.string.download)));
        assertFalse(sheet.contains(app.getString(R.string.toggle_played)));
        ListDriver.tap(app.getString(R.string.toggle_star));
        // Starring runs as a task, so the check waits for it and reloads the items from the
        // database.
        ListDriver.waitTasks(list);
        assertTrue(app.dataManager.reloadFeedItems(list.adapter.getItems()).stream().anyMatch(i -> i.getIsStar() && i.getTitle().startsWith("Patna")));

        // The feed of Team Notes forbids deleting.
        assertFalse(ListDriver.longPress(list, "Captain back from injury").contains(app.getString(R.string.delete)));
        ShadowDialog.getLatestDialog().dismiss();

        // Delete removes the article from both the list and the database, and the snackbar's
        // action brings it back.
        ListDriver.longPress(list, "Season schedule announced");
        ListDriver.tap(app.getString(R.string.delete));
        Wait.until("deleted", () -> !ListDriver.titles(list).contains("Season schedule announced"));
        assertFalse(app.dataManager.getAllFeedItems(100, 0).stream().anyMatch(i -> i.getTitle().startsWith("Season")));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Wait.until("restored", () -> ListDriver.titles(list).contains("Season schedule announced"));

        // In the group list an episode offers Go to channel, which opens its media list.
        FeedArticleListFragment group = open(4);
        assertTrue(ListDriver.longPress(group, "Episode 1: The art of the raid").contains(app.getString(R.string.goto_channel)));
        ListDriver.tap(app.getString(R.string.goto_channel));
        Wait.until("channel", () -> shown().displayType == DisplayType.Media);
    }

    @Test
    public void theMenuHidesMarksDeletesAndSorts() {
        syncAll();
        FeedArticleListFragment list = open(1);
        // Mark all read first asks for confirmation, which the positive button gives.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list reloads once the articles are marked.
        Wait.until("read", () -> list.refreshTask == null && list.adapter.getItems().stream().allMatch(i -> i == null || i.getIsRead()));
        // Hiding read articles empties the list because all are now read; showing them again
        // brings back all 7.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        Wait.until("hidden", () -> list.refreshTask == null && ListDriver.titles(list).isEmpty());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        Wait.until("shown", () -> list.refreshTask == null && ListDriver.titles(list).size() == 7);

        // The second sort option puts New coach for the Titans first.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Wait.until("sorted", () -> list.adapter != null && list.refreshTask == null && !ListDriver.titles(list).isEmpty()
                && ListDriver.titles(list).get(0).equals("New coach for the Titans"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
        // Delete all read uses a custom dialog with its own confirm button and leaves 2 rows; the
        // snackbar's undo restores all 7.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Wait.until("deleted", () -> list.refreshTask == null && ListDriver.titles(list).size() == 2);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Wait.until("undone", () -> list.refreshTask == null && ListDriver.titles(list).size() == 7);
    }

    @Test
    public void markAllReadInTheAllListMarksTheLoadedArticles() {
        syncAll();
        // Turning off ConfirmMarkAllRead makes the menu action run without a dialog.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment all = open(3);
        all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        // Marking in the all list reaches the articles of both modules.
        Wait.until("read", () -> app.dataManager.countUnread(1L) == 0 && app.dataManager.countUnread(2L) == 0);
    }

    @Test
    public void markAllReadInAGroupMarksTheArticlesOfItsModules() {
        syncAll();
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        // The group list also marks the articles of both modules.
        open(4).onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        Wait.until("read", () -> app.dataManager.countUnread(1L) == 0 && app.dataManager.countUnread(2L) == 0);
    }

    @Test
    public void searchSavesTheQueryAndShowsResults() {
        syncAll();
        FeedArticleListFragment all = open(3);
        // Submitting a query replaces the list with a Search list of the matches.
        all.onQueryTextSubmit("pirates");
        FeedArticleListFragment results = shown();
        assertEquals(DisplayType.Search, results.displayType);
        assertEquals(java.util.Arrays.asList("Patna Pirates win the opener"), ListDriver.titles(results));

        // Reads the recent searches from the app's suggestion provider to show that the query was
        // saved.
        Cursor recent = app.getContentResolver().query(Uri.parse("content://com.kabaddi.news.today.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{""}, null);
        assertTrue(recent.moveToFirst());
        // Gives the search view an adapter over that cursor so that onSuggestionClick can pick row
        // 0.
        results.searchView.setSuggestionsAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                recent, new String[]{android.app.SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        results.onSuggestionClick(0);
        // Picking the suggestion runs the search again with the saved term.
        assertEquals("pirates", shown().searchTerm);

        // With SearchMode 2, a module opened afterwards shows the search item in the app bar.
        app.getSharedPreferences("settings", 0).edit().putInt("SearchMode", 2).commit();
        open(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_search).getVisibility());
    }

    @Test
    public void previewTriesRssThenAtomThenRdf() {
        // The RDF address is tried with each parser in turn until one reads it; the preview lists
        // its items without storing them.
        activity.openPreview("http://127.0.0.1:18765/rdf.xml");
        FeedArticleListFragment preview = shown();
        assertEquals(DisplayType.Preview, preview.displayType);
        assertEquals(java.util.Arrays.asList("Captain back from injury", "New coach for the Titans"), ListDriver.titles(preview));
        assertTrue(app.dataManager.getAllFeedItems(100, 0).isEmpty());

        // An address that is no feed shows the empty view.
        activity.openPreview("http://127.0.0.1:18765/episode.mp3");
        // The audio file is read by none of the parsers, so the empty view shows.
        assertEquals(View.VISIBLE, shown().emptyView.getVisibility());
    }

    @Test
    public void placeholderRowsSpreadThroughTheList() {
        FeedArticleListFragment list = shown();
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            items.add(new FeedItem());
        }
        // Placeholders are null entries: 25 items get three, at 1, 12 and 23, which spaces them 11
        // apart and grows the list to 28.
        list.addPlaceholders(items, false, false);
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                nulls.add(i);
            }
        }
        assertEquals(java.util.Arrays.asList(1, 12, 23), nulls);
        // Spreading again first strips the old placeholders.
        list.addPlaceholders(items, true, false);
        // The size stays 28, and the placeholders land on the same three positions.
        assertEquals(28, items.size());
        assertTrue(items.get(1) == null && items.get(12) == null && items.get(23) == null);
    }

    @Test
    public void rowsShowThePlayingArticleAndRotationRelaysColumns() {
        syncAll();
        FeedArticleListFragment list = open(1);
        int row = ListDriver.position(list, "Patna Pirates win the opener");
        // Setting playingFeedItemId marks the row as Playing when it is bound again, and the wait
        // allows for that.
        app.playingFeedItemId = list.adapter.getItem(row).getFeedItemId();
        Wait.until("playing", () -> list.recyclerView.findViewHolderForAdapterPosition(row) != null
                && ((TextView) list.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.feeditem_info)).getText().toString().contains("Playing"));
        app.playingFeedItemId = null;
        Wait.until("stopped", () -> list.recyclerView.findViewHolderForAdapterPosition(row) != null
                && !((TextView) list.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.feeditem_info)).getText().toString().contains("Playing"));

        // A wide landscape configuration turns the one-column list into two columns, drops the
        // saved list state and keeps the adapter.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        list.onConfigurationChanged(landscape);
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertNull(list.listState);
        assertNotNull(list.adapter);
    }
}
