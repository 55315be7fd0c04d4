/*
 * Robolectric tests of MainActivity's drawer and toolbar against the app's metadata. One test
 * checks that the drawer rows follow the metadata modules in order and that the feed article list
 * fills the content frame. The other checks that the toolbar carries one drawer button, then taps
 * a drawer row and reads the action bar title. Both wait with Wait.until because the drawer's
 * adapter can still be null right after setup.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.Wait;
import com.appyet.metadata.MetadataModule;
import com.kabaddi.news.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.feedlist.FeedArticleListFragment;
import standin.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryModuleAndOpensTheFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = activity.findViewById(R.id.nav_list);
        Wait.until("navigation", () -> nav.getAdapter() != null);
        // The row count must equal the number of metadata modules, one row per module.
        assertEquals(activity.appContext.metadata.MetadataModules.size(), nav.getAdapter().getCount());
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            MetadataModule module = activity.appContext.metadata.MetadataModules.get(i);
            // A row only has to begin with its module's name, so extra text after the name still
            // passes.
            assertTrue(((String) nav.getAdapter().getItem(i)).startsWith(module.Name));
        }
        // This is checked straight after setup, without waiting.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment);
    }

    @Test
    public void theToolbarHasADrawerButtonAndTheForumShowsItsName() throws Exception {
        // start() reloads the forum from its data file even when the server is already running, so
        // the test sees the seeded forum.
        ForumServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ArrayList<View> button = new ArrayList<>();
        // The search matches content descriptions, and exactly one toolbar view may carry the
        // drawer_open text.
        toolbar.findViewsWithText(button, activity.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, button.size());
        ListView nav = activity.findViewById(R.id.nav_list);
        Wait.until("navigation", () -> nav.getAdapter() != null);
        // Index 6, the seventh row, is passed as the view, the position and the id. The expected
        // title ties this test to that row being the forum module.
        nav.performItemClick(nav.getAdapter().getView(6, null, nav), 6, 6);
        assertEquals("Fan Forum", activity.getSupportActionBar().getTitle());
    }
}
