package app.feed.parser;

import com.appyet.context.ApplicationContext;

/** Reads RDF feeds: root element &lt;RDF&gt;, one &lt;item&gt; per article. */
public class RdfParser extends FeedParser {

    public RdfParser(ApplicationContext appContext) {
        super(appContext, "RDF", "item");
    }
}
