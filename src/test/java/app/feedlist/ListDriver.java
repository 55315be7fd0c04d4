/*
 * Test helpers that operate the article list screens of MainActivity under Robolectric. They start
 * a sync or open a module, then poll with Wait.until until the list fragment in main_content_frame
 * has an adapter and no refresh task, and then read or press its rows. longPress and tap work as a
 * pair: longPress leaves a BottomMenuDialog as Robolectric's latest dialog, and tap clicks one of
 * that dialog's touchable texts.
 */
package app.feedlist;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.Wait;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.kabaddi.news.today.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the article lists as a person would: opens modules, reads rows, uses the item sheet. */
final class ListDriver {

    private ListDriver() {
    }

    /**
     * Starts a sync of every feed and returns once the application's sync count is back to zero.
     */
    static void syncAll(ApplicationContext app) {
        app.syncManager.syncAll(false);
        Wait.until("sync", () -> app.getSyncCount() == 0);
    }

    static FeedArticleListFragment open(MainActivity activity, long moduleId) {
        ApplicationContext app = activity.appContext;
        Module m = app.dataManager.getModule(moduleId);
        activity.openModule(m.getType(), m.getModuleId(), m.getGuid(), false, false);
        return shown(activity);
    }

    /**
     * Waits in two steps: first for a FeedArticleListFragment that has an adapter, then for its
     * refreshTask to be cleared, so rows read afterwards are the loaded ones.
     */
    static FeedArticleListFragment shown(MainActivity activity) {
        Wait.until("list", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedArticleListFragment
                && ((FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).adapter != null);
        FeedArticleListFragment list = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        Wait.until("load", () -> list.refreshTask == null);
        return list;
    }

    /**
     * Null entries in the adapter are skipped, so the result can be shorter than getItems().
     */
    static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /**
     * Walks the view tree depth first and lists the text of each visible TextView in tree order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns the first adapter position whose item title equals the given one, and fails with an
     * AssertionError naming the title when none does.
     */
    static int position(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem item = list.adapter.getItem(i);
            if (item != null && item.getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    static void waitTasks(FeedArticleListFragment list) {
        Wait.until("tasks", () -> list.pendingLoads == 0 && (list.refreshTask == null));
    }

    /**
     * The row is scrolled to first because RecyclerView only holds view holders for laid-out rows;
     * the wait makes sure findViewHolderForAdapterPosition is not null before the long click.
     */
    static List<String> longPress(FeedArticleListFragment list, String title) {
        int row = position(list, title);
        list.recyclerView.scrollToPosition(row);
        Wait.until("row", () -> list.recyclerView.findViewHolderForAdapterPosition(row) != null);
        list.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        Wait.until("sheet", () -> ShadowDialog.getLatestDialog() instanceof app.ui.BottomMenuDialog);
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Needs a dialog already showing; clicks the first touchable TextView whose text matches
     * exactly, or fails with an AssertionError naming the text.
     */
    static void tap(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (View v : sheet.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

}
