/*
 * One forum of a board's tree, linked to its parent by parentId.
 */
package app.data.forum;

public class ForumEntry {
    public String id;
    public String parentId;
    public String name;
    public String logoUrl;
    public String url;
    public boolean hasNew;
    public boolean subOnly;
}
