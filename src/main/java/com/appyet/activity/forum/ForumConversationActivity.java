/*
 * Hosts the conversation box fragment for the module in the forum_content frame. When a
 * conversation is picked, its messages are fetched in the background and listed in a dialog titled
 * with the session's current conversation. Results of screens started from this activity are
 * passed down to the box.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kabaddi.news.today.R;

import app.forum.topic.ForumConversationBoxFragment;

/** The signed-in user's conversations; opening one shows its messages. */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        host(new ForumConversationBoxFragment(), args, R.id.forum_content);
    }

    @Override
    public void onConversationSelected(Long moduleId, String id) {
        // The title is read at selection time, before the call starts, so the dialog keeps it even
        // if the session moves on while the call runs.
        final String title = appContext.forumSession.currentConversation.title;
        run(() -> appContext.forumManager.getConversation(moduleId, id), result -> {
            if (!result.success) {
                toast(result.message);
                return;
            }
            // Messages appear as plain dialog items with no click handler; the OK button only
            // dismisses.
            new MaterialAlertDialogBuilder(this).setTitle(title)
                    .setItems(result.data.toArray(new String[0]), null)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    /** The new conversation screen is started from the activity: its result goes to the box. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The box was hosted in the frame with id forum_content, so that id finds it again;
        // without forwarding, the box would not see the new conversation screen's result.
        Fragment box = getSupportFragmentManager().findFragmentById(R.id.forum_content);
        if (box != null) {
            box.onActivityResult(requestCode, resultCode, data);
        }
    }
}
