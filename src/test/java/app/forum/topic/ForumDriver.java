package app.forum.topic;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.kabaddi.news.today.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.data.forum.ForumItem;
import standin.ForumServer;

/** Drives the forum screens of MainActivity as a person would. */
final class ForumDriver {

    static final long FORUM = 7;

    private ForumDriver() {
    }

    /** A fresh forum server, and MainActivity showing the forum module's tab. */
    static MainActivity openTab(int tab) throws Exception {
        ForumServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", FORUM, "forum", false, false);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(tab).select();
        Wait.until("tab", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).isResumed());
        return activity;
    }

    static void signInStored(MainActivity activity, String name, String password) {
        app.data.forum.ForumModule module = activity.appContext.forumManager.getForumModule(FORUM);
        activity.appContext.preferences.setForumUserName(module, name);
        activity.appContext.preferences.setForumPassword(module, password);
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The topic list now shown in the content's child container, once it has loaded. */
    static ForumTopicFragment topics(FragmentManager fm, int containerId) {
        Wait.until("topic list", () -> fm.findFragmentById(containerId) instanceof ForumTopicFragment
                && ((ForumTopicFragment) fm.findFragmentById(containerId)).loadTask != null
                && ((ForumTopicFragment) fm.findFragmentById(containerId)).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return (ForumTopicFragment) fm.findFragmentById(containerId);
    }

    static List<String> rows(ForumTopicFragment list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) {
            ForumItem item = list.adapter.getItem(i);
            rows.add(item.type == ForumItem.ForumItemType.Forum ? "forum " + item.forumName : item.title);
        }
        return rows;
    }

    /** Taps a row of a list, by its position in the list (header rows counted); as on a phone, a disabled row takes no click. */
    static void tapRow(ListView list, int position) {
        if (list.getAdapter().isEnabled(position)) list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }
}
