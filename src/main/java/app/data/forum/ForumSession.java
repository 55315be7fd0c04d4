package app.data.forum;

/** What the forum screens hand on to the screen they open. */
public class ForumSession {
    public ForumItem currentItem;
    public ForumConversation currentConversation;
}
