/*
 * Fetches the users online now in the background and lists their user names in the order the call
 * returns them.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.kabaddi.news.today.R;

import java.util.ArrayList;
import java.util.List;

import app.data.forum.ForumUser;

/** The forum's users online now. */
public class ForumPeopleActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
        run(() -> appContext.forumManager.getOnlineUsers(moduleId), result -> {
            // Names are copied into a string list because the list adapter shows strings, not user
            // objects.
            List<String> names = new ArrayList<>();
            for (ForumUser user : result.data) {
                names.add(user.userName);
            }
            list(names);
        });
    }
}
