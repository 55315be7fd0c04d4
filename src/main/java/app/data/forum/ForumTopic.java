/*
 * A topic as listed by the forum server, with its counts, times, author and the user's permissions
 * on it. ForumManager fills most fields; the moderation flags keep their false defaults there.
 */
package app.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public boolean hasNew;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean subscribed;
    public boolean canReply;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean approved;
}
