package standin;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in forum server for runs and tests: an XML-RPC server on this machine (the address the
 * Forum module names) over an in-memory forum seeded from stubs/forum/forum.json. It keeps the
 * forum's rules: sign-in checked, pages cut from start to end, subscriptions and unread topics
 * kept per user, search by words, counts computed from the data.
 */
public final class ForumServer {

    public static final int PORT = 18766;
    private static WebServer server;
    private static ForumServer forum;

    static class Post { String author; String time; String text; }
    static class Forum { String id; String parent; String name; boolean subOnly; }
    static class User { String id; String name; String password; String avatar = ""; boolean online; Set<String> subscribedForums = new HashSet<>(); Set<String> read = new HashSet<>(); }
    static class Topic { String id; String forum; String kind = ""; String title; List<Post> posts; int views; int likes; boolean closed; }
    static class Conversation { String id; String subject; List<String> users; List<Post> posts; }
    static class Message { String to; String from; String subject; String text; }
    static class Data {
        Map<String, Object> config; int guests; List<Forum> forums; List<User> users; List<Topic> topics;
        Map<String, Set<String>> subscriptions = new HashMap<>(); List<Conversation> conversations; List<Message> messages;
    }

    private final Data data;
    private final Map<String, User> sessions = new HashMap<>();

    private ForumServer(Data data) {
        this.data = data;
        for (User user : data.users) {
            data.subscriptions.putIfAbsent(user.name, new HashSet<>());
        }
    }

    /** Starts the server with a fresh forum from the data file; a running one is reset. */
    public static synchronized void start() throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "forum", "forum.json"), StandardCharsets.UTF_8)) {
            forum = new ForumServer(new Gson().fromJson(reader, Data.class));
        }
        if (server != null) {
            return;
        }
        server = new WebServer(PORT, InetAddress.getByName("127.0.0.1"));
        XmlRpcHandlerMapping mapping = name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            synchronized (ForumServer.class) {
                return forum.call(name, params);
            }
        };
        server.getXmlRpcServer().setHandlerMapping(mapping);
        server.start();
    }

    /** Stops the server, so that calls find nothing there. */
    public static synchronized void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    private Object call(String method, Object[] p) throws XmlRpcException {
        User me = p.length > 0 && p[0] instanceof String ? sessions.get(p[0]) : null;
        switch (method) {
            case "get_config": return data.config;
            case "login": return login((String) p[0], (String) p[1]);
            case "logout_user": return result(sessions.remove(p[0]) != null, "");
            case "register": return register((String) p[0], (String) p[1], (String) p[2]);
            case "get_user_info": return userInfo(me, (String) p[1]);
            case "get_forum": return forums(me, data.forums);
            case "get_subscribed_forum": return forums(me, subscribedForums(me));
            case "get_topic": return page(topics(me, t -> t.forum.equals(p[1]) && t.kind.equals(p[4])), me, (Integer) p[2], (Integer) p[3]);
            // The start and end arguments are ignored here, and every subscribed topic comes back
            // in one page, whereas the forum API this imitates takes a start and an end number for
            // this call, as it does for the other topic lists.
            case "get_subscribed_topic": return page(topics(me, t -> me != null && subscribed(me, t)), me, 0, Integer.MAX_VALUE - 1);
            case "get_participated_topic": return page(topics(me, t -> postedBy(t, userName(me, (String) p[1]), 0)), me, (Integer) p[2], (Integer) p[3]);
            case "get_unread_topic": return page(topics(me, t -> me != null && !me.read.contains(t.id)), me, (Integer) p[1], (Integer) p[2]);
            case "get_latest_topic": return page(topics(me, t -> true), me, (Integer) p[1], (Integer) p[2]);
            case "search_topic": return page(topics(me, t -> matches(t, (String) p[1])), me, (Integer) p[2], (Integer) p[3]);
            case "get_user_topic": return page(topics(me, t -> t.posts.get(0).author.equals(userName(me, (String) p[1]))), me, 0, 49);
            case "get_user_reply_post": return page(topics(me, t -> postedBy(t, userName(me, (String) p[1]), 1)), me, 0, 49);
            case "subscribe_topic":
            case "unsubscribe_topic": return subscribe(me, (String) p[1], method.startsWith("subscribe"));
            case "new_topic": return newTopic(me, (String) p[1], (String) p[2], (String) p[3]);
            case "get_board_stat": return stats();
            case "get_online_users": return onlineUsers();
            case "get_inbox": return inbox(me);
            case "get_conversations": return conversations(me, (Integer) p[1], (Integer) p[2]);
            case "get_conversation": return conversation(me, (String) p[1]);
            case "new_conversation": return newConversation(me, (String) p[1], (String) p[2], (String) p[3]);
            default: throw new XmlRpcException("No such method: " + method);
        }
    }

    private static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", ok);
        map.put("result_text", text);
        return map;
    }

    private static Map<String, Object> listResult(List<Map<String, Object>> list) {
        Map<String, Object> map = result(true, "");
        map.put("list", list);
        return map;
    }

    private User user(String name) {
        for (User user : data.users) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private static String userName(User me, String name) {
        return name.isEmpty() && me != null ? me.name : name;
    }

    private Map<String, Object> login(String name, String password) {
        User user = user(name);
        if (user == null || !user.password.equals(password)) {
            return result(false, "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Map<String, Object> map = result(true, "");
        map.put("token", token);
        return map;
    }

    private Map<String, Object> register(String name, String password, String email) {
        if (name.isEmpty() || user(name) != null) {
            return result(false, "That user name is taken");
        }
        if (password.length() < 6) {
            return result(false, "The password needs six characters or more");
        }
        if (!email.contains("@")) {
            return result(false, "The email address is not valid");
        }
        User user = new User();
        user.id = String.valueOf(data.users.size() + 1);
        user.name = name;
        user.password = password;
        data.users.add(user);
        data.subscriptions.put(name, new HashSet<>());
        return result(true, "");
    }

    private Map<String, Object> userInfo(User me, String name) {
        User user = name.isEmpty() ? me : user(name);
        if (user == null) {
            return result(false, "No such user");
        }
        int posts = 0;
        for (Topic t : data.topics) {
            for (Post post : t.posts) {
                posts += post.author.equals(user.name) ? 1 : 0;
            }
        }
        Map<String, Object> map = result(true, "");
        map.put("user_id", user.id);
        map.put("username", user.name);
        map.put("icon_url", user.avatar);
        map.put("post_count", posts);
        return map;
    }

    private List<Forum> subscribedForums(User me) {
        List<Forum> list = new ArrayList<>();
        for (Forum f : data.forums) {
            if (me != null && me.subscribedForums.contains(f.id)) {
                list.add(f);
            }
        }
        return list;
    }

    private List<Map<String, Object>> forums(User me, List<Forum> forums) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Forum f : forums) {
            Map<String, Object> map = new HashMap<>();
            map.put("forum_id", f.id);
            map.put("parent_id", f.parent);
            map.put("forum_name", f.name);
            map.put("sub_only", f.subOnly);
            // Every forum gets an empty logo_url and a url built from this machine's port, both
            // fixed values, whereas a real forum server reports each forum's own logo, when one is
            // set, and its own page address.
            map.put("logo_url", "");
            map.put("url", "http://127.0.0.1:" + PORT + "/forum/" + f.id);
            boolean hasNew = false;
            for (Topic t : data.topics) {
                hasNew |= me != null && t.forum.equals(f.id) && !me.read.contains(t.id);
            }
            map.put("new_post", hasNew);
            list.add(map);
        }
        return list;
    }

    interface Filter { boolean accept(Topic topic); }

    /** The matching topics, the one with the latest post first. */
    private List<Topic> topics(User me, Filter filter) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : data.topics) {
            if (filter.accept(t)) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparing((Topic t) -> last(t).time).reversed());
        return list;
    }

    private static Post last(Topic t) {
        return t.posts.get(t.posts.size() - 1);
    }

    private boolean subscribed(User me, Topic t) {
        return data.subscriptions.get(me.name).contains(t.id);
    }

    private static boolean postedBy(Topic t, String name, int from) {
        for (Post post : t.posts.subList(from, t.posts.size())) {
            if (post.author.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Every word of the query stands in the title or a post. */
    private static boolean matches(Topic t, String query) {
        StringBuilder text = new StringBuilder(t.title);
        for (Post post : t.posts) {
            text.append(' ').append(post.text);
        }
        String all = text.toString().toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!all.contains(word)) {
                return false;
            }
        }
        return !query.trim().isEmpty();
    }

    /** Topics start to end, both counted from 0 and included. */
    private List<Map<String, Object>> page(List<Topic> topics, User me, int start, int end) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = start; i <= end && i < topics.size(); i++) {
            Topic t = topics.get(i);
            User author = user(t.posts.get(0).author);
            Map<String, Object> map = new HashMap<>();
            map.put("forum_id", t.forum);
            map.put("topic_id", t.id);
            map.put("topic_title", t.title);
            map.put("short_content", t.posts.get(0).text);
            map.put("topic_author_name", t.posts.get(0).author);
            map.put("icon_url", author == null ? "" : author.avatar);
            map.put("post_time", Date.from(Instant.parse(t.posts.get(0).time)));
            map.put("last_reply_time", Date.from(Instant.parse(last(t).time)));
            map.put("reply_number", t.posts.size() - 1);
            map.put("view_number", t.views);
            map.put("like_count", t.likes);
            map.put("is_closed", t.closed);
            map.put("new_post", me != null && !me.read.contains(t.id));
            map.put("is_subscribed", me != null && subscribed(me, t));
            map.put("can_reply", me != null && !t.closed);
            list.add(map);
        }
        return list;
    }

    private Map<String, Object> subscribe(User me, String topicId, boolean on) {
        if (me == null) {
            return result(false, "Please sign in first");
        }
        for (Topic t : data.topics) {
            if (t.id.equals(topicId)) {
                if (on) {
                    data.subscriptions.get(me.name).add(topicId);
                } else {
                    data.subscriptions.get(me.name).remove(topicId);
                }
                return result(true, "");
            }
        }
        return result(false, "No such topic");
    }

    private Map<String, Object> newTopic(User me, String forumId, String subject, String text) {
        if (me == null) {
            return result(false, "Please sign in first");
        }
        Forum target = null;
        for (Forum f : data.forums) {
            target = f.id.equals(forumId) ? f : target;
        }
        if (target == null || target.subOnly) {
            return result(false, "Topics can't be posted here");
        }
        if (subject.trim().isEmpty()) {
            return result(false, "The topic needs a subject");
        }
        Topic topic = new Topic();
        topic.id = String.valueOf(data.topics.size() + 1);
        topic.forum = forumId;
        topic.title = subject.trim();
        topic.posts = firstPost(me, text);
        data.topics.add(topic);
        me.read.add(topic.id);
        Map<String, Object> map = result(true, "");
        map.put("topic_id", topic.id);
        return map;
    }

    private static List<Post> firstPost(User me, String text) {
        Post post = new Post();
        post.author = me.name;
        post.time = Instant.now().toString();
        post.text = text;
        return new ArrayList<>(Collections.singletonList(post));
    }

    private Map<String, Object> stats() {
        int posts = 0;
        Set<String> active = new HashSet<>();
        for (Topic t : data.topics) {
            posts += t.posts.size();
            for (Post post : t.posts) {
                active.add(post.author);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("total_threads", data.topics.size());
        map.put("total_posts", posts);
        map.put("total_members", data.users.size());
        map.put("active_members", active.size());
        map.put("total_online", onlineUsers().size() + data.guests);
        map.put("guest_online", data.guests);
        return map;
    }

    private List<Map<String, Object>> onlineUsers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User user : data.users) {
            if (user.online || sessions.containsValue(user)) {
                Map<String, Object> map = new HashMap<>();
                map.put("username", user.name);
                map.put("icon_url", user.avatar);
                list.add(map);
            }
        }
        return list;
    }

    private Map<String, Object> inbox(User me) {
        if (me == null) {
            return result(false, "Please sign in first");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : data.messages) {
            if (m.to.equals(me.name)) {
                Map<String, Object> map = new HashMap<>();
                map.put("msg_from", m.from);
                map.put("msg_subject", m.subject);
                map.put("text_body", m.text);
                list.add(map);
            }
        }
        return listResult(list);
    }

    private Map<String, Object> conversations(User me, int start, int end) {
        if (me == null) {
            return result(false, "Please sign in first");
        }
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : data.conversations) {
            if (c.users.contains(me.name)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> c.posts.get(c.posts.size() - 1).time).reversed());
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = start; i <= end && i < mine.size(); i++) {
            Conversation c = mine.get(i);
            Map<String, Object> users = new HashMap<>();
            for (String name : c.users) {
                Map<String, Object> info = new HashMap<>();
                info.put("username", name.getBytes(StandardCharsets.UTF_8));
                info.put("icon_url", user(name).avatar);
                users.put(name, info);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("conv_id", c.id);
            map.put("conv_subject", c.subject);
            map.put("start_user", c.posts.get(0).author);
            map.put("last_time", Date.from(Instant.parse(c.posts.get(c.posts.size() - 1).time)));
            map.put("users", users);
            list.add(map);
        }
        return listResult(list);
    }

    private Map<String, Object> conversation(User me, String id) {
        for (Conversation c : data.conversations) {
            if (c.id.equals(id) && me != null && c.users.contains(me.name)) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Post post : c.posts) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("msg_author", post.author);
                    map.put("post_content", post.text);
                    list.add(map);
                }
                return listResult(list);
            }
        }
        return result(false, "No such conversation");
    }

    private Map<String, Object> newConversation(User me, String recipient, String subject, String text) {
        if (me == null) {
            return result(false, "Please sign in first");
        }
        User other = user(recipient);
        if (other == null || other == me) {
            return result(false, "No such user");
        }
        Conversation c = new Conversation();
        c.id = String.valueOf(data.conversations.size() + 1);
        c.subject = subject;
        c.users = new ArrayList<>(List.of(me.name, other.name));
        c.posts = firstPost(me, text);
        data.conversations.add(c);
        return result(true, "");
    }
}
