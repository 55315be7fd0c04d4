package app.feed.parser;

import com.appyet.context.ApplicationContext;

/** Reads RSS feeds: root element &lt;rss&gt;, one &lt;item&gt; per article. */
public class RssParser extends FeedParser {

    public RssParser(ApplicationContext appContext) {
        super(appContext, "rss", "item");
    }
}
