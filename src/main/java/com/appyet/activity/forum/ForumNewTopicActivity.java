/*
 * Reads the target forum id from the intent and builds subject and text fields with a send button.
 * Posting runs newTopic in the background with the subject trimmed and the body as typed, and
 * finishOn closes or toasts.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.kabaddi.news.today.R;

/** Posts a new topic in the forum ARG_FORUM_ID; success ends with RESULT_FIRST_USER. */
public class ForumNewTopicActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_topic);
        // Null when the intent lacks ARG_FORUM_ID; it is passed to newTopic as it is.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final EditText subject = field(R.string.subject, false);
        final EditText text = field(R.string.text, false);
        button(R.string.send, v -> run(() -> appContext.forumManager.newTopic(moduleId, forumId, subject.getText().toString().trim(), text.getText().toString()),
                result -> finishOn(result, RESULT_FIRST_USER)));
    }
}
