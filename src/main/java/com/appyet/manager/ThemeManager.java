/*
 * Gives the colours of the one built-in theme and reads the dark setting from the same "settings"
 * file as Preferences. Snackbars get a grey background in dark mode and the action bar colour
 * otherwise.
 */
package com.appyet.manager;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/** The app's colours: a light theme, or the dark one when the "DarkTheme" setting is on. */
public class ThemeManager {

    public static class Theme {
        public String ActionBarBgColor = "#C62828";
        public String FloatActionButtonBgColor = "#1565C0";
    }

    private final Context context;
    private final Theme theme = new Theme();

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        // Read on each call, so a change to the setting shows on the next snackbar.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("DarkTheme", false);
    }

    public Theme getCurrentTheme() {
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(Color.parseColor(isDarkTheme() ? "#424242" : theme.ActionBarBgColor));
        snackbar.setActionTextColor(Color.WHITE);
    }
}
