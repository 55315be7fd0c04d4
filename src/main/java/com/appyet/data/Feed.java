/*
 * Holds a feed's stored fields and its articles. The format it was read as starts null. Its
 * article list is built up in place.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String link;
    private String title;
    private String imageLink;
    /**
     * Null while the format is unknown. SyncManager then tries every format on this feed until one
     * parses.
     */
    private FeedTypeEnum feedType;
    /**
     * Starts empty and has no setter. getFeedItems hands out this same list, so parsers fill it
     * and SyncManager sorts it in place.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public List<FeedItem> getFeedItems() { return feedItems; }
}
