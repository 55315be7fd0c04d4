/*
 * Carries the outcome of parsing a feed: a status of Success, Failed or NoChange, plus the Feed,
 * both fixed when it is built.
 */
package app.feed.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
