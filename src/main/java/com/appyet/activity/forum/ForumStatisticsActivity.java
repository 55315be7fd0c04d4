/*
 * Hosts the statistics fragment in the forum_content frame, passing the module id as its only
 * argument.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.kabaddi.news.today.R;

import app.forum.topic.ForumStatisticsFragment;

/** Hosts the forum's statistics. */
public class ForumStatisticsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        host(new ForumStatisticsFragment(), args, R.id.forum_content);
    }
}
