/*
 * Defines a feed that belongs to the module named by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public boolean IsAllowDelete;
}
