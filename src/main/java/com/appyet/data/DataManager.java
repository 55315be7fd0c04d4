/*
 * Stores articles in a SQLite database with Module, Feed and FeedItem tables, seeded from the
 * application metadata when the file is first created. Every article list goes through
 * getFeedItems and select. The public methods build a WHERE fragment with positional arguments.
 * getFeedItems adds the deleted and hide-read filters and the chosen sort. select joins through
 * Feed to Module, so only active modules' articles appear, and binds LIMIT and OFFSET as the last
 * two arguments. Writes change one column per FeedItemId, and inserts skip articles already stored
 * for the same feed and Guid.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.DisplayGroup;

/** The article store: modules and feeds from the metadata, and the items that syncs bring. */
public class DataManager extends SQLiteOpenHelper {

    /**
     * Indexed by the sort preference: 0 newest first, 1 oldest first, 2 by title ignoring case;
     * getFeedItems uses 0 for any other index.
     */
    private static final String[] ORDER = {"PubDate DESC", "PubDate ASC", "FeedItem.Title COLLATE NOCASE ASC"};

    private final ApplicationContext appContext;

    public DataManager(ApplicationContext appContext) {
        // SQLiteOpenHelper calls onCreate only when feeds.db does not exist yet.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module ids come from the metadata, not from AUTOINCREMENT, so rows keep the metadata's
        // ids. IsActive defaults to 1, so every module starts active.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT UNIQUE, Link TEXT, Title TEXT, ImageLink TEXT, FeedType TEXT)");
        // UNIQUE (FeedId, Guid) lets insertFeedItems skip duplicates within a feed, while the same
        // Guid may exist in different feeds. The flags default to 0, so a new article is unread,
        // unstarred and not deleted.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
        // Seeding happens only here, inside the creation of the database.
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            v.put("Layout", m.Layout);
            v.put("JsonData", m.JsonData);
            db.insert("Module", null, v);
        }
        // Feeds get their FeedId from AUTOINCREMENT in metadata order; ImageLink and FeedType
        // start null.
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Link", f.Link);
            v.put("Title", f.Title);
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    public List<Module> getModules() {
        // Only active modules, ordered by ModuleId.
        return readModules("IsActive = 1", null);
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        // Null when no module has the id; this query ignores IsActive, so inactive modules are
        // found too.
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> readModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Ordering by ModuleId keeps the module list stable between reads.
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                modules.add(m);
            }
        }
        return modules;
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues v = new ContentValues();
        v.put("IsActive", active ? 1 : 0);
        updateModule(moduleId, v);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        updateModule(moduleId, v);
    }

    private void updateModule(Long moduleId, ContentValues values) {
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        return getFeeds(null);
    }

    /** The feeds of one module, or of all active ones when moduleId is null. */
    public List<Feed> getFeeds(Long moduleId) {
        // feedsById already leaves out inactive modules, so asking for an inactive module's feeds
        // gives an empty list.
        List<Feed> feeds = new ArrayList<>();
        for (Feed f : feedsById().values()) {
            if (moduleId == null || moduleId.equals(f.getModuleId())) {
                feeds.add(f);
            }
        }
        return feeds;
    }

    private Map<Long, Feed> feedsById() {
        // LinkedHashMap keeps the FeedId order of the query, so getFeeds returns feeds in
        // insertion order.
        Map<Long, Feed> feeds = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Feed.* FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsActive = 1 ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // A null FeedType stays null; a stored name is mapped back with valueOf, the
                // inverse of setFeedType's name().
                f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feeds.put(f.getFeedId(), f);
            }
        }
        return feeds;
    }

    public void setFeedType(Long feedId, Feed.FeedTypeEnum type) {
        ContentValues v = new ContentValues();
        // Stores the enum's name for feedsById to read back; type must not be null.
        v.put("FeedType", type.name());
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feedId)});
    }

    // Articles

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        return getFeedItems("Feed.ModuleId = ?", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 is a neutral condition, so getFeedItems can append its AND clauses.
        return getFeedItems("1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is a bound argument wrapped in % to match anywhere in the title or description;
        // SQLite's LIKE ignores ASCII case.
        String like = "%" + term + "%";
        return getFeedItems("(FeedItem.Title LIKE ? OR FeedItem.Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(DisplayGroup group, long limit, long offset) {
        // Each selected module id becomes one placeholder argument; an empty group gives IN
        // (NULL), which matches nothing.
        String[] ids = toArgs(group.selectedModuleIds);
        return getFeedItems("Feed.ModuleId IN (" + placeholders(ids.length) + ")", ids, limit, offset);
    }

    public List<FeedItem> getDownloadedFeedItems(String whereSql, List<Long> ids, long limit, long offset) {
        String[] args = toArgs(ids);
        // whereSql is wrapped in parentheses so an OR inside it cannot escape the AND with the id
        // list.
        return getFeedItems("(" + whereSql + ") AND FeedItem.FeedItemId IN (" + placeholders(args.length) + ")", args, limit, offset);
    }

    /** Articles matching a metadata condition (a FeedQuery module's SQL). */
    public List<FeedItem> queryFeedItems(String whereSql, long limit, long offset) {
        return getFeedItems("(" + whereSql + ")", new String[0], limit, offset);
    }

    /** The stored state of the given articles; null slots and unsaved articles are skipped. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        // Collects only stored ids: null slots, null ids and negative ids are skipped.
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        // Sorted by FeedItemId with limit -1, which SQLite treats as no limit. Unlike
        // getFeedItems, deleted and read articles are included, but inactive modules still are
        // not. With no valid ids the query is IN (NULL) and returns an empty list.
        return select("FeedItem.FeedItemId IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0]), "FeedItemId", -1, 0);
    }

    /** Every list hides deleted articles, and read ones while the hide-read preference is on. */
    private List<FeedItem> getFeedItems(String where, String[] args, long limit, long offset) {
        // The caller's condition comes first; conditions containing OR are wrapped in parentheses
        // by their callers so this AND applies to the whole.
        String condition = where + " AND FeedItem.IsDeleted = 0";
        if (appContext.preferences.isHideRead()) {
            condition += " AND FeedItem.IsRead = 0";
        }
        int sort = appContext.preferences.getSortIndex();
        // FeedItemId DESC breaks ties between equal sort keys, so pages cut by LIMIT and OFFSET
        // stay stable. For example, sort index 1 gives PubDate ASC, FeedItemId DESC.
        return select(condition, args, ORDER[sort >= 0 && sort < ORDER.length ? sort : 0] + ", FeedItemId DESC", limit, offset);
    }

    private List<FeedItem> select(String where, String[] args, String order, long limit, long offset) {
        // Feeds are read once per call and looked up for each row. The join keeps only articles of
        // active modules, whose feeds are all in this map.
        Map<Long, Feed> feeds = feedsById();
        List<FeedItem> items = new ArrayList<>();
        String sql = "SELECT FeedItem.* FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId JOIN Module ON Module.ModuleId = Feed.ModuleId"
                + " WHERE Module.IsActive = 1 AND " + where + " ORDER BY " + order + " LIMIT ? OFFSET ?";
        // LIMIT and OFFSET become the last two bound values, matching the two trailing
        // placeholders. For example, a search with limit 20 and offset 40 binds the pattern, the
        // pattern, 20 and 40.
        String[] values = Arrays.copyOf(args, args.length + 2);
        values[args.length] = String.valueOf(limit);
        values[args.length + 1] = String.valueOf(offset);
        try (Cursor c = getReadableDatabase().rawQuery(sql, values)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                int i = c.getColumnIndexOrThrow("PubDate");
                // PubDate holds milliseconds since the epoch; a null column gives a null date, not
                // the epoch.
                item.setPubDate(c.isNull(i) ? null : new Date(c.getLong(i)));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                i = c.getColumnIndexOrThrow("EnclosureDuration");
                // Duration and position stay null when not stored, which is distinct from 0.
                item.setEnclosureDuration(c.isNull(i) ? null : c.getInt(i));
                i = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(c.isNull(i) ? null : c.getInt(i));
                // Flags are stored as 0 or 1.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private static String[] toArgs(List<Long> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    private static String placeholders(int n) {
        // For n 3 this gives ?,?,?; n 0 gives NULL, so IN (NULL) stays valid SQL and matches no
        // row.
        return n == 0 ? "NULL" : String.join(",", Collections.nCopies(n, "?"));
    }

    /** Stores the feed's items that are not stored yet (matched on Guid) and returns how many. */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        int added = 0;
        for (FeedItem item : items) {
            ContentValues v = new ContentValues();
            // The flags and playback position are not written, so the column defaults apply to new
            // rows.
            v.put("FeedId", feed.getFeedId());
            v.put("Guid", item.getGuid());
            v.put("Title", item.getTitle());
            v.put("Link", item.getLink());
            v.put("Description", item.getDescription());
            v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
            v.put("EnclosureLink", item.getEnclosureLink());
            v.put("EnclosureType", item.getEnclosureType());
            v.put("EnclosureDuration", item.getEnclosureDuration());
            // CONFLICT_IGNORE makes the insert return -1 when the feed already has that Guid, so
            // only new rows are counted and a stored article's read and star state is left as it
            // was.
            if (getWritableDatabase().insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                added++;
            }
        }
        return added;
    }

    public int countUnread(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem JOIN Feed ON Feed.FeedId = FeedItem.FeedId"
                + " WHERE Feed.ModuleId = ? AND IsRead = 0 AND IsDeleted = 0", new String[]{String.valueOf(moduleId)})) {
            // Counts directly on one module, without the active-module join or the hide-read
            // preference.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void setRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void setStar(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setEnclosurePosition(Long feedItemId, int position) {
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /** deleted false restores the article, which undo relies on. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        // Only the flag changes and the row stays; cleanUp removes rows only for inactive modules.
        update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        for (FeedItem item : items) {
            // Null items and items without an id are skipped and not counted, so the result can be
            // smaller than the list.
            if (item != null && item.getFeedItemId() != null) {
                deleteFeedItem(item, deleted);
                count++;
            }
        }
        return count;
    }

    private void update(String column, int value, Long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Updates by FeedItemId; an id that matches no row changes nothing.
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** Marks a module's articles read; a FeedGroup module's are those of the modules its JSON names. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        // JsonData is parsed as a DisplayGroup only for FeedGroup modules. When there is no group
        // or it has no selectedModuleIds, the module's own id is used. For example, a group
        // selecting modules 3 and 5 marks the articles of every feed in modules 3 and 5.
        DisplayGroup group = module != null && "FeedGroup".equals(module.getType()) ? new Gson().fromJson(module.getJsonData(), DisplayGroup.class) : null;
        String[] ids = toArgs(group != null && group.selectedModuleIds != null ? group.selectedModuleIds : Collections.singletonList(moduleId));
        // Marks read whatever the deleted flag or module activity; each id is bound to its own
        // placeholder.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (" + placeholders(ids.length) + "))", ids);
    }

    public void markReadBySql(String whereSql) {
        // No join is made, so the condition can use only FeedItem's own columns, unlike the select
        // queries where Feed and Module columns are available.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + whereSql);
    }

    public void markRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Same filter as reloadFeedItems: null or negative ids are skipped, and each item is a
            // separate update.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                setRead(item, true);
            }
        }
    }

    /** Drops the articles of modules that are no longer active. */
    public void cleanUp() {
        // Only article rows are deleted; Module and Feed rows stay, so a module made active again
        // has its feeds but not the removed articles.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsActive = 0)");
    }
}
