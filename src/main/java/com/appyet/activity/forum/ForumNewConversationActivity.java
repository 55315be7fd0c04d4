/*
 * Builds recipient, subject and text fields with a send button. Sending runs newConversation in
 * the background with the recipient and subject trimmed and the text as typed. finishOn then
 * closes the screen with RESULT_FIRST_USER or toasts the reason.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.kabaddi.news.today.R;

/** Starts a private conversation with another user; success ends with RESULT_FIRST_USER. */
public class ForumNewConversationActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
        final EditText recipient = field(R.string.recipient, false);
        final EditText subject = field(R.string.subject, false);
        final EditText text = field(R.string.text, false);
        // The fields are read when the button is pressed, not when the form is built; each press
        // starts another call.
        button(R.string.send, v -> run(() -> appContext.forumManager.newConversation(moduleId, recipient.getText().toString().trim(),
                subject.getText().toString().trim(), text.getText().toString()), result -> finishOn(result, RESULT_FIRST_USER)));
    }
}
