package com.appyet.manager;

/** How the screens offer search: 1 in the menu, 2 as a box in the app bar. */
public class UiConfig {

    private final Preferences preferences;

    public UiConfig(Preferences preferences) {
        this.preferences = preferences;
    }

    public int getSearchMode() {
        return preferences.getSearchMode();
    }
}
