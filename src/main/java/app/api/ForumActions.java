package app.api;

import app.data.forum.ForumModule;

/** Results of the forum calls, and the web address of a topic. */
public final class ForumActions {

    private ForumActions() {
    }

    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class ListResult<T> {
        public boolean success;
        public String message;
        public T data;

        public ListResult(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    /** The topic's page on the forum's web site, beside its XML-RPC address. */
    public static String getShareUrl(ForumModule forumModule, String topicId, String title, String forumId, boolean announcement) {
        String base = forumModule.url.substring(0, forumModule.url.lastIndexOf('/') + 1);
        return base + "forum/" + forumId + "/" + (announcement ? "announcement/" : "topic/") + topicId;
    }
}
