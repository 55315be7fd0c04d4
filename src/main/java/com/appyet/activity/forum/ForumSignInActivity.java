/*
 * Builds a name field, a masked password field and a sign-in button. signIn runs one background
 * sequence: reset the session, log in, and on success store the name and password and load the
 * user. finishOn then returns RESULT_OK or toasts the reason.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.kabaddi.news.today.R;

import app.data.forum.ForumModule;

/** Signs in to the forum with a name and password; they are kept for the next start. */
public class ForumSignInActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        final EditText name = field(R.string.user_name, false);
        final EditText password = field(R.string.password, true);
        // The name is trimmed but the password is passed as typed, so leading or trailing spaces
        // count.
        button(R.string.sign_in, v -> signIn(name.getText().toString().trim(), password.getText().toString()));
    }

    public void signIn(final String name, final String password) {
        // Looked up on the calling thread before the task starts; the background step only uses it
        // to store the credentials.
        final ForumModule module = appContext.forumManager.getForumModule(moduleId);
        run(() -> {
            // Resetting first means the login starts from an empty session rather than any earlier
            // user's state.
            appContext.forumManager.resetSession();
            app.api.ForumActions.ActionResult result = appContext.forumManager.login(name, password);
            if (result.success) {
                // The credentials are stored only after a successful login. loadUser runs in the
                // same task, so the user is loaded before finishOn closes the screen.
                appContext.preferences.setForumUserName(module, name);
                appContext.preferences.setForumPassword(module, password);
                appContext.forumManager.loadUser(moduleId);
            }
            return result;
        }, result -> finishOn(result, RESULT_OK));
    }
}
