/*
 * Reads the language code stored under "Language" in the "settings" preferences and, when one is
 * set, switches the activity's resources to that locale; an empty or missing value leaves the
 * configuration untouched.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/** Applies the language the user chose (setting "Language"; empty keeps the device's). */
public final class LanguageHelper {

    private LanguageHelper() {
    }

    public static void apply(Activity activity) {
        String language = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Language", "");
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(new Locale(language));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
