/*
 * Extends the sign-in screen to reuse its signIn. Registration runs in the background, and a
 * success signs in with the same name and password. A sign-up therefore ends like a sign-in, with
 * RESULT_OK, while a failed registration toasts the server's message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.kabaddi.news.today.R;

/** Registers a user on the forum, then signs in as that user. */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        // super.onCreate has already built the sign-in form; clearing the content replaces it with
        // the sign-up fields.
        content.removeAllViews();
        final EditText name = field(R.string.user_name, false);
        final EditText password = field(R.string.password, true);
        final EditText email = field(R.string.email, false);
        button(R.string.sign_up, v -> {
            final String user = name.getText().toString().trim();
            final String pass = password.getText().toString();
            // Name and email are trimmed and the password kept as typed, matching what signIn
            // later receives.
            run(() -> appContext.forumManager.register(moduleId, user, pass, email.getText().toString().trim()), result -> {
                if (result.success) {
                    signIn(user, pass);
                } else {
                    toast(result.message);
                }
            });
        });
    }
}
