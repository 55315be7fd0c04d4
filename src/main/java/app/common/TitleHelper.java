package app.common;

import android.content.Context;
import android.text.TextUtils;

import com.kabaddi.news.today.R;

/** A screen's title: the given name trimmed, or the app's name when there is none. */
public final class TitleHelper {

    private TitleHelper() {
    }

    public static String format(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name.trim();
    }
}
