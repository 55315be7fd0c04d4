/*
 * Shows the topics matching the intent's search query through a topic fragment in Search mode, and
 * uses the query as the screen title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.kabaddi.news.today.R;

import app.core.Enums.ForumDisplayMode;
import app.forum.topic.ForumTopicFragment;

/** The topics matching ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        // The fragment receives the module id, the query and the Search mode as its arguments.
        args.putString("ARG_SEARCH_QUERY", query);
        args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
        host(new ForumTopicFragment(), args, R.id.forum_content);
    }
}
