/*
 * Robolectric tests of the conversation box in ForumConversationActivity against the local
 * ForumServer, which start() runs before each test. Conversations are created and the user is
 * signed in directly through forumManager. The box fragment in forum_content is then driven
 * through its list, its scroll listener and its menu items, and each step waits for loadTask to
 * reach FINISHED.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.Wait;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.kabaddi.news.today.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.core.common.BackgroundTask;
import standin.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest {

    private ApplicationContext app;

    @Before
    public void start() throws Exception {
        ForumServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity for the forum module and returns once the box fragment's first load has
     * finished.
     */
    private ForumConversationActivity openBox() {
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", ForumDriver.FORUM);
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        Wait.until("box", () -> box(activity).loadTask != null && box(activity).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return activity;
    }

    private static ForumConversationBoxFragment box(ForumConversationActivity activity) {
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_content);
    }

    /**
     * Logs in as raider and loads that user's record for the forum directly through forumManager,
     * without any sign-in screen.
     */
    private void signIn() throws Exception {
        app.forumManager.getForumModule(ForumDriver.FORUM);
        app.forumManager.login("raider", "secret7");
        app.forumManager.loadUser(ForumDriver.FORUM);
    }

    @Test
    public void theBoxPagesOpensAndReloadsAfterANewConversation() throws Exception {
        signIn();
        // Twenty new conversations plus the one the server already holds make 21, so a first page
        // of 20 leaves one conversation for a second page.
        for (int i = 0; i < 20; i++) {
            app.forumManager.newConversation(ForumDriver.FORUM, "defender", "Drill " + i, "Same time?");
        }
        ForumConversationActivity activity = openBox();
        ForumConversationBoxFragment box = box(activity);
        assertEquals(20, box.adapter.getCount());
        ListView list = box.listView;
        int total = list.getCount();
        ForumDriver.tapRow(list, total - 1); // the loading footer opens nothing
        // The arguments say rows total-4 to total-1 of total are visible, so the last row is on
        // screen, and that asks for the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, total - 4, 4, total);
        Wait.until("second page", () -> box.adapter.getCount() == 21 && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // After the one-conversation second page, hasMore is false.
        assertEquals(false, box.hasMore);

        // After the menu's refresh, scrolling reaches the last conversation again.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Wait.until("reload", () -> box.adapter.getCount() == 20 && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The reload brings back the first page of 20 and the loading footer, so paging can run
        // again.
        assertEquals(1, list.getFooterViewsCount());
        shadowOf(list).getOnScrollListener().onScroll(list, list.getCount() - 4, 4, list.getCount());
        Wait.until("second page again", () -> box.adapter.getCount() == 21);

        int last = 21;
        // Position 21 is expected to hold the one conversation that is not a drill. Tapping it
        // shows its messages in an AlertDialog and makes it the session's current conversation.
        ForumDriver.tapRow(list, last);
        Wait.until("messages", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog messages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("defender: Want to train on Saturday?", messages.getListView().getAdapter().getItem(0));
        assertEquals("Training tips", app.forumSession.currentConversation.title);

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request).setup().get();
        ((EditText) compose.content.getChildAt(0)).setText("coach");
        ((EditText) compose.content.getChildAt(1)).setText("Match day");
        ((EditText) compose.content.getChildAt(2)).setText("Which bus do we take?");
        compose.content.getChildAt(3).performClick();
        Wait.until("sent", compose::isFinishing);
        // The compose screen ends with result code 1, which is Activity.RESULT_FIRST_USER;
        // forwarding that code to the box activity makes the box reload with the new conversation
        // first.
        assertEquals(1, shadowOf(compose).getResultCode());
        shadowOf(activity).receiveResult(request, shadowOf(compose).getResultCode(), null);
        Wait.until("reloaded", () -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED && box.adapter.getCount() > 0
                && "Match day".equals(box.adapter.getItem(0).title));
    }

    @Test
    public void signedOutANewConversationOpensSignIn() {
        ForumConversationActivity activity = openBox();
        box(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // When signed out, the new-conversation item starts the sign-in screen with a plain
        // startActivity.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
