/*
 * Drives the app's ForumManager under Robolectric, with ForumServer started before each test and
 * forum 7's config loaded. Each test signs in where it needs to and checks sign-in, topic pages
 * and modes, subscriptions, search and user lists, statistics and conversations. The expected
 * titles, counts and user names all come from the board that ForumServer serves.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.forum.ConversationPage;
import app.data.forum.ForumTopic;
import app.data.forum.StatisticsResponse;
import standin.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {

    private static final long FORUM = 7;
    private ForumManager forum;

    @Before
    public void start() throws Exception {
        ForumServer.start();
        // The manager is a field of the Robolectric application, so every call below goes through
        // the app's own instance and its session.
        forum = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
        // Loads forum 7's config in every test, before any call that names FORUM.
        forum.loadConfig(FORUM);
    }

    /**
     * Reduces topics to their titles so that order and content can be compared with a single list
     * equality.
     */
    private static List<String> titles(List<ForumTopic> topics) {
        List<String> titles = new ArrayList<>();
        for (ForumTopic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    @Test
    public void signInChecksThePassword() throws Exception {
        // A wrong password fails and leaves no session, so the next loadUser finds no user to set.
        assertFalse(forum.login("raider", "wrong").success);
        assertFalse(forum.isLoggedIn());
        forum.loadUser(FORUM);
        assertNull(forum.getForumModule(FORUM).user);
        assertTrue(forum.login("raider", "secret7").success);
        forum.loadUser(FORUM);
        assertEquals("raider", forum.getForumModule(FORUM).user.userName);
        // isSignedIn is checked only after resetSession has also cleared the local session.
        assertTrue(forum.signOut(FORUM));
        forum.resetSession();
        assertFalse(forum.getForumModule(FORUM).isSignedIn());
    }

    @Test
    public void topicsComeInPagesWithStickyAndAnnouncementListsApart() throws Exception {
        assertTrue(forum.login("defender", "tackle9").success);
        // Twenty new topics in forum 3 plus the one already there make 21, so page 0 of size 20 is
        // full and page 1 holds the single remainder.
        for (int i = 0; i < 20; i++) {
            assertTrue(forum.newTopic(FORUM, "3", "Venue question " + i, "Where?").success);
        }
        assertEquals(20, forum.getTopics(FORUM, "3", 0, 20, "").size());
        assertEquals(1, forum.getTopics(FORUM, "3", 1, 20, "").size());
        // The mode argument splits forum 2: TOP returns the sticky topic, ANN the announcement,
        // and an empty mode the normal topics without either.
        assertEquals(Arrays.asList("Season schedule thread"), titles(forum.getTopics(FORUM, "2", 0, 20, "TOP")));
        assertEquals(Arrays.asList("Welcome to the Pro Kabaddi board"), titles(forum.getTopics(FORUM, "2", 0, 20, "ANN")));
        assertEquals(Arrays.asList("Best raider of the week", "Ankle hold technique"), titles(forum.getTopics(FORUM, "2", 0, 20, "")));
        // Forum 1 is expected to refuse new topics.
        assertFalse(forum.newTopic(FORUM, "1", "Not here", "A forum of forums").success);
    }

    @Test
    public void subscriptionsAreKeptForTheUser() throws Exception {
        // Subscribing without a sign-in fails.
        assertFalse(forum.subscribeTopic(FORUM, "4").success);
        forum.login("raider", "secret7");
        assertEquals(Arrays.asList("Best raider of the week"), titles(forum.getSubscribedTopics(FORUM, 0, 20)));
        assertTrue(forum.subscribeTopic(FORUM, "4").success);
        // Right after subscribing to topic 4, the list still shows one topic; only after
        // clearSubscribedTopics does it show two.
        assertEquals(1, forum.getSubscribedTopics(FORUM, 0, 20).size());
        forum.clearSubscribedTopics(FORUM);
        assertEquals(Arrays.asList("Best raider of the week", "Ankle hold technique"), titles(forum.getSubscribedTopics(FORUM, 0, 20)));
        // Unsubscribing from topic 3 shows up the same way, only after the next clear.
        assertTrue(forum.unsubscribeTopic(FORUM, "3").success);
        forum.clearSubscribedTopics(FORUM);
        assertEquals(Arrays.asList("Ankle hold technique"), titles(forum.getSubscribedTopics(FORUM, 0, 20)));
        forum.loadSubscribedForums(FORUM);
        assertEquals("General Talk", forum.getSubscribedForums(FORUM).get(0).name);
    }

    @Test
    public void searchUnreadAndTheUsersLists() throws Exception {
        // Search works without a sign-in; a phrase that matches nothing gives an empty list rather
        // than a failure.
        assertEquals(Arrays.asList("Best raider of the week"), titles(forum.searchTopics(FORUM, 0, 20, "super TEN")));
        assertTrue(forum.searchTopics(FORUM, 0, 20, "super eleven").isEmpty());
        forum.login("raider", "secret7");
        // From here on the results are for raider: unread topics, topics raider took part in, and
        // raider's own started topics as against replies.
        assertEquals(3, forum.getUnreadTopics(FORUM, 0, 20).size());
        assertEquals(Arrays.asList("Best raider of the week", "Introduce yourself", "Season schedule thread"), titles(forum.getParticipatedTopics(FORUM, 0, 20, null, null)));
        assertEquals(Arrays.asList("Introduce yourself"), titles(forum.getUserTopics(FORUM, "raider", "1").data));
        assertEquals(Arrays.asList("Best raider of the week", "Season schedule thread"), titles(forum.getUserReplies(FORUM, "raider", "1").data));
        // Latest topics span the whole board, matching the six threads counted in the statistics
        // test.
        assertEquals(6, forum.getLatestTopics(FORUM, 0, 20).size());
    }

    @Test
    public void statisticsAreCountedFromTheForum() throws Exception {
        // Statistics need no sign-in; 5 are online, of whom 3 are guests.
        StatisticsResponse stats = forum.getStatistics(FORUM).data;
        assertEquals(Integer.valueOf(6), stats.totalThreads);
        assertEquals(Integer.valueOf(8), stats.totalPosts);
        assertEquals(Integer.valueOf(3), stats.totalMembers);
        assertEquals(Integer.valueOf(3), stats.activeMembers);
        assertEquals(Integer.valueOf(5), stats.totalOnline);
        assertEquals(Integer.valueOf(3), stats.guestOnline);
    }

    @Test
    public void conversationsNeedASignInAndComeInPages() throws Exception {
        // Without a sign-in the conversation list fails instead of returning an empty page.
        assertFalse(forum.getConversations(FORUM, 0, 20).success);
        forum.login("raider", "secret7");
        // Sending to an unknown user name fails.
        assertFalse(forum.newConversation(FORUM, "nobody", "Hi", "Hello").success);
        // Twenty new conversations plus the existing Training tips make 21; page 0 holds 20, and
        // page 1 holds only Training tips.
        for (int i = 0; i < 20; i++) {
            assertTrue(forum.newConversation(FORUM, i % 2 == 0 ? "coach" : "defender", "Question " + i, "Hello").success);
        }
        ConversationPage first = forum.getConversations(FORUM, 0, 20).data;
        assertEquals(20, first.conversations.size());
        // Each participant comes back as a map whose username is raw bytes, so it is turned into a
        // String before the comparison.
        assertEquals("raider", new String((byte[]) ((java.util.Map<?, ?>) first.conversations.get(0).users.get("raider")).get("username")));
        List<app.data.forum.ForumConversation> last = forum.getConversations(FORUM, 1, 20).data.conversations;
        assertEquals(1, last.size());
        assertEquals("Training tips", last.get(0).title);
        // getConversation returns each message as "sender: text", in order.
        assertEquals(Arrays.asList("defender: Want to train on Saturday?", "raider: Yes, at the club."), forum.getConversation(FORUM, last.get(0).id).data);
    }
}
