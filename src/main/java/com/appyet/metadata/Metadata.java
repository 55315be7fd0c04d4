/*
 * Root of the app definition: the global settings, the modules, their feeds and the SQL of query
 * modules.
 */
package com.appyet.metadata;

import java.util.List;

/** The app's definition, read from assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
