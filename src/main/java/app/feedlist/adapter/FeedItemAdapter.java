/*
 * Turns a list of FeedItems, with null entries allowed, into RecyclerView rows. It keeps the list
 * object it is given and changes it in place in addItems and removeItem, sending the matching
 * notify calls so that row positions stay in step. onCreateViewHolder builds a view for each view
 * type. onBindViewHolder fills article rows from the item, the play state and the theme held by
 * the application context, and describe builds the second line. While the adapter is inactive,
 * refreshItem sends no updates, and setActive(true) rebinds every row.
 */
package app.feedlist.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.offline.Download;
import com.kabaddi.news.today.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;

/**
 * The rows of an article list. A null at index 0 is the spacer under the app bar (view type -1);
 * any other null is an ad placeholder row (-2). Articles use the item layout, or the second one
 * for articles with media when it is given; their view type is that layout, since all lists share
 * one view pool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = -1;
    public static final int TYPE_AD = -2;

    private final ApplicationContext appContext;
    /**
     * The live list: callers that take it from getItems see later changes, and setItems swaps in
     * another list.
     */
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedMap;
    private final int layout;
    /**
     * -1 means there is no separate layout for articles with media.
     */
    private final int mediaLayout;
    /**
     * Padding in pixels, added on all four sides of each inflated article row.
     */
    private final int spacing;
    private final boolean isGrid;
    private final boolean showFeedTitle;
    /**
     * Starts true. While it is false, refreshItem sends no notifications.
     */
    private boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedMap, Hashtable<Long, Module> moduleMap,
                           int layout, int mediaLayout, int spacing, boolean isGrid, boolean showFeedTitle, String layoutName,
                           Object imageOptions, int firstPlaceholderPosition) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        // A null list becomes an empty mutable list, so the rest of the class never sees a null
        // list.
        this.items = items == null ? new ArrayList<>() : items;
        this.feedMap = feedMap;
        this.layout = layout;
        this.mediaLayout = mediaLayout;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.showFeedTitle = showFeedTitle;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions, including -1, return null, as do header and ad entries.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getLayout() {
        return layout;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // The list must be mutable. With 20 rows and 10 new ones, rows 20 to 29 are announced as
        // inserted.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /** An inactive list (its screen paused) does not rebind; becoming active shows what changed. */
    public void setActive(boolean active) {
        // Only a change from false to true triggers the full rebind. Going inactive, or setting
        // true twice, only stores the flag.
        boolean resumed = active && !this.active;
        this.active = active;
        if (resumed) {
            notifyDataSetChanged();
        }
    }

    public void refreshItem(FeedItem item) {
        // indexOf matches by FeedItem equality. An item that is not in the list, or any item while
        // the adapter is inactive, causes no update.
        int index = items.indexOf(item);
        if (index >= 0 && active) {
            notifyItemChanged(index);
        }
    }

    public void removeItem(FeedItem item) {
        // Only the first matching entry is removed.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // For example, a null at position 0 gives TYPE_HEADER (-1) and a null at position 7
            // gives TYPE_AD (-2).
            return position == 0 ? TYPE_HEADER : TYPE_AD;
        }
        // The view type is the layout resource itself, and onCreateViewHolder inflates it
        // directly.
        return item.getEnclosureLink() != null && mediaLayout != -1 ? mediaLayout : layout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(appContext, 56)));
        } else if (viewType == TYPE_AD) {
            // Ads are a stand-in: the row only marks where an ad would show.
            TextView ad = new TextView(parent.getContext());
            ad.setText(R.string.ad);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.DKGRAY);
            ad.setBackgroundColor(Color.parseColor("#FFF59D"));
            ad.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(appContext, 50)));
            view = ad;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            view.setPadding(spacing, spacing, spacing, spacing);
        }
        // An anonymous holder is enough because binding looks up its views by id every time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Header and ad rows have nothing to bind.
            return;
        }
        // The play state is written onto the item itself, and describe then reads isPlaying from
        // it.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        boolean dark = appContext.themeManager.isDarkTheme();
        TextView title = holder.itemView.findViewById(R.id.title);
        TextView info = holder.itemView.findViewById(R.id.feeditem_info);
        title.setText(item.getIsStar() ? "\u2605 " + item.getTitle() : item.getTitle());
        title.setTextColor(appContext.getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
        // Read articles are dimmed to 55% opacity.
        title.setAlpha(item.getIsRead() ? 0.55f : 1f);
        info.setTextColor(appContext.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer));
        holder.itemView.setBackgroundResource(dark ? R.color.main_background_dark : R.color.card_background_light);
        info.setText(describe(item));
    }

    /** The row's second line: date, feed (in list styles), and the media's state. */
    private String describe(FeedItem item) {
        StringBuilder text = new StringBuilder();
        // Grid rows leave out the date.
        if (item.getPubDate() != null && !isGrid) {
            text.append(DateFormatter.formatDate(appContext, item.getPubDate(), TimeZone.getDefault()));
        }
        // The feed's title comes from feedMap, keyed by the item's feed id. A missing item feed,
        // map or entry skips the title.
        Feed feed = item.getFeed() == null || feedMap == null ? null : feedMap.get(item.getFeed().getFeedId());
        if (feed != null && feed.getTitle() != null && (showFeedTitle || isGrid)) {
            // A middle dot goes before a part only when text already exists, giving for example
            // "date · feed · Downloading 40%".
            text.append(text.length() > 0 ? " \u00b7 " : "").append(feed.getTitle());
        }
        String media = null;
        // Playing takes priority over every download state.
        if (item.isPlaying) {
            media = "Playing";
        } else if (item.DownloadState == Download.STATE_DOWNLOADING || item.DownloadState == Download.STATE_QUEUED) {
            // Rounded to a whole percent and floored at 0, so a negative value shows as 0%.
            media = "Downloading " + Math.max(0, Math.round(item.PercentDownloaded)) + "%";
        } else if (item.DownloadState == Download.STATE_COMPLETED) {
            media = "Downloaded";
        } else if (item.DownloadState == Download.STATE_STOPPED) {
            media = "Paused";
        } else if (item.DownloadState == Download.STATE_FAILED) {
            media = "Download failed";
        }
        if (media != null) {
            text.append(text.length() > 0 ? " \u00b7 " : "").append(media);
        }
        return text.toString();
    }
}
