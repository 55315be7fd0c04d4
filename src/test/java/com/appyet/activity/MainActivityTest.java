package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.appyet.Wait;
import com.appyet.metadata.MetadataModule;
import com.kabaddi.news.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feedlist.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryModuleAndOpensTheFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = activity.findViewById(R.id.nav_list);
        Wait.until("navigation", () -> nav.getAdapter() != null);
        assertEquals(activity.appContext.metadata.MetadataModules.size(), nav.getAdapter().getCount());
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            MetadataModule module = activity.appContext.metadata.MetadataModules.get(i);
            assertTrue(((String) nav.getAdapter().getItem(i)).startsWith(module.Name));
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment);
    }
}
