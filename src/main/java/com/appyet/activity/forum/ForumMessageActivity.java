/*
 * Fetches the module's private messages in the background, then either appends them as a list
 * filling the screen or toasts the server's message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.kabaddi.news.today.R;

/** The signed-in user's private messages. */
public class ForumMessageActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
        run(() -> appContext.forumManager.getMessages(moduleId), result -> {
            if (result.success) {
                list(result.data);
            } else {
                toast(result.message);
            }
        });
    }
}
