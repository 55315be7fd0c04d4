/*
 * Enum sets used across the app: kinds of content display, forum list modes and screen names.
 */
package app.core;

public final class Enums {

    private Enums() {
    }

    public enum DisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }

    public enum ForumDisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum ScreenName { FeedArticleView }
}
