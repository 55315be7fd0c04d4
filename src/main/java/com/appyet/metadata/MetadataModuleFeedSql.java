package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** A condition on the FeedItem table. */
    public String Query;
}
