/*
 * Board counts as boxed Integers, so a count the server omits stays null.
 */
package app.data.forum;

public class StatisticsResponse {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
