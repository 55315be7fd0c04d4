/*
 * Caches the hide-read and sort settings in fields, read at construction and again on load. Each
 * setter writes its value both to the field and to the "settings" file. The other settings are
 * read from the file on every call, with fixed defaults. Forum keys append the module id to a
 * prefix, so module 7 uses "ForumUserName7" and "ForumPassword7".
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumModule;

/** The user's settings, kept in SharedPreferences; forum credentials are kept per forum module. */
public class Preferences {

    private final SharedPreferences prefs;
    private boolean hideRead;
    private int sortIndex;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Call again after the file changes elsewhere, because the getters for these two read only the
     * fields.
     */
    public void load() {
        hideRead = prefs.getBoolean("HideRead", false);
        sortIndex = prefs.getInt("SortIndex", 0);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply writes in the background, while the field already holds the new value for the
        // getters.
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
        prefs.edit().putInt("SortIndex", sortIndex).apply();
    }

    /**
     * Defaults when unset: LIST layout, confirm mark-all-read on, unread on star off, search mode
     * 1.
     */
    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isUnreadOnStar() {
        return prefs.getBoolean("UnreadOnStar", false);
    }

    public int getSearchMode() {
        return prefs.getInt("SearchMode", 1);
    }

    public String getForumUserName(ForumModule module) {
        // Null when no name was saved for this module.
        return prefs.getString("ForumUserName" + module.moduleId, null);
    }

    public String getForumPassword(ForumModule module) {
        return prefs.getString("ForumPassword" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        prefs.edit().putString("ForumUserName" + module.moduleId, userName).apply();
    }

    public void setForumPassword(ForumModule module, String password) {
        prefs.edit().putString("ForumPassword" + module.moduleId, password).apply();
    }
}
