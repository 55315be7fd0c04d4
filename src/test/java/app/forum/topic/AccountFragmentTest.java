/*
 * Robolectric tests of the forum account tab: AccountFragment's account card and forum card, and
 * the screens their rows start. Each test opens MainActivity on the forum module through
 * ForumDriver, which starts the local ForumServer, then finds rows by their row_label text and
 * clicks the row around that label. Started screens are built separately with launch. Where
 * MainActivity asked for a result, the test hands the result back itself with receiveResult, and
 * then looks up and waits on the account fragment again.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.kabaddi.news.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.model.StatisticsRow;
import it.gmariotti.cardslib.library.view.CardViewNative;
import standin.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * Index of the account tab in the forum module's tab bar, as passed to openTab and to
     * TabLayout.getTabAt.
     */
    private static final int ACCOUNT_TAB = 5;

    /**
     * Depth-first search that adds every view whose id matches, the root included; each match must
     * be a TextView, or the cast throws ClassCastException.
     */
    private static void collect(View view, int id, List<TextView> out) {
        if (view.getId() == id) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /**
     * Returns the row_label texts of a card in layout order, which is the order the assertions
     * compare against.
     */
    private static List<String> labels(View card) {
        List<TextView> views = new ArrayList<>();
        collect(card, R.id.row_label, views);
        List<String> labels = new ArrayList<>();
        views.forEach(v -> labels.add(v.getText().toString()));
        return labels;
    }

    /**
     * Clicks the parent of the first label with the given text, that is the row holding it; a
     * missing label fails with an AssertionError naming it.
     */
    private static void tapRow(View card, String label) {
        List<TextView> views = new ArrayList<>();
        collect(card, R.id.row_label, views);
        for (TextView v : views) {
            if (v.getText().toString().equals(label)) {
                ((View) v.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Reads the content fragment afresh on every poll. It returns only once that fragment's
     * loadTask has FINISHED and its account card is visible, so callers get a loaded fragment even
     * after the content was replaced.
     */
    private static AccountFragment account(MainActivity activity) {
        Wait.until("account", () -> ForumDriver.content(activity) instanceof AccountFragment
                && ((AccountFragment) ForumDriver.content(activity)).loadTask != null
                && ((AccountFragment) ForumDriver.content(activity)).loadTask.getStatus() == app.core.common.BackgroundTask.TaskStatus.FINISHED
                && ((AccountFragment) ForumDriver.content(activity)).accountCard.getVisibility() == View.VISIBLE);
        return (AccountFragment) ForumDriver.content(activity);
    }

    /**
     * setup() takes the activity through create, start and resume, so its content views exist when
     * the test reaches into them.
     */
    private static <T extends ForumActivity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void signInWithTheRightPasswordOnly() throws Exception {
        MainActivity activity = ForumDriver.openTab(ACCOUNT_TAB);
        AccountFragment account = account(activity);
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(account.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), labels(account.forumCard));

        // Sign in is started for a result, so its intent comes from the activity's
        // started-for-result queue and is passed on to the screen built by launch.
        tapRow(account.accountCard, "Sign in");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumSignInActivity.class.getName(), request.getComponent().getClassName());
        ForumSignInActivity signIn = launch(ForumSignInActivity.class, request);
        ((EditText) signIn.content.getChildAt(0)).setText("raider");
        ((EditText) signIn.content.getChildAt(1)).setText("guess");
        // Children 0 and 1 of the form are the user name and password fields, and child 2 is the
        // submit button; with a wrong password the screen shows a toast and stays open.
        signIn.content.getChildAt(2).performClick();
        Wait.until("refused", () -> "Wrong user name or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.content.getChildAt(1)).setText("secret7");
        signIn.content.getChildAt(2).performClick();
        Wait.until("signed in", signIn::isFinishing);
        // The sign-in activity was built apart from MainActivity, so its RESULT_OK is delivered by
        // hand, and the account tab then reloads.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        AccountFragment signedIn = account(activity);
        // Once signed in, the account card swaps its rows, and its header title shows the user
        // name.
        Wait.until("cards", () -> labels(signedIn.accountCard).contains("Sign out"));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), labels(signedIn.accountCard));
        List<TextView> title = new ArrayList<>();
        collect(signedIn.accountCard, R.id.card_header_title, title);
        assertEquals("raider", title.get(0).getText().toString());
    }

    @Test
    public void theCardsOpenTheirScreensWithTheServersData() throws Exception {
        MainActivity activity = ForumDriver.openTab(0);
        // Storing credentials in the preferences and then reloading the module signs in without
        // the sign-in screen; the account tab is selected only after that reload.
        ForumDriver.signInStored(activity, "raider", "secret7");
        activity.reloadModule(false, false, ForumDriver.FORUM);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(ACCOUNT_TAB).select();
        AccountFragment account = account(activity);
        Wait.until("signed in", () -> labels(account.accountCard).contains("Profile"));

        tapRow(account.accountCard, "Messages");
        // Messages, Profile and People are started with a plain startActivity, so their intents
        // come from the application's started-activity queue rather than the for-result one.
        ForumMessageActivity messages = launch(ForumMessageActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity());
        Wait.until("messages", () -> messages.content.getChildCount() > 0);
        assertEquals("coach: Selection - You are in the squad for the weekend.", ((ListView) messages.content.getChildAt(0)).getAdapter().getItem(0));

        tapRow(account.accountCard, "Profile");
        Intent profileIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The profile is requested by user id, and the assertion expects id 1 for raider.
        assertEquals("1", profileIntent.getStringExtra("ARG_USER_ID"));
        ForumProfileActivity profile = launch(ForumProfileActivity.class, profileIntent);
        Wait.until("profile", () -> ((TextView) profile.content.getChildAt(0)).getText().toString().equals("raider \u00b7 3 Posts"));
        // The profile holds two topic lists: started topics in forum_content and replied topics in
        // forum_content_second.
        ForumTopicFragment started = ForumDriver.topics(profile.getSupportFragmentManager(), R.id.forum_content);
        ForumTopicFragment replied = ForumDriver.topics(profile.getSupportFragmentManager(), R.id.forum_content_second);
        assertEquals(Arrays.asList("Introduce yourself"), ForumDriver.rows(started));
        assertEquals(Arrays.asList("Best raider of the week", "Season schedule thread"), ForumDriver.rows(replied));

        tapRow(account.forumCard, "People");
        ForumPeopleActivity people = launch(ForumPeopleActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity());
        Wait.until("people", () -> people.content.getChildCount() > 0);
        assertEquals(2, ((ListView) people.content.getChildAt(0)).getAdapter().getCount());

        // A menu refresh runs loadTask again; the submitted query afterwards starts
        // ForumSearchActivity.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Wait.until("refreshed", () -> account.loadTask.getStatus() == app.core.common.BackgroundTask.TaskStatus.FINISHED);
        account.onQueryTextSubmit("ankle");
        assertEquals(ForumSearchActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpThenSignOut() throws Exception {
        MainActivity activity = ForumDriver.openTab(ACCOUNT_TAB);
        AccountFragment account = account(activity);
        tapRow(account.accountCard, "Sign up");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignUpActivity signUp = launch(ForumSignUpActivity.class, request);
        ((EditText) signUp.content.getChildAt(0)).setText("bonus");
        ((EditText) signUp.content.getChildAt(1)).setText("line42");
        ((EditText) signUp.content.getChildAt(2)).setText("bonus@example.org");
        signUp.content.getChildAt(3).performClick();
        Wait.until("registered", signUp::isFinishing);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        AccountFragment signedIn = account(activity);
        Wait.until("signed in", () -> labels(signedIn.accountCard).contains("Sign out"));

        tapRow(signedIn.accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountFragment signedOut = account(activity);
        Wait.until("signed out", () -> labels(signedOut.accountCard).contains("Sign in"));
        // After sign-out the stored password is cleared and forumManager no longer reports a
        // login.
        assertNull(activity.appContext.preferences.getForumPassword(activity.appContext.forumManager.getForumModule(ForumDriver.FORUM)));
        assertFalse(activity.appContext.forumManager.isLoggedIn());
    }

    @Test
    public void statisticsShowOneRowACountAndCutLongValues() throws Exception {
        MainActivity activity = ForumDriver.openTab(ACCOUNT_TAB);
        tapRow(account(activity).forumCard, "Statistics");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        ForumStatisticsActivity stats = launch(ForumStatisticsActivity.class, intent);
        CardViewNative card = stats.findViewById(R.id.card_statistics_stats);
        Wait.until("stats", () -> card.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Threads", "Posts", "Members", "Active members", "Online", "Guests online"), labels(card));
        List<TextView> values = new ArrayList<>();
        collect(card, R.id.row_value, values);
        assertEquals("6", values.get(0).getText().toString());

        ForumStatisticsFragment fragment = (ForumStatisticsFragment) stats.getSupportFragmentManager().findFragmentById(R.id.forum_content);
        // StatisticsCard is an inner class, so it is created on the fragment instance; swapping it
        // into the card view checks how a long value is cut.
        ForumStatisticsFragment.StatisticsCard longCard = fragment.new StatisticsCard(stats);
        StatisticsRow row = new StatisticsRow();
        row.label = "Total";
        row.value = "1,234,567,890,123,456,789";
        longCard.setItems(new ArrayList<>(Arrays.asList(row)));
        card.replaceCard(longCard);
        values.clear();
        collect(card, R.id.row_value, values);
        // The 25-character value is shown as its first 19 characters followed by "...", 22
        // characters in all; tapping the row shows the full value in a toast.
        assertEquals("1,234,567,890,123,4...", values.get(0).getText().toString());
        tapRow(card, "Total");
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());

        // With the server stopped, a fresh statistics screen shows the empty view and a connection
        // error toast, and it hides the stats card. The server is started again at the end so that
        // it is left running.
        ForumServer.stop();
        ForumStatisticsActivity empty = launch(ForumStatisticsActivity.class, intent);
        Wait.until("empty", () -> empty.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Connection refused"));
        assertEquals(View.GONE, empty.findViewById(R.id.card_statistics_stats).getVisibility());
        ForumServer.start();
    }
}
