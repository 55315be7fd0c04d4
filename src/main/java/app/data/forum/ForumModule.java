/*
 * A forum's settings parsed from stored JSON, which ForumManager fills with its forum lists,
 * server config and signed-in user.
 */
package app.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One forum of the app: its server address, forum tree, server config and signed-in user. */
public class ForumModule {
    public long moduleId;
    public String url;
    public List<ForumEntry> forums = new ArrayList<>();
    public List<ForumEntry> subscribedForums = new ArrayList<>();
    public Map<String, Object> config;
    public ForumUser user;

    /**
     * True once loadUser has found a user; resetSession clears it.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Reads a feature from the server config; before loadConfig (config null), or when the key is
     * not true, each feature reads as disabled.
     */
    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }

    public boolean isGuestSearchEnabled() { return flag("guest_search"); }
    public boolean isSignUpEnabled() { return flag("sign_up"); }
    public boolean isMessageEnabled() { return flag("messages"); }
    public boolean isConversationEnabled() { return flag("conversations"); }
    public boolean isPeopleEnabled() { return flag("people"); }
    public boolean isStatisticsEnabled() { return flag("statistics"); }
    public boolean isUnreadSupported() { return flag("unread"); }
}
