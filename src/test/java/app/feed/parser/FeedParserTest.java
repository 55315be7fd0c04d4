/*
 * Runs each feed parser against documents served by FeedServer, which is started once for the
 * class. The first test checks that RSS, Atom and RDF each read their own format, down to guids,
 * links, enclosures, dates and descriptions. The second checks that a parser given another format,
 * or an address with no document, reports Failed.
 */
package app.feed.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    @BeforeClass
    public static void servers() throws Exception {
        FeedServer.start();
    }

    /**
     * Builds an unsaved Feed that carries only a link; the parser fetches from that link.
     */
    private static Feed feed(String file) {
        Feed feed = new Feed();
        feed.setLink("http://127.0.0.1:18765/" + file);
        return feed;
    }

    private static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachFormatReadsItsItems() {
        // RSS gives the episode's guid and its enclosure's audio link and MIME type.
        ParseResult rss = new RssParser(app()).parse(feed("podcast.xml"));
        assertEquals(ParseResult.Status.Success, rss.getStatus());
        FeedItem episode = rss.getFeed().getFeedItems().get(0);
        assertEquals("raid-talk-1", episode.getGuid());
        assertEquals("http://127.0.0.1:18765/episode.mp3", episode.getEnclosureLink());
        assertEquals("audio/mpeg", episode.getEnclosureType());

        ParseResult atom = new AtomParser(app()).parse(feed("atom.xml"));
        assertEquals("Match Reports", atom.getFeed().getTitle());
        FeedItem report = atom.getFeed().getFeedItems().get(0);
        assertEquals("http://127.0.0.1:18765/reports/bengal", report.getLink());
        assertEquals("urn:reports:bengal", report.getGuid());
        // The Atom date is compared as epoch milliseconds, so it has to parse to the same instant
        // whatever the default time zone.
        assertEquals(java.time.Instant.parse("2026-12-08T20:00:00Z").toEpochMilli(), report.getPubDate().getTime());

        ParseResult rdf = new RdfParser(app()).parse(feed("rdf.xml"));
        assertEquals(2, rdf.getFeed().getFeedItems().size());
        // The expected guid of the first RDF item is that item's address.
        assertEquals("http://127.0.0.1:18765/notes/injury", rdf.getFeed().getFeedItems().get(0).getGuid());
        assertEquals("Fit for the weekend fixtures.", rdf.getFeed().getFeedItems().get(0).getDescription());
    }

    @Test
    public void anotherFormatOrAMissingDocumentFails() {
        // Each parser reports Failed on another parser's format rather than reading it.
        assertEquals(ParseResult.Status.Failed, new AtomParser(app()).parse(feed("rss.xml")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssParser(app()).parse(feed("rdf.xml")).getStatus());
        ParseResult missing = new RssParser(app()).parse(feed("none.xml"));
        assertEquals(ParseResult.Status.Failed, missing.getStatus());
        // A missing document leaves no feed at all, not an empty one.
        assertNull(missing.getFeed());
    }
}
