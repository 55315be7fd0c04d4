/*
 * Gives each forum screen the same base. onCreate reads the module id from ARG_MODULE_ID and makes
 * a padded vertical LinearLayout the whole content view. The builder methods append widgets to it
 * in call order, so a subclass lays out its screen by the order in which it calls field, button,
 * label, list and host. Forum calls go through run, which returns the call's value or the
 * exception it threw from doInBackground and hands it on in onPostExecute. finishOn turns an
 * action result into either a finished screen or a toast. Topic selections open the topic's share
 * URL in a viewer.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.kabaddi.news.today.R;

import java.util.List;
import java.util.concurrent.Callable;

import app.api.ForumActions;
import app.core.common.BackgroundTask;
import app.core.util.Logger;
import app.forum.topic.ForumTopicFragment;

/**
 * What the forum screens share: the module they are opened for (ARG_MODULE_ID), a plain form or
 * list built in code, hosting a fragment, and a forum call run off the main thread.
 */
public abstract class ForumActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    /**
     * The Application cast in onCreate; subclasses reach the forum manager, session and
     * preferences through it.
     */
    public ApplicationContext appContext;
    /**
     * 0 when the intent carries no ARG_MODULE_ID extra.
     */
    public long moduleId;
    /**
     * Root of the screen; every builder method appends to it, so views stack top to bottom in the
     * order they are added.
     */
    public LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding is four times an existing dimension resource, so it scales with the screen like
        // that resource does.
        int pad = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin) * 4;
        content.setPadding(pad, pad, pad, pad);
        setContentView(content);
        // A theme without an action bar makes this null; then the up arrow is simply not shown,
        // and onOptionsItemSelected never sees home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public EditText field(int hint, boolean password) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // The password variation masks input; other fields are plain text with no variation.
        field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        content.addView(field);
        return field;
    }

    public Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        content.addView(button);
        return button;
    }

    public TextView label() {
        TextView label = new TextView(this);
        content.addView(label);
        return label;
    }

    public ListView list(List<String> lines) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // Height 0 with weight 1 gives the list the space left after the fixed-height views;
        // several weighted views split that space equally.
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return list;
    }

    /** Adds a container holding the fragment, with the given arguments. */
    public void host(Fragment fragment, Bundle args, int containerId) {
        // The frame takes the given resource id so the transaction can place the fragment by it; a
        // screen hosting two fragments needs two distinct ids.
        FrameLayout frame = new FrameLayout(this);
        frame.setId(containerId);
        content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Arguments are set before commit so they are in place when the fragment is created.
        fragment.setArguments(args);
        // replace on an empty frame acts as an add; commit is scheduled, so the fragment attaches
        // after onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /**
     * Receives a successful call's value, which may be null, on the UI side.
     */
    public interface Done<T> {
        void accept(T result);
    }

    /** Runs a forum call in the background and hands its result on; a failure shows a toast. */
    public <T> void run(final Callable<T> call, final Done<T> done) {
        // The result type is Object so doInBackground can return either the call's value or the
        // exception it threw, and onPostExecute can tell them apart.
        new BackgroundTask<Void, Void, Object>() {
            @Override
            public Object doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception ex) {
                    Logger.error(ex);
                    return ex;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Object result) {
                // The screen may have been closed while the call ran; its result is then dropped,
                // so no view update or toast happens for a closing activity.
                if (isFinishing()) {
                    return;
                }
                // An exception gets the generic message through toast(null); any other value,
                // including null, goes to done.
                if (result instanceof Exception) {
                    toast(null);
                } else {
                    done.accept((T) result);
                }
            }
        }.execute();
    }

    public void toast(String message) {
        // A null or empty message falls back to the standard error string, so toast(null) shows
        // the generic failure text.
        Toast.makeText(this, message != null && message.length() > 0 ? message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
    }

    /** Finishes with the given result when the call succeeded; otherwise says why. */
    public void finishOn(ForumActions.ActionResult result, int resultCode) {
        // For example, a posted topic calls setResult(RESULT_FIRST_USER) and finishes, while a
        // rejected one stays open and shows the server's message, or the standard error when that
        // message is empty.
        if (result.success) {
            setResult(resultCode);
            finish();
        } else {
            toast(result.message);
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Passes on the moduleId the listener received, not this activity's field.
        openTopic(appContext, moduleId, forumId, topicId);
    }

    /** Opens the topic's page on the forum's web site. */
    public static void openTopic(ApplicationContext appContext, Long moduleId, String forumId, String topicId) {
        // The announcement flag comes from the session's current item, not from the arguments;
        // without a current item the topic counts as ordinary.
        boolean announcement = appContext.forumSession.currentItem != null && appContext.forumSession.currentItem.announcement;
        String url = ForumActions.getShareUrl(appContext.forumManager.getForumModule(moduleId), topicId, null, forumId, announcement);
        // Started through the application context, whose startActivity adds
        // FLAG_ACTIVITY_NEW_TASK.
        appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
