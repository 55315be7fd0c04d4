/*
 * Shows a forum module's statistics as one card of labelled rows, or an empty message when there
 * is nothing to show. When the activity is created, the fragment reads the module id from its
 * arguments, hides the card and the empty view, and starts LoadStatsTask. The refresh menu item
 * and a result for request code 111 start the task again. The task shows the progress bar, loads
 * the module config if it is missing, and fetches the statistics off the main thread. It then
 * turns each non-null count into a row, hands the rows to a StatisticsCard, and fades the progress
 * bar out. appContext is set in onCreate, and almost every later step reads it.
 */
package app.forum.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.kabaddi.news.today.R;

import app.api.ForumActions;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.model.StatisticsRow;
import app.data.forum.ForumModule;
import app.data.forum.StatisticsResponse;
import app.core.util.ColorUtils;
import app.core.util.Logger;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
    /**
     * Assigned in onCreate and read by onCreateView, onActivityCreated, the menu code and the card
     * classes, so it must be set before any of them run.
     */
    public ApplicationContext appContext;

    /**
     * Read from the fragment arguments; getLong yields 0 when the key is absent.
     */
    public long moduleId;
    /**
     * Kept only so the task can check whether its config still needs loading.
     */
    public ForumModule forumModule;

    // Background tasks
    public LoadStatsTask statsTask;

    // Views
    public TextView emptyView;
    /**
     * Hidden until LoadStatsTask has rows for it; on a refresh the same view gets a new card.
     */
    public CardViewNative statsCard;


    /**
     * getView() is null if the fragment has no view, and the resulting exception is caught and
     * logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressView = getView().findViewById(R.id.progress);
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The bar is not hidden here; FadeOutListener sets it to GONE when the animation ends, so it
     * stays visible while fading.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() == null) {
                return;
            }

            final ProgressBar progressView = getView().findViewById(R.id.progress);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            final FadeOutListener fadeOutListener = new FadeOutListener(progressView);
            fadeOutAnimation.setAnimationListener(fadeOutListener);
            progressView.startAnimation(fadeOutAnimation);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here, or the method throws before the task starts.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = appContext.forumManager.getForumModule(moduleId);
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden, so while loading only the progress bar is visible.
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // A fresh task is made on each start.
        statsTask = new LoadStatsTask();
        statsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, and resultCode and data are ignored. Unlike the
        // refresh item, this starts a task without checking whether one is already running.
        if (requestCode == 111) {
            statsTask = new LoadStatsTask();
            statsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Set refresh icon based on Theme
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // The contrast color of the theme's action bar background decides the icon tint: white
            // text means a dark bar and a white icon, and any other result gives grey600.
            int actionbarTextColor = ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);
            if (actionbarTextColor == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, item, R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, item, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get theme
        boolean isDarkTheme = appContext.themeManager.isDarkTheme();

        // Set layout
        View view = null;
        // The layout variant follows the theme at the moment the view is created.
        if (isDarkTheme) {
            // Inflated with a null parent, so the fragment's container is not used for the root's
            // layout parameters.
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the previous one has FINISHED, so
            // repeated taps during a load do not start parallel fetches.
            if (statsTask == null || statsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                statsTask = new LoadStatsTask();
                statsTask.execute();
            }
        }
        // The superclass result is returned even when the refresh item was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }


    /**
     * Loads and displays the statistics. Its main-thread callbacks touch the fragment's views, and
     * the work method only calls the forum manager.
     */
    public class LoadStatsTask extends BackgroundTask<Void, Void, ForumActions.ListResult<StatisticsResponse>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ForumActions.ListResult<StatisticsResponse> doInBackground(Void... voids) {
            try {
                // The forum config is loaded first when missing, before statistics are fetched.
                if (forumModule.config == null) {
                    // The config is loaded before the statistics request, presumably because that
                    // request depends on it.
                    appContext.forumManager.loadConfig(moduleId);
                }

                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any exception is logged and the task returns null, which onPostExecute treats
                // the same as an unsuccessful result.
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumActions.ListResult<StatisticsResponse> result) {
            // Check if fragment is still added to activity
            if (!isAdded()) {
                // The task may finish after the fragment is detached; getString and getActivity
                // need an attached fragment, so nothing is updated then.
                return;
            }

            // A null result, a failed result or missing data all show the empty view. A toast is
            // shown only when a result exists and carries a non-empty message.
            if (result == null || !result.success || result.data == null) {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null) {
                    if (result.message != null && result.message.length() > 0) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Show stats
                DecimalFormat df = new DecimalFormat();
                // Rows are added in a fixed order, and any count that is null is skipped rather
                // than shown as zero. DecimalFormat uses the default locale's grouping, so 1234567
                // becomes "1,234,567" in an English locale.
                List<StatisticsRow> statisticsItems = new ArrayList<>();
                if (result.data.totalThreads != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_threads);
                    row.value = df.format(result.data.totalThreads);
                    statisticsItems.add(row);
                }
                if (result.data.totalPosts != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_posts);
                    row.value = df.format(result.data.totalPosts);
                    statisticsItems.add(row);
                }
                if (result.data.totalMembers != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_members);
                    row.value = df.format(result.data.totalMembers);
                    statisticsItems.add(row);
                }
                if (result.data.activeMembers != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.active_members);
                    row.value = df.format(result.data.activeMembers);
                    statisticsItems.add(row);
                }
                if (result.data.totalOnline != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.total_online);
                    row.value = df.format(result.data.totalOnline);
                    statisticsItems.add(row);
                }
                if (result.data.guestOnline != null) {
                    StatisticsRow row = new StatisticsRow();
                    row.label = getString(R.string.guest_online);
                    row.value = df.format(result.data.guestOnline);
                    statisticsItems.add(row);
                }

                // If every count was null, the list is empty and the empty view is shown instead
                // of an empty card.
                if (statisticsItems.size() > 0) {
                    StatisticsCard statisticsCard = new StatisticsCard(appContext);
                    statisticsCard.setItems(statisticsItems);

                    // The first load attaches the card with setCard, and later loads swap it with
                    // replaceCard.
                    if (ForumStatisticsFragment.this.statsCard.getCard() == null) {
                        ForumStatisticsFragment.this.statsCard.setCard(statisticsCard);
                    } else {
                        ForumStatisticsFragment.this.statsCard.replaceCard(statisticsCard);
                    }
                    ForumStatisticsFragment.this.statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Runs after both the failure and success branches, so the progress bar fades out in
            // every case once the fragment is still added.
            fadeOutProgress();
        }
    }

    /**
     * Hides the given progress bar only after its fade-out animation ends; the start and repeat
     * callbacks do nothing.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


    /**
     * statisticsItems must be set through setItems before initChildren() runs, since it iterates
     * them.
     */
    public class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {

        /**
         * Rebuilt from statisticsItems each time initChildren runs.
         */
        public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;

        // Data
        public List<StatisticsRow> statisticsItems;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public void initCard() {
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            HeaderCard header = new HeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            // A new list is made on every call, so calling init again never duplicates rows.
            rows = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
            RowItem r;
            for (StatisticsRow row : this.statisticsItems) {
                r = new RowItem(this);
                r.label = row.label;
                r.value = row.value;
                // Every row gets the same icon, and setupChildView later tints it.
                r.iconRes = R.drawable.label_variant_outline;
                rows.add(r);
            }

            return rows;
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the current theme, matching the fragment's own layout choice.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // The view is used as supplied and never inflated here, so it must already come from
            // the layout given by getChildLayoutId.
            View v = convertView;

            // Find row elements
            TextView label = v.findViewById(R.id.row_label);
            TextView value = v.findViewById(R.id.row_value);
            ImageView icon = v.findViewById(R.id.icon);

            RowItem row = (RowItem) object;
            label.setText(row.label);
            // Values longer than 20 characters are cut to 19 plus "...". A 25-character value
            // shows 22 characters, while a value of exactly 20 is shown in full. Tapping the row
            // shows the full value in a toast.
            if (row.value.length() > 20) {
                value.setText(row.value.substring(0, 19) + "...");
            } else {
                value.setText(row.value);
            }
            icon.setImageResource(row.iconRes);
            // The icon takes the value text's current color, so it follows the light or dark row
            // layout without a separate color per theme.
            icon.setColorFilter(value.getCurrentTextColor());

            return v;
        }

        /**
         * The list must be assigned before init() so the card builds its rows from the new items;
         * passing null would make initChildren fail.
         */
        public void setItems(List<StatisticsRow> list) {
            statisticsItems = list;
            init();
        }

        public class RowItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public RowItem(it.gmariotti.cardslib.library.internal.Card parentCard) {
                super(parentCard);
                // The listener is set on each row as it is built.
                setupClickListener();
            }

            public final void setupClickListener() {
                it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener listItemListener = new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject object) {
                        RowItem rowItem = (RowItem) object;
                        // Shows the untruncated value, which is the only way to read values cut
                        // short by setupChildView.
                        Toast.makeText(appContext, rowItem.value, Toast.LENGTH_LONG).show();
                    }
                };
                setOnItemClickListener(listItemListener);
            }
        }

        // Own Header Class
        public class HeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {

            public String iconUrl;

            public HeaderCard(Context context) {
                // Uses a custom header layout, whose icon and title views are filled in
                // setupInnerViewElements.
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup layout, View view) {
                if (view != null) {
                    SimpleDraweeView thumbnail = view.findViewById(R.id.card_header_ico);
                    if (thumbnail != null) {
                        // With no icon URL, the thumbnail is hidden instead of left blank; a
                        // failure building the image request is only logged.
                        if (!TextUtils.isEmpty(this.iconUrl)) {
                            try {
                                thumbnail.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(thumbnail.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        } else {
                            thumbnail.setVisibility(View.GONE);
                        }
                    }

                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        // mTitle holds the text given to setTitle in initCardHeader, and the title
                        // color is then chosen per theme.
                        textView.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
