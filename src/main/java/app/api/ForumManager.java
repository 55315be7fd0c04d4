/*
 * Talks to a forum server over XML-RPC and turns its replies (structs as maps, arrays as Object[])
 * into the app's forum objects. Each public call goes through call, which resolves the module with
 * getForumModule and then sends the method with its parameters, most of them led by the session
 * token. getForumModule parses and caches the module's stored JSON once and records it as the
 * current module. The token, the subscribed-topic cache and the module cache are shared state
 * guarded by this object's lock; login sets the token and resetSession clears it. login goes to
 * the current module, so another call must resolve that module first.
 */
package app.api;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ForumActions.ActionResult;
import app.api.ForumActions.ListResult;
import app.core.util.Logger;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.data.forum.ForumEntry;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import app.data.forum.ForumUser;
import app.data.forum.StatisticsResponse;

/**
 * The forum client: it calls the forum's XML-RPC server at the Forum module's address. One session
 * is open at a time, for the forum last loaded; sign-in gives it the token the calls carry.
 */
public class ForumManager {

    private final ApplicationContext appContext;
    /**
     * Modules parsed so far, by id; each is parsed once and then reused, so its forums, config and
     * user stay on the same object.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * Per module, the whole subscribed-topic list fetched by getSubscribedTopics; cleared on login
     * and on resetSession because it belongs to the signed-in user.
     */
    private final Map<Long, List<ForumTopic>> subscribedTopics = new HashMap<>();
    /**
     * The module last passed to getForumModule, directly or through call; login signs in there.
     */
    private long currentModuleId;
    /**
     * Session token sent as the first parameter of most calls; empty means no one is signed in,
     * which is what isLoggedIn tests.
     */
    private String token = "";

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the cached module or builds it from the module's JSON data, taking moduleId from the
     * argument rather than the JSON; either way the module becomes current, so even a read such as
     * getForum changes where login goes.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new Gson().fromJson(appContext.dataManager.getModule(moduleId).getJsonData(), ForumModule.class);
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        currentModuleId = moduleId;
        return module;
    }

    /**
     * Builds a new client for every call, with 15-second connect and reply timeouts, against the
     * module's url; connection errors and server faults reach the caller as exceptions.
     */
    private Object call(long moduleId, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(getForumModule(moduleId).url));
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(15000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    /**
     * A reply that is not a map throws ClassCastException here; key and value types are not
     * checked.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Byte arrays, which is how XML-RPC base64 fields arrive, are decoded with the platform's
     * default charset; a missing key gives null and any other value its toString.
     */
    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof byte[] ? new String((byte[]) value) : value == null ? null : value.toString();
    }

    /**
     * Only a Boolean true counts; a missing key or any other value reads as false.
     */
    private static boolean flag(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    /**
     * Only an Integer is read; a missing key or another type, such as a number sent as a string,
     * gives 0.
     */
    private static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Reads the common result/result_text pair of a reply into an ActionResult.
     */
    private static ActionResult action(Object reply) {
        Map<String, Object> map = struct(reply);
        return new ActionResult(flag(map, "result"), text(map, "result_text"));
    }

    // Session

    /** The forum's config and its tree of forums. */
    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getForumModule(moduleId);
        // get_config is sent without the token and get_forum with it; the config map is kept whole
        // for ForumModule's feature checks.
        module.config = struct(call(moduleId, "get_config"));
        module.forums = toForums(call(moduleId, "get_forum", token));
    }

    public synchronized boolean isLoggedIn() {
        return token.length() > 0;
    }

    /** Signs in to the current forum; without a name or password nothing is asked. */
    public ActionResult login(String userName, String password) throws Exception {
        // Returns failure with a null message without contacting the server.
        if (userName == null || password == null) {
            return new ActionResult(false, null);
        }
        // Sent to the current module, not to one chosen by the caller.
        Map<String, Object> reply = struct(call(currentModuleId, "login", userName, password));
        // Only a successful reply replaces the token, and the subscribed cache is dropped then
        // because it held the previous session's topics; a failed sign-in leaves any earlier token
        // in place.
        if (flag(reply, "result")) {
            synchronized (this) {
                token = text(reply, "token");
                subscribedTopics.clear();
            }
        }
        return new ActionResult(flag(reply, "result"), text(reply, "result_text"));
    }

    /** The signed-in user of the module, or none when the session has no user. */
    public void loadUser(long moduleId) throws Exception {
        ForumModule module = getForumModule(moduleId);
        // When signed in, asks get_user_info with an empty name and id; otherwise clears the user,
        // which makes ForumModule.isSignedIn false.
        module.user = isLoggedIn() ? getUser(moduleId, "", "") : null;
    }

    public ForumUser getUser(long moduleId, String userName, String userId) throws Exception {
        // A null name or id is sent as an empty string; a reply whose result is not true gives
        // null rather than a user.
        Map<String, Object> reply = struct(call(moduleId, "get_user_info", token, userName == null ? "" : userName, userId == null ? "" : userId));
        if (!flag(reply, "result")) {
            return null;
        }
        ForumUser user = new ForumUser();
        user.userId = text(reply, "user_id");
        user.userName = text(reply, "username");
        user.avatarUrl = text(reply, "icon_url");
        user.postCount = number(reply, "post_count");
        return user;
    }

    public boolean signOut(long moduleId) {
        // Any failure is logged and reported as false; the local token is untouched either way, so
        // resetSession is what forgets the session here.
        try {
            return flag(struct(call(moduleId, "logout_user", token)), "result");
        } catch (Exception ex) {
            Logger.error(ex);
            return false;
        }
    }

    /**
     * Local only: forgets the token, the subscribed cache and the user of every module loaded so
     * far, without calling the server.
     */
    public synchronized void resetSession() {
        token = "";
        subscribedTopics.clear();
        for (ForumModule module : modules.values()) {
            module.user = null;
        }
    }

    public ActionResult register(long moduleId, String userName, String password, String email) throws Exception {
        return action(call(moduleId, "register", userName, password, email));
    }

    // Forums

    public ForumEntry getForum(long moduleId, String forumId) {
        // Linear search of the module's flat forum list, whose parents are linked by parentId;
        // null when no id matches.
        for (ForumEntry entry : getForumModule(moduleId).forums) {
            if (entry.id.equals(forumId)) {
                return entry;
            }
        }
        return null;
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        // Replaces the module's list; getSubscribedForums returns it as last loaded, and it is
        // empty before the first load.
        getForumModule(moduleId).subscribedForums = toForums(call(moduleId, "get_subscribed_forum", token));
    }

    public List<ForumEntry> getSubscribedForums(long moduleId) {
        return getForumModule(moduleId).subscribedForums;
    }

    private static List<ForumEntry> toForums(Object reply) {
        List<ForumEntry> forums = new ArrayList<>();
        // The reply must be an array of structs; an empty array gives an empty list.
        for (Object o : (Object[]) reply) {
            Map<String, Object> map = struct(o);
            ForumEntry entry = new ForumEntry();
            entry.id = text(map, "forum_id");
            entry.parentId = text(map, "parent_id");
            entry.name = text(map, "forum_name");
            entry.logoUrl = text(map, "logo_url");
            entry.url = text(map, "url");
            entry.hasNew = flag(map, "new_post");
            entry.subOnly = flag(map, "sub_only");
            forums.add(entry);
        }
        return forums;
    }

    // Topics

    private static List<ForumTopic> toTopics(Object reply) {
        List<ForumTopic> topics = new ArrayList<>();
        for (Object o : (Object[]) reply) {
            Map<String, Object> map = struct(o);
            ForumTopic topic = new ForumTopic();
            topic.forumId = text(map, "forum_id");
            topic.topicId = text(map, "topic_id");
            topic.title = text(map, "topic_title");
            topic.shortContent = text(map, "short_content");
            topic.authorName = text(map, "topic_author_name");
            topic.iconUrl = text(map, "icon_url");
            topic.postTime = (Date) map.get("post_time");
            topic.lastReplyTime = (Date) map.get("last_reply_time");
            topic.replyCount = number(map, "reply_number");
            topic.viewCount = number(map, "view_number");
            topic.likeCount = number(map, "like_count");
            topic.closed = flag(map, "is_closed");
            topic.hasNew = flag(map, "new_post");
            topic.subscribed = flag(map, "is_subscribed");
            topic.canReply = flag(map, "can_reply");
            // No field is read for approval, so every topic built here is marked approved; sticky,
            // announcement and the can* moderation flags keep their false defaults.
            topic.approved = true;
            topics.add(topic);
        }
        return topics;
    }

    /** One page of a forum's topics; mode "TOP" gives its sticky topics, "ANN" its announcements. */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Turns a zero-based page into an inclusive start and end index: page 2 with 20 per page
        // asks for 40 to 59.
        return toTopics(call(moduleId, "get_topic", token, forumId, page * pageSize, (page + 1) * pageSize - 1, mode));
    }

    /** The subscribed topics are fetched once and paged here until clearSubscribedTopics. */
    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        List<ForumTopic> all;
        // The lock is held only around the map, not around the network call.
        synchronized (this) {
            all = subscribedTopics.get(moduleId);
        }
        if (all == null) {
            // Fetched whole on the first request for a module, then paged locally from the cache.
            all = toTopics(call(moduleId, "get_subscribed_topic", token));
            synchronized (this) {
                subscribedTopics.put(moduleId, all);
            }
        }
        // Clamped slicing: with 45 topics and pages of 20, page 2 gives indexes 40 to 44 and page
        // 3 an empty list. The copy keeps changes to the returned list out of the cache.
        int from = Math.min(page * pageSize, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        // Makes the next getSubscribedTopics for this module fetch the list again.
        subscribedTopics.remove(moduleId);
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null user name is sent as empty; paging works as in getTopics.
        return toTopics(call(moduleId, "get_participated_topic", token, userName == null ? "" : userName, page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "get_unread_topic", token, page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "get_latest_topic", token, page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return toTopics(call(moduleId, "search_topic", token, query, page * pageSize, (page + 1) * pageSize - 1));
    }

    public ListResult<List<ForumTopic>> getUserTopics(long moduleId, String userName, String userId) {
        return userList(moduleId, "get_user_topic", userName);
    }

    public ListResult<List<ForumTopic>> getUserReplies(long moduleId, String userName, String userId) {
        return userList(moduleId, "get_user_reply_post", userName);
    }

    private ListResult<List<ForumTopic>> userList(long moduleId, String method, String userName) {
        // Errors are caught and returned as a failed result carrying the exception's message
        // instead of being thrown.
        try {
            return new ListResult<>(true, null, toTopics(call(moduleId, method, token, userName == null ? "" : userName)));
        } catch (Exception ex) {
            return new ListResult<>(false, ex.getMessage(), null);
        }
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(call(moduleId, "subscribe_topic", token, topicId));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(call(moduleId, "unsubscribe_topic", token, topicId));
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return action(call(moduleId, "new_topic", token, forumId, subject, text));
    }

    // Community

    /** The board's counts; when the call fails, its message. */
    public ListResult<StatisticsResponse> getStatistics(long moduleId) {
        Map<String, Object> reply;
        // Only the call is guarded; the counts are read as boxed Integers, and a key missing from
        // the reply leaves its field null.
        try {
            reply = struct(call(moduleId, "get_board_stat"));
        } catch (Exception ex) {
            return new ListResult<>(false, ex.getMessage(), null);
        }
        StatisticsResponse stats = new StatisticsResponse();
        stats.totalThreads = (Integer) reply.get("total_threads");
        stats.totalPosts = (Integer) reply.get("total_posts");
        stats.totalMembers = (Integer) reply.get("total_members");
        stats.activeMembers = (Integer) reply.get("active_members");
        stats.totalOnline = (Integer) reply.get("total_online");
        stats.guestOnline = (Integer) reply.get("guest_online");
        return new ListResult<>(true, null, stats);
    }

    public ListResult<List<ForumUser>> getOnlineUsers(long moduleId) throws Exception {
        List<ForumUser> users = new ArrayList<>();
        // The reply is a bare array with no result flag, so success is reported whenever the call
        // returns.
        for (Object o : (Object[]) call(moduleId, "get_online_users")) {
            ForumUser user = new ForumUser();
            user.userName = text(struct(o), "username");
            user.avatarUrl = text(struct(o), "icon_url");
            users.add(user);
        }
        return new ListResult<>(true, null, users);
    }

    // Messages and conversations

    /** Lines "from: subject - text" of the signed-in user's private messages. */
    public ListResult<List<String>> getMessages(long moduleId) throws Exception {
        // A reply whose result is not true yields a failed result with the server's text;
        // otherwise each message becomes one line, and a missing part shows as "null" through
        // string concatenation.
        Map<String, Object> reply = struct(call(moduleId, "get_inbox", token));
        if (!flag(reply, "result")) {
            return new ListResult<>(false, text(reply, "result_text"), null);
        }
        List<String> lines = new ArrayList<>();
        for (Object o : (Object[]) reply.get("list")) {
            Map<String, Object> m = struct(o);
            lines.add(text(m, "msg_from") + ": " + text(m, "msg_subject") + " - " + text(m, "text_body"));
        }
        return new ListResult<>(true, null, lines);
    }

    @SuppressWarnings("unchecked")
    public ListResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Paged like getTopics; each entry keeps its users struct whole, as the map
        // ForumConversation describes.
        Map<String, Object> reply = struct(call(moduleId, "get_conversations", token, page * pageSize, (page + 1) * pageSize - 1));
        if (!flag(reply, "result")) {
            return new ListResult<>(false, text(reply, "result_text"), null);
        }
        ConversationPage result = new ConversationPage();
        for (Object o : (Object[]) reply.get("list")) {
            Map<String, Object> m = struct(o);
            ForumConversation conversation = new ForumConversation();
            conversation.id = text(m, "conv_id");
            conversation.title = text(m, "conv_subject");
            conversation.author = text(m, "start_user");
            conversation.date = (Date) m.get("last_time");
            conversation.users = (HashMap<String, Object>) m.get("users");
            result.conversations.add(conversation);
        }
        return new ListResult<>(true, null, result);
    }

    /** Lines "author: text" of one conversation. */
    public ListResult<List<String>> getConversation(long moduleId, String conversationId) throws Exception {
        // Each post becomes "author: content"; failure is handled as in getMessages.
        Map<String, Object> reply = struct(call(moduleId, "get_conversation", token, conversationId));
        if (!flag(reply, "result")) {
            return new ListResult<>(false, text(reply, "result_text"), null);
        }
        List<String> lines = new ArrayList<>();
        for (Object o : (Object[]) reply.get("list")) {
            lines.add(text(struct(o), "msg_author") + ": " + text(struct(o), "post_content"));
        }
        return new ListResult<>(true, null, lines);
    }

    public ActionResult newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        return action(call(moduleId, "new_conversation", token, recipient, subject, text));
    }
}
