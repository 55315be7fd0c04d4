package app.feed.parser;

import com.appyet.context.ApplicationContext;

/** Reads ATOM feeds: root element &lt;feed&gt;, one &lt;entry&gt; per article. */
public class AtomParser extends FeedParser {

    public AtomParser(ApplicationContext appContext) {
        super(appContext, "feed", "entry");
    }
}
