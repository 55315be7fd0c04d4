package app.data.forum;

/** A row of a topic list: a topic, or a forum (a subscribed one). */
public class ForumItem extends ForumTopic {
    public enum ForumItemType { Topic, Forum }

    public ForumItemType type;
    public String forumName;
    public String forumLogoUrl;
    public String forumUrl;
}
