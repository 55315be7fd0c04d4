/*
 * Builds a profile screen for the user named in the intent. A label is filled from a background
 * user fetch with the name and post count. Below it, two topic fragments split the remaining
 * height: one for topics the user started and one for topics they replied to. The fetch result
 * arrives later, so the label is empty until then.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import com.kabaddi.news.today.R;

import app.core.Enums.ForumDisplayMode;
import app.forum.topic.ForumTopicFragment;

/** A user's profile from the server (ARG_USER_NAME, ARG_USER_ID), with the topics they started and replied to. */
public class ForumProfileActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userName = getIntent().getStringExtra("ARG_USER_NAME");
        final String userId = getIntent().getStringExtra("ARG_USER_ID");
        setTitle(userName);
        final TextView info = label();
        run(() -> appContext.forumManager.getUser(moduleId, userName, userId), user -> {
            // run passes a null user on as a normal result rather than a failure, so it is turned
            // into the generic error here.
            if (user == null) {
                toast(null);
            } else {
                // Gives, for example, the name, a middle dot, then 42 and the total posts text.
                info.setText(user.userName + " \u00b7 " + user.postCount + " " + getString(R.string.total_posts));
            }
        });
        // Each list needs its own container id, because host gives its frame that id and the
        // fragment is placed by it.
        host(new ForumTopicFragment(), args(ForumDisplayMode.StartedBy, userName, userId), R.id.forum_content);
        host(new ForumTopicFragment(), args(ForumDisplayMode.RepliedBy, userName, userId), R.id.forum_content_second);
    }

    /**
     * Builds the arguments both topic lists read; only the display mode differs between them.
     */
    private Bundle args(ForumDisplayMode mode, String userName, String userId) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_USER_NAME", userName);
        args.putString("ARG_USER_ID", userId);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        return args;
    }
}
