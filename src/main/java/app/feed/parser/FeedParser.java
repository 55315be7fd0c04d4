/*
 * Downloads a feed and reads it with a namespace-aware pull parser into a new Feed of FeedItems.
 * Subclasses only name the root and item elements. parse checks the root, then walks every event,
 * taking the first title outside an item as the feed's title and handing each start tag inside an
 * item to readField. Items are added when their end tag closes, with a guid filled in if none was
 * found. Any exception, including a network error, is logged and reported as Failed.
 */
package app.feed.parser;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.util.Logger;

/**
 * Fetches a feed's link and reads its items. A format is known by its root element and its item
 * element; a document with another root fails, so the caller can try the next format.
 */
public abstract class FeedParser {

    /**
     * Tried in order by parseDate: RFC 822 style as used by RSS, then ISO 8601 without and with
     * milliseconds as used by ATOM.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    protected final ApplicationContext appContext;
    private final String rootTag;
    private final String itemTag;

    protected FeedParser(ApplicationContext appContext, String rootTag, String itemTag) {
        this.appContext = appContext;
        this.rootTag = rootTag;
        this.itemTag = itemTag;
    }

    public ParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Status 304 gives NoChange and any status other than 200 gives Failed, both without
            // reading the body.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName returns local names, so content:encoded arrives as
                // "encoded" and dc:date as "date".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                // A different root fails at once, which lets the caller try another format.
                if (parser.nextTag() != XmlPullParser.START_TAG || !rootTag.equals(parser.getName())) {
                    return new ParseResult(ParseResult.Status.Failed, null);
                }
                Feed result = new Feed();
                result.setLink(feed.getLink());
                // The item being read; null outside an item, so start tags there count as
                // feed-level.
                FeedItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && itemTag.equals(name)) {
                        item = new FeedItem();
                        // RDF items carry their id in an about attribute; it is looked up
                        // unqualified first, then in the RDF namespace.
                        item.setGuid(parser.getAttributeValue(null, "about"));
                        if (item.getGuid() == null) {
                            item.setGuid(parser.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"));
                        }
                    } else if (event == XmlPullParser.START_TAG && item == null) {
                        // Only the first title outside items is kept, so a later title outside
                        // items does not replace it.
                        if ("title".equals(name) && result.getTitle() == null) {
                            result.setTitle(parser.nextText().trim());
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        // Nested start tags inside an item reach readField too, so a nested
                        // element whose local name is in its switch is read as an item field.
                        readField(parser, name, item);
                    } else if (event == XmlPullParser.END_TAG && itemTag.equals(name) && item != null) {
                        // Fallback id: the link, or the title when there is no link; it stays null
                        // if both are missing.
                        if (item.getGuid() == null) {
                            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
                        }
                        result.getFeedItems().add(item);
                        // Clearing item makes the following start tags feed-level again.
                        item = null;
                    }
                }
                return new ParseResult(ParseResult.Status.Success, result);
            }
        } catch (Exception ex) {
            Logger.error(ex);
            return new ParseResult(ParseResult.Status.Failed, null);
        }
    }

    private static void readField(XmlPullParser parser, String name, FeedItem item) throws Exception {
        switch (name) {
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "link":
                // ATOM links carry an href attribute, while RSS links hold the address as text.
                String href = parser.getAttributeValue(null, "href");
                if (href == null) {
                    item.setLink(parser.nextText().trim());
                } else if ("enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                    item.setEnclosureLink(href);
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                } else if (item.getLink() == null) {
                    item.setLink(href);
                }
                break;
            case "guid":
            case "id":
                item.setGuid(parser.nextText().trim());
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                Date date = parseDate(parser.nextText().trim());
                // updated fills the date only when none is set, while published, pubDate and date
                // overwrite it; a text that no pattern matches is ignored.
                if (date != null && (item.getPubDate() == null || !"updated".equals(name))) {
                    item.setPubDate(date);
                }
                break;
            case "description":
            case "summary":
            case "content":
            case "encoded":
                String text = parser.nextText().trim();
                // The first of description, summary or content is kept, but encoded always
                // replaces it.
                if (item.getDescription() == null || "encoded".equals(name)) {
                    item.setDescription(text);
                }
                break;
            case "enclosure":
                // The RSS enclosure element puts its address in url rather than href.
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the result of the first pattern that parses, with US month and day names whatever
     * the device language; parse with a ParsePosition gives null instead of throwing, and text
     * after a match is ignored. A time with milliseconds fails the second pattern at the dot and
     * is taken by the third.
     */
    static Date parseDate(String text) {
        for (String pattern : DATE_FORMATS) {
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, new ParsePosition(0));
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
