/*
 * A forum member's id, name, avatar address and post count.
 */
package app.data.forum;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
    public int postCount;
}
