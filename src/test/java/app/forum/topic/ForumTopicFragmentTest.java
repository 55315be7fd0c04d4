/*
 * Robolectric tests of the forum topic lists: the forum tree in ForumBrowseFragment, one forum's
 * topics in ForumTopicFragment, the other tabs' topic lists, paging, the long-press menu, new
 * topics and search. Every test starts from ForumDriver.openTab, so the local ForumServer serves
 * the data. Lists are reached through the content fragment's child FragmentManager, where each
 * tapped level replaces the previous one in the same frame. Sign-in goes through the preferences
 * or forumManager.login, and results of started screens are forwarded by hand with receiveResult.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.kabaddi.news.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import app.core.Enums.ForumDisplayMode;
import app.data.forum.ForumTopic;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {

    /**
     * Polls the child frame until it holds a ForumBrowseFragment whose list has an adapter; it
     * looks the fragment up on every call because each level replaces the last.
     */
    private static ForumBrowseFragment browseLevel(MainActivity activity) {
        androidx.fragment.app.FragmentManager fm = ForumDriver.content(activity).getChildFragmentManager();
        Wait.until("forums", () -> fm.findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) fm.findFragmentById(R.id.forum_browse_root_frame)).listView.getAdapter() != null);
        return (ForumBrowseFragment) fm.findFragmentById(R.id.forum_browse_root_frame);
    }

    /**
     * Collects the names of the level's children in their stored order.
     */
    private static java.util.List<String> names(ForumBrowseFragment level) {
        java.util.List<String> names = new java.util.ArrayList<>();
        level.children.forEach(e -> names.add(e.name));
        return names;
    }

    @Test
    public void theForumTreeOpensLevelsAndGoesBackUp() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        ForumBrowseFragment top = browseLevel(activity);
        assertEquals(Arrays.asList("Leagues", "General Talk"), names(top));
        // List positions run one ahead of the children: position 1 opens Leagues, and after going
        // back, position 2 opens General Talk, whose topics replace the level in the same frame.
        ForumDriver.tapRow(top.listView, 1);
        Wait.until("level", () -> names(browseLevel(activity)).contains("Pro Kabaddi"));
        assertEquals(Arrays.asList("Pro Kabaddi", "National Championship"), names(browseLevel(activity)));
        // Back pops the opened level and shows the top level again.
        activity.onBackPressed();
        Wait.until("back", () -> names(browseLevel(activity)).contains("Leagues"));
        ForumDriver.tapRow(browseLevel(activity).listView, 2);
        ForumTopicFragment general = ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Introduce yourself"), ForumDriver.rows(general));
    }

    /**
     * Opens Leagues at position 1, then its first child at position 1, and returns that forum's
     * loaded topic list.
     */
    private static ForumTopicFragment proKabaddi(MainActivity activity) {
        ForumDriver.tapRow(browseLevel(activity).listView, 1);
        Wait.until("level", () -> names(browseLevel(activity)).contains("Pro Kabaddi"));
        ForumDriver.tapRow(browseLevel(activity).listView, 1);
        return ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_browse_root_frame);
    }

    @Test
    public void aForumListsAnnouncementsAndStickyTopicsFirstAndOpensATopic() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        ForumTopicFragment list = proKabaddi(activity);
        assertEquals(Arrays.asList("Welcome to the Pro Kabaddi board", "Season schedule thread", "Best raider of the week", "Ankle hold technique"), ForumDriver.rows(list));
        assertFalse(list.hasMore);
        // Position 2 is the second topic, Season schedule thread; tapping it starts an activity
        // for that topic's web address rather than an in-app screen.
        ForumDriver.tapRow(list.listView, 2);
        assertEquals(Uri.parse("http://127.0.0.1:18766/forum/2/topic/2"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        // onRefresh reloads the same four topics.
        list.onRefresh();
        Wait.until("reload", () -> list.loadTask.getStatus() == app.core.common.BackgroundTask.TaskStatus.FINISHED && list.adapter.getCount() == 4);
    }

    @Test
    public void pagesOfTwentyEndWithAShortPage() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        activity.appContext.forumManager.login("defender", "tackle9");
        // Twenty-one new topics in forum 3 plus the one it already has make 22: a first page of 20
        // with hasMore set, then a short second page of 2 that ends paging.
        for (int i = 0; i < 21; i++) {
            activity.appContext.forumManager.newTopic(ForumDriver.FORUM, "3", "Venue question " + i, "Where?");
        }
        ForumDriver.tapRow(browseLevel(activity).listView, 1);
        Wait.until("level", () -> names(browseLevel(activity)).contains("National Championship"));
        ForumDriver.tapRow(browseLevel(activity).listView, 2);
        ForumTopicFragment list = ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_browse_root_frame);
        assertEquals(20, list.adapter.getCount());
        assertTrue(list.hasMore);
        int total = list.listView.getCount();
        ForumDriver.tapRow(list.listView, total - 1); // the loading footer opens nothing
        // The list reaching its end asks for the next page.
        android.widget.AbsListView.OnScrollListener scroll = shadowOf(list.listView).getOnScrollListener();
        // First visible row total-5 plus 5 visible rows equals total, so the list reports that its
        // last row is showing.
        scroll.onScroll(list.listView, total - 5, 5, total);
        Wait.until("second page", () -> list.adapter.getCount() == 22 && list.loadTask.getStatus() == app.core.common.BackgroundTask.TaskStatus.FINISHED);
        assertFalse(list.hasMore);
        // After the short page the footer is removed, so getFooterViewsCount drops from 1 to 0.
        assertEquals(0, list.listView.getFooterViewsCount());

        // After a refresh, paging runs again.
        list.onRefresh();
        Wait.until("reload", () -> list.adapter.getCount() == 20 && list.loadTask.getStatus() == app.core.common.BackgroundTask.TaskStatus.FINISHED);
        assertEquals(1, list.listView.getFooterViewsCount());
        scroll.onScroll(list.listView, list.listView.getCount() - 5, 5, list.listView.getCount());
        Wait.until("second page again", () -> list.adapter.getCount() == 22);
    }

    @Test
    public void theOtherListsShowTheSignedInUsersTopics() throws Exception {
        MainActivity activity = ForumDriver.openTab(1);
        ForumDriver.signInStored(activity, "raider", "secret7");
        // Reloading the module with the stored credentials signs in; the content is then awaited
        // as a resumed ForumTopicRootFragment.
        activity.reloadModule(true, false, ForumDriver.FORUM);
        Wait.until("tab", () -> ForumDriver.content(activity) instanceof ForumTopicRootFragment && ForumDriver.content(activity).isResumed());
        ForumTopicFragment subscribed = ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_topic_root_frame);
        assertEquals(ForumDisplayMode.Subscribed, subscribed.displayMode);
        assertEquals(Arrays.asList("forum General Talk", "Best raider of the week"), ForumDriver.rows(subscribed));

        // A forum row opens that forum's topics in place of the list.
        ForumDriver.tapRow(subscribed.listView, 1);
        // The forum row sits at position 1, so it is the first row, General Talk; the wait ends
        // when the frame's list shows only that forum's topic.
        Wait.until("forum", () -> ForumDriver.rows(ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_topic_root_frame)).equals(Arrays.asList("Introduce yourself")));

        // Each row gives a tab index followed by the titles expected on that tab; subList(1,
        // length) drops the index before comparing.
        String[][] expected = {
                {"2", "Best raider of the week", "Ankle hold technique", "Championship venues"},
                {"3", "Best raider of the week", "Introduce yourself", "Ankle hold technique", "Championship venues", "Season schedule thread", "Welcome to the Pro Kabaddi board"},
                {"4", "Best raider of the week", "Introduce yourself", "Season schedule thread"}};
        for (String[] tab : expected) {
            ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(Integer.parseInt(tab[0])).select();
            // Only the content's resumed state is awaited here; topics then waits for the new
            // tab's own load.
            Wait.until("tab " + tab[0], () -> ForumDriver.content(activity).isResumed());
            ForumTopicFragment list = ForumDriver.topics(ForumDriver.content(activity).getChildFragmentManager(), R.id.forum_topic_root_frame);
            assertEquals(Arrays.asList(tab).subList(1, tab.length), ForumDriver.rows(list));
        }
    }

    /** The menu info of a long press on a list position (header rows counted). */
    private static ContextMenu.ContextMenuInfo row(int position) {
        // Carries only a list position; the target view is null and the id is 0.
        return new AdapterView.AdapterContextMenuInfo(null, position, 0);
    }

    /**
     * Overrides getMenuInfo so that onContextItemSelected is given the pressed position, as it
     * would be after a real long press.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row(position);
            }
        };
    }

    @Test
    public void longPressSharesAndSubscribesTheRowPressed() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        ForumTopicFragment list = proKabaddi(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // When signed out, the subscribe toggle is built hidden.
        list.onCreateContextMenu(menu, list.listView, row(3));
        assertFalse(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

        assertTrue(list.onContextItemSelected(contextItem(R.id.menu_share, 3)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND intent; its text is the topic title,
        // a blank line and the topic's address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Best raider of the week\n\nhttp://127.0.0.1:18766/forum/2/topic/3", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.appContext.forumManager.login("defender", "tackle9");
        activity.appContext.forumManager.loadUser(ForumDriver.FORUM);
        menu = new ContextMenuBuilder(activity);
        list.onCreateContextMenu(menu, list.listView, row(1));
        // Once signed in as defender, the toggle is shown, and on row 1 it subscribes to the
        // board's first topic.
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        assertTrue(list.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 1)));
        // Each poll fetches up to 20 subscribed topics from offset 0 and clears the manager's
        // subscribed list before checking them; any exception counts as not yet subscribed.
        Wait.until("subscribed", () -> {
            try {
                java.util.List<ForumTopic> mine = activity.appContext.forumManager.getSubscribedTopics(ForumDriver.FORUM, 0, 20);
                activity.appContext.forumManager.clearSubscribedTopics(ForumDriver.FORUM);
                return mine.size() == 1 && mine.get(0).title.equals("Welcome to the Pro Kabaddi board");
            } catch (Exception e) {
                return false;
            }
        });
        // The pressed row, below the header, shows the mark.
        assertEquals(View.VISIBLE, list.listView.getChildAt(1 - list.listView.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void newTopicNeedsASignInAndItsResultReloadsTheList() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        ForumTopicFragment list = proKabaddi(activity);
        // When signed out, the floating button is visible and starts ForumSignInActivity.
        assertEquals(View.VISIBLE, list.fab.getVisibility());
        list.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        ForumDriver.signInStored(activity, "raider", "secret7");
        activity.appContext.forumManager.login("raider", "secret7");
        activity.appContext.forumManager.loadUser(ForumDriver.FORUM);
        // Signed in both in the preferences and in forumManager, the menu's new-thread item starts
        // the compose screen for a result, carrying forum id 2.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", request.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
        LinearLayout form = compose.content;
        ((EditText) form.getChildAt(0)).setText("Who wins the final?");
        ((EditText) form.getChildAt(1)).setText("Predictions please.");
        form.getChildAt(2).performClick();
        Wait.until("posted", compose::isFinishing);
        // Posting ends the compose screen with RESULT_FIRST_USER; forwarding that code to
        // MainActivity makes the list reload and show the new title.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        Wait.until("reloaded", () -> ForumDriver.rows(list).contains("Who wins the final?"));
    }

    @Test
    public void searchOpensTheResultsScreen() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        ForumTopicFragment list = proKabaddi(activity);
        // A submitted query starts ForumSearchActivity, which is then built from the same intent
        // so its results can be read.
        list.onQueryTextSubmit("super ten");
        Intent search = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        ForumTopicFragment found = ForumDriver.topics(results.getSupportFragmentManager(), R.id.forum_content);
        assertEquals(Arrays.asList("Best raider of the week"), ForumDriver.rows(found));
        // Position 1 is the first and only result, and tapping it starts an activity for that
        // topic's address.
        ForumDriver.tapRow(found.listView, 1);
        assertEquals(Uri.parse("http://127.0.0.1:18766/forum/2/topic/3"), shadowOf(results).getNextStartedActivity().getData());
    }
}
