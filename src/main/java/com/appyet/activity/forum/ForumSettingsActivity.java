/*
 * Shows two labels filled directly from the forum module: its url, then the signed-in user's name
 * or the sign-in text.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.kabaddi.news.today.R;

import app.data.forum.ForumModule;

/** The forum's settings: its address and who is signed in. */
public class ForumSettingsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // Read on the main thread without run, unlike the network calls of the other screens.
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        label().setText(module.url);
        label().setText(module.isSignedIn() ? module.user.userName : getString(R.string.sign_in));
    }
}
