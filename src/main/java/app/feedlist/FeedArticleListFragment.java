/*
 * Shows a scrolling list of feed articles for one module, a feed group, a saved query, a search,
 * downloads, media, every stored item, or a parsed preview of an unsaved feed link, and handles
 * the menu actions on that list. The fragment's arguments pick the display type. RefreshTask then
 * loads modules, feeds and the first page on a background thread, pads the list with null
 * placeholder slots plus a leading null, and hands it to layoutItems, which builds the adapter and
 * a GridLayoutManager sized from the screen width and the module's layout string. Scrolling near
 * the end runs LoadMoreTask to append pages of 50. ReloadChangesTask, the data-changed receiver
 * and a one-second poll update rows in place. Item actions run as BackgroundTask subclasses that
 * share startRefresh and scheduleStopRefresh to drive the swipe-refresh spinner.
 */
package app.feedlist;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.kabaddi.news.today.R;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.common.TitleHelper;
import app.core.Enums.DisplayType;
import app.core.Enums.ScreenName;
import app.data.LanguageHelper;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.feedlist.adapter.FeedItemAdapter;
import app.model.DisplayGroup;
import app.receiver.BroadcastCallback;
import app.receiver.CallbackReceiver;
import app.ui.BottomMenuDialog;
import app.ui.ScrollToTopListener;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host activity must implement FeedItemsListener, which onAttach checks, and must be a
 * MainActivity, which onCreate casts to. The fragment is itself the listener for search,
 * pull-to-refresh, scroll, broadcast and layout-choice callbacks, so these interfaces all route
 * back into the methods below.
 */
public class FeedArticleListFragment
        extends Fragment
        implements BroadcastCallback,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ScrollToTopListener,
        PlaybackSpeedFragment.OnLayoutSelectedListener
{
    /**
     * Main-thread handler that onRefresh uses to force the spinner off one second after a pull,
     * whatever the load is still doing.
     */
    public final Handler handler = new Handler();
    /**
     * Orientation the list was last laid out for. onResume and onConfigurationChanged compare it
     * with the current configuration to decide whether the grid must be rebuilt, and
     * onActivityCreated sets it before the first load.
     */
    public int orientation = -1;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public MultiSwipeRefreshLayout swipeRefresh;
    public RelativeLayout tabFrame;
    public ObservableRecyclerView recyclerView;
    /**
     * Host activity, cast in onAttach. openFeedItemsAt passes it the whole item list together with
     * the paging state.
     */
    public FeedItemsListener listener;
    public ApplicationContext appContext;
    /**
     * Created by layoutItems only when its isRefresh flag is true. showSortDialog sets it to null,
     * so the next RefreshTask takes the layoutItems path and builds a fresh adapter.
     */
    public FeedItemAdapter adapter;
    /**
     * Both task fields are kept so that loadFeeds and reloadItems start a new task only when none
     * exists or the previous one has finished. Each task sets its own field back to null at the
     * end of onPostExecute.
     */
    public RefreshTask refreshTask;
    public ReloadChangesTask reloadTask;

    /**
     * Size of the first page. RefreshTask.onPreExecute sets it to 50, or to the adapter's current
     * count when that is above 50, so that a reload does not shrink a list the user has already
     * scrolled through. LoadMoreTask uses it as the base offset.
     */
    public long pageSize;
    /**
     * Stays null only for the All list, which is created without arguments. Any argument-driven
     * display type reads ModuleId with getLong, which yields 0 when the key is absent, so those
     * lists always hold a non-null value here.
     */
    public Long moduleId = null;
    /**
     * Number of real items after the last load, placeholders excluded on the first page; after an
     * append it is the adapter count.
     */
    public int loadedCount = 0;
    public MenuItem searchMenuItem = null;
    public TextView emptyView;
    /**
     * Both pause flags are written to the saved state in onSaveInstanceState and read back in
     * onActivityCreated under their STATE_ keys.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts startRefresh calls since the last scheduleStopRefresh. The delayed runnable posted by
     * startRefresh shows the spinner only while this is still above zero.
     */
    public int pendingLoads = 0;
    /**
     * Id-keyed lookup tables filled by RefreshTask and passed to every new FeedItemAdapter.
     * feedMap is also published as appContext.feedCache.feedMap, so other code reads the same
     * instance.
     */
    public Hashtable<Long, Feed> feedMap;
    public Hashtable<Long, Module> moduleMap;
    /**
     * Rebuilt by setupScrollListener each time a new layout manager is installed, because each
     * listener is bound to one manager. RefreshTask resets it before reloading.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Last page-load task. onLoadMore checks its status so that only one append runs at a time.
     */
    public LoadMoreTask loadMoreTask = null;

    public MainActivity mainActivity;

    public SearchView searchView;
    /**
     * Defaults to true, so the activity's tab strip is hidden unless the arguments set
     * HideTabStrip to false.
     */
    public boolean hideTabStrip = true;
    public TextView appBarSearch;
    public CallbackReceiver downloadReceiver;
    /**
     * Resolved from moduleMap by RefreshTask on every load, or replaced by a blank Module for
     * previews. It stays null for the All list, and many branches below test for that.
     */
    public Module module;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * pageIndex is the number of extra pages appended after the first; allLoaded turns true once a
     * page comes back with fewer than 50 items and stops further appends.
     */
    public int pageIndex = 0;
    public boolean allLoaded = true;
    /**
     * Set in onPause so that the next onResume runs reloadItems and picks up changes made while
     * the list was hidden.
     */
    public boolean paused = false;
    /**
     * delayHandler carries the first updateRunnable post from onResume; later posts go to the
     * fragment's view from inside updateVisibleItems, giving a one-second poll.
     */
    public Handler delayHandler = new Handler();
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Layout manager state saved on pause, on save-instance and before an orientation rebuild.
     * layoutItems restores it into the next GridLayoutManager it creates and then clears it, so a
     * saved state is applied once.
     */
    public Parcelable listState;

    /**
     * Pixel sizes computed once in onCreate from dp values and the display density.
     */
    public int itemWidth;
    public int edgeMargin;
    public int itemSpacing;
    /**
     * Feed item id of the first fully visible row, captured in onConfigurationChanged.
     * restoreScrollPosition scrolls back to that row after a relayout and then clears it.
     */
    public Long lastItemId;

    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Chosen in onActivityCreated from the DisplayType argument. It selects the query in
     * RefreshTask, LoadMoreTask and DeleteItemsTask and switches off most menu actions for
     * previews.
     */
    public DisplayType displayType;

    /**
     * The cast of getActivity fails here with a clear ClassCastException if the host does not
     * implement FeedItemsListener, instead of failing later on the first item tap.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (FeedItemsListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FeedItemsListener");
        }
    }

    /**
     * Resets paging so that the first RefreshTask starts from page zero, enables the options-menu
     * callbacks, and loads the stored preferences before any of them are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        allLoaded = false;
        lastItemId = null;
        setHasOptionsMenu(true);
        appContext.preferences.load();

        // Item width is 130 dp on phones and 150 dp on tablets, converted to pixels with the
        // display metrics. For example, 130 dp at density 2.0 gives 260 px.
        int width = 130;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            width = 150;
        }
        itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, appContext.getResources().getDisplayMetrics());
        // The edge margin is 0 dp and the item spacing is 2 dp, both converted to pixels through
        // DisplayUtils.
        edgeMargin = DisplayUtils.dpToPx(appContext, 0);
        itemSpacing = DisplayUtils.dpToPx(appContext, 2);
    }

    /**
     * Marks the adapter active, makes this fragment the activity's current one, and restores the
     * toolbar and app bar, which another screen may have collapsed or hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }
        // With hide-read on, a long toast reminds the user that read items are not shown.
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        this.setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isToolbarHidden()) {
            mainActivity.showToolbar(null, false);
        }
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field is wired only when this list is neither inside a PagerFragment
        // nor a preview. Search mode 2 shows the field and any other mode hides it; tapping the
        // field expands the toolbar search action view created in onCreateOptionsMenu.
        if (!(getParentFragment() instanceof PagerFragment) && this.displayType != DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.uiConfig.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearch.setVisibility(View.GONE);
        }

        // Paired with unregisterDownloadReceiver in onPause, so the data-changed receiver exists
        // only while the fragment is resumed.
        registerDownloadReceiver();

        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // If the device rotated while this fragment was not resumed, the scroll state is saved
        // first and layoutItems runs again. layoutItems builds a new grid only when the recycler
        // has no layout manager. Updating orientation afterwards means this block runs once per
        // change.
        if (this.orientation != getActivity().getResources().getConfiguration().orientation) {
            // remember the scroll [position]
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            layoutItems(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Reloads item states that changed while paused, such as read or starred flags, without
        // resetting paging.
        if (paused) {
            reloadItems();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);
        // Starts the one-second download and playback poll. The bottom sheet callback registered
        // on the line above is removed again in onPause.
        delayHandler.postDelayed(updateRunnable, 1000);
        // Moves the pull spinner down by getHeaderOffset. For a portrait list that is not nested,
        // 56 dp is added to both the start and end margins; for one nested in a parent fragment,
        // 102 dp.
        int progressNormalStart = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressNormalEnd = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int headerOffset = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false, progressNormalStart + headerOffset, headerOffset + progressNormalEnd);

        // Ads are refreshed on each resume unless the app has them disabled.
        if (!appContext.adsDisabled) {
            mainActivity.refreshAds();
        }
    }

    /**
     * Added in onResume and removed in onPause. Whenever the activity's bottom sheet frame becomes
     * hidden or collapsed the list is reloaded through loadFeeds; failures are only logged, so a
     * sheet change cannot crash the list.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadFeeds();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadFeeds();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Delegates to the activity, which owns the scroll-to-top behaviour.
     */
    @Override
    public void onScrollToTop() {
        mainActivity.scrollToTop();
    }

    /**
     * Identity mapping from a view position to an adapter position. Both the context menu and the
     * bottom item menu go through it, so it is the single place to change if header rows ever need
     * an offset.
     */
    public final int resolvePosition(int position) {
        return position;
    }

    /**
     * Callers treat a null result as "no article", since placeholder slots and the leading slot
     * are stored as null in the item list.
     */
    public final FeedItem getFeedItem(final int position) {
        return adapter.getItem(position);
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 value from the suggestions cursor row at the given position.
     * The cursor comes from the searchable configuration attached in setupSearchView.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return cursor.getString(index);
    }

    /**
     * Attaches the activity's searchable configuration when the search service is available, and
     * routes submit, close and suggestion events to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Search mode 1 makes the toolbar search item visible. Errors after inflation are logged, so
     * the rest of the inflated menu is still shown if the search setup fails.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // When white is the contrast colour for the action bar, the icon is tinted white;
            // otherwise it is tinted grey.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Preview lists hide the read toggles, search, mark-all-read, both delete items, sort and
     * unsubscribe. Other lists show exactly one of show-read or hide-read, chosen by the current
     * preference, and metadata switches can then hide the read toggles, the delete items and the
     * layout item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);
        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            // Unsubscribe is hidden for non-preview lists as well, so on this path it never
            // appears.
            unsubscribeItem.setVisible(false);
            // The layout picker is shown whenever a module id exists, which excludes only the All
            // list, unless the metadata forbids switching layouts.
            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hide-read and show-read store the preference and reload the list. Every branch still returns
     * the superclass result, so the item is reported as not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                loadFeeds();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                loadFeeds();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the article title as the menu header. The delete entry follows the feed's
     * IsAllowDelete metadata flag and stays visible when the feed has no metadata entry; a missing
     * item or any exception leaves the menu without these entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = resolvePosition(info.position);
            FeedItem item = getFeedItem(position);
            if (item == null)
                return;
            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            MetadataModuleFeed fedMeta = appContext.feedCache.feedMetadataMap.get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu,
                    menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (fedMeta != null) {
                deleteMenuItem.setVisible(fedMeta.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Each handled entry starts the matching background task for the resolved position and returns
     * true. Unknown entries and exceptions fall back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        try {
            int position = resolvePosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
            Logger.error(ex);
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Reapplies the app language first, then records the id of the first fully visible row, so
     * restoreScrollPosition can return to it after the relayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            LanguageHelper.apply(getActivity());
            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                    if (item != null) {
                        lastItemId = item.getFeedItemId();
                    }
                }
            }

            // On a real rotation the layout manager is dropped so that layoutItems builds a grid
            // for the new width. The placeholder nulls are recomputed because the column count,
            // and with it the spacing between placeholders, can change.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                // remember the scroll [position]
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
                    addPlaceholders(adapter.getItems(), true, false);
                    // addPlaceholders with clearItems removed every null, including the leading
                    // slot, so the slot is put back at index 0 to match the list shape RefreshTask
                    // produces.
                    adapter.getItems().add(0, null);
                }
            }

            // isAdd true makes a newly built grid scroll back to lastItemId. Without a rotation
            // the existing manager is kept and only the background is reset.
            layoutItems(false, null, true, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Clears the application-wide cache before passing the event on.
     */
    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Saves the query to the recent-suggestions provider, whose authority is the package name plus
     * ".suggestion.provider", then replaces the main content frame with a new Search list for the
     * same module. The transaction goes on the back stack, so Back returns to this list.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();

        args.putString("DisplayType", "Search");
        // The All list has no module id; the results list then reads ModuleId as 0.
        if (this.moduleId != null) args.putLong("ModuleId", this.moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // The search list is retained across configuration changes, which lets its adapter survive
        // rotation, as the adapter check in onActivityCreated relies on.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the swap go through even if the activity has already saved
        // its state.
        ft.commitAllowingStateLoss();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false lets the SearchView perform its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * No live filtering: typing does nothing until the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Puts the suggestion text into the search box and submits it, which routes through
     * onQueryTextSubmit.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String selText = getSuggestionText(position);
        searchView.setQuery(selText, true);
        return true;
    }

    /**
     * Only changes the spinner when it is showing, so a late call is harmless.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A tap opens the article viewer at that position through the host activity.
     */
    private void onItemClick(RecyclerView parent, int position, View v) {
        openFeedItemsAt(position);
    }

    /**
     * A long press opens the bottom item menu and consumes the event.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * The spinner is forced off after one second regardless of progress. The list then reloads,
     * and for non-preview lists a sync starts: Feed modules sync just their module; other lists
     * start syncAll only when getSyncCount returns 0, otherwise only the toast is shown.
     */
    @Override
    public void onRefresh() {
        // call refresh
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        loadFeeds();
        if (this.displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleRead();
            } else {
                if (appContext.getSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Deactivates the adapter, unregisters the receiver, collapses the search view and saves the
     * scroll state. paused is set so onResume reloads changes.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }
        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Removes pending posts on delayHandler, which holds the first updateRunnable post from
        // onResume, and detaches the bottom sheet callback added there.
        delayHandler.removeCallbacksAndMessages(null);
        final BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * The scroll state is saved under LIST_STATE_KEY and read back in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Detaching the adapter lets the recycler release its views and adapter when the fragment goes
     * away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    /**
     * Called by CallbackReceiver for the app's data-changed action. The list reloads only while
     * the fragment is visible.
     */
    @Override
    public void onBroadcast(Intent intent) {
        try {
            if (this.isVisible()) {
                loadFeeds();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Inflated without a parent, so the root view does not take layout params from the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Looks up views owned by the activity (app bar, tabs) and by this fragment, configures the
     * recycler and swipe refresh, and turns the arguments into a display type before the first
     * load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Shares the application's recycled view pool, so row views can be reused across list
            // fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            // Swipe Refresh
            swipeRefresh = view.findViewById(R.id.swipe_container);
            // Pull-to-refresh calls onRefresh on this fragment.
            swipeRefresh.setOnRefreshListener(this);

            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Lists the recycler and both empty views as swipeable children, so pulling works even
            // when the empty text is shown instead of the list.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // "Feed" is shown as a Module list. An unrecognised DisplayType string leaves
            // displayType as it was. Without arguments, or without the DisplayType key, the list
            // shows every stored item.
            Bundle arg = getArguments();
            if (arg != null && arg.containsKey("DisplayType")) {
                String displayType = arg.getString("DisplayType");
                moduleId = arg.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    searchTerm = arg.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    previewLink = arg.getString("PreviewLink");
                    previewTitle = arg.getString("PreviewTitle");
                    previewImages = arg.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }
            } else {
                this.displayType = DisplayType.All;
            }

            if (arg != null && arg.containsKey("HideTabStrip")) {
                hideTabStrip = arg.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // Hide Tab
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // The bottom sheet is set up by the activity unless this list sits inside a
            // TabsFragment.
            if (!(getParentFragment() instanceof TabsFragment)) {
                mainActivity.setupBottomSheet();
            }

            if (savedInstanceState != null
                    && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null
                    && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.logScreen("FeedArticleList");

            this.orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained fragment that already has an adapter reuses it and only refreshes the
            // layout and empty state; otherwise the first RefreshTask is started.
            if (adapter == null) {
                loadFeeds();
            } else {

                layoutItems(false, null, false, false);

                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            }
            this.paused = false;
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Inserts null entries, the placeholder slots, at regular spacing. With clearItems every
     * existing null is removed first, including the leading slot. The first null goes at index
     * count and each later one step+1 further on, so step real items lie between them. For
     * example, with count 1, step 10 and 25 items, nulls land at 1, 12 and 23 and the list grows
     * to 28.
     */
    public final void addPlaceholders(List<FeedItem> feedItems, boolean clearItems, boolean addToEnd) {
        if (clearItems) {
            // remove null
            Iterator<FeedItem> iter = feedItems.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }
        // null entries mark the positions of placeholder rows
        int step = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = getResources().getDisplayMetrics().density;
        // Screen width in dp. For example, 1080 px at density 2.625 is about 411 dp, below the 660
        // dp threshold (plus two edge margins), so there is one column. At 660 dp or more there
        // are two, and the 960 dp check also gives two.
        float w = metrics.widthPixels / logicalDensity;
        // reset column
        int columnSize = 1;
        int count;
        if (getActivity() != null) {
            if (w >= (this.edgeMargin * 2) + 640 + 20) {
                columnSize = 2;
                count = 2;
            } else {
                count = 1;
            }
            if (w >= (this.edgeMargin * 2) + 960 + 20) {
                columnSize = 2;
                count = 2;
            }
        } else {
            count = 1;
        }
        // Grid layouts use count = columns × 3 and step = count × 5: a one-column GRID gives count
        // 3 and step 15. TILE doubles the columns, giving count 2 and step 10. Magazine X2 and X3
        // multiply the columns and use five per step; plain magazine keeps step 10 with count
        // equal to the columns.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                // A module without a layout gets the default from preferences, set on the module
                // object itself, so later calls see it too.
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                count = columnSize * 3; // we have to match column of adapter grid.
                step = count * 5;
                if (module.getLayout().equals("TILE")) {
                    columnSize *= 2;
                    step = columnSize * 5;
                    count = columnSize;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnSize *= 2;
                        step = columnSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnSize *= 3;
                        step = columnSize * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnSize *= 2;
                        step = columnSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnSize *= 3;
                        step = columnSize * 5;
                    }
                }
                count = columnSize;
            }
        }

        // When appending a page, the index of the first new null is derived from the adapter's
        // current size. With 36 items, count 1 and step 10, dif is 33, stp is 33 mod 11 = 0, and
        // the first null goes at index 10 of the new page, with later ones 11 apart.
        if (addToEnd && !clearItems) {
            int dif = (adapter.getItems().size() - count - 2);
            int stp = (dif % (step + 1));
            if (feedItems != null) {
                for (int i = step - stp; i <= feedItems.size(); i++, i += step) {
                    feedItems.add(i, null);
                }
            }
        } else {
            // On a fresh list, or when clearing, the first null goes at index count of the given
            // list.
            if (feedItems != null) {
                for (int i = count; i <= feedItems.size(); i++, i += step) {
                    feedItems.add(i, null);
                }
            }
        }
    }

    /**
     * Picks row layouts and the grid span from the module's layout string and the screen width,
     * returning after the first matching branch; a null module or an unmatched string falls
     * through to the default card list. isRefresh creates a new adapter over items, isLayout
     * forces a new GridLayoutManager even when one is attached, and isAdd scrolls back to
     * lastItemId after a new manager is installed.
     */
    public final void layoutItems(boolean isRefresh, List<FeedItem> items, boolean isAdd, boolean isLayout) {

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = getResources().getDisplayMetrics().density;
        float w = metrics.widthPixels / logicalDensity;

        // reset column
        int columnSize = 1;
        if (getActivity() != null) {
            if (w >= (this.edgeMargin * 2) + 640 + 20) {
                columnSize = 2;
            }

            if (w >= (this.edgeMargin * 2) + 960 + 20) {
                columnSize = 2;
            }
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            // GRID and GRID_COMPACT use three cells per column and TILE two, so a one-column phone
            // gets a span of 3 or 2. The adapter receives the span plus one as its last argument.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int count = columnSize * 3;
                int layout = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    count = columnSize * 2;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                }
                if (isRefresh) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layout,
                            -1, DisplayUtils.dpToPx(appContext, 6), true,
                            false, module.getLayout(), this.mainActivity.getImageOptions(), count + 1);
                    adapter.setHasStableIds(false);
                }
                // A new manager is built only when none is attached or isLayout is set, so the
                // repeated calls from onResume and ReloadChangesTask keep the existing grid and
                // its scroll position.
                if (recyclerView.getLayoutManager() == null || isLayout) {
                    final int spanSize = count;

                    GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            // The ad and header view types and type 0 fill the whole row, and
                            // every other type takes one cell. Without an adapter every position
                            // counts as one cell.
                            if (adapter == null) {
                                // With no adapter yet every position takes a single cell.
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    };
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
                    gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
                    // A saved scroll state is restored into the new manager and then dropped, so
                    // it is used once.
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    // After a new manager is installed the scroll listener, decorations and click
                    // helpers are set up again, because the endless scroll listener is bound to
                    // the specific manager instance.
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    // For grids the scroll target sits one span before lastItemId's position, so
                    // with a span of 3 and the item at index 20 the grid scrolls to 17.
                    if (isAdd) {
                        restoreScrollPosition(spanSize);
                    }
                }
                return;
            }
            // LIST and LIST_RICH differ only in the main row layout. The span equals the column
            // count, 1 or 2, and the scroll restore uses no offset.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (isRefresh) {

                    int layout = R.layout.feeditem_list_item_classic_rich;
                    if (module.getLayout().equals("LIST_RICH")) {
                        layout = R.layout.feeditem_list_item_classic_rich_ex;
                    }
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layout,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4),
                            false, true, module.getLayout(), this.mainActivity.getImageOptions(), columnSize + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || isLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnSize);
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    final int spanSize = columnSize;
                    GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    };
                    gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (isAdd) {
                        restoreScrollPosition(0);
                    }
                }

                return;
            }
            // FLAT variants use the flat card layouts. X2 and X3 multiply the span by 2 or 3, so
            // CARD_MAGAZINE_X3 on a two-column tablet has a span of 6, while plain magazine keeps
            // the column count.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int count;
                int layout;
                int layout2;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        count = columnSize * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        count = columnSize * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        count = columnSize;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layout2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    count = columnSize * 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    count = columnSize * 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    count = columnSize;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    layout2 = R.layout.feeditem_list_item_classic_mg_card_light;
                }

                if (isRefresh) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layout,
                            layout2, DisplayUtils.dpToPx(appContext, 4), false,
                            false, module.getLayout(), this.mainActivity.getImageOptions(), count + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isLayout) {
                    final int spanSize = count;

                    GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    };
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
                    gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (isAdd) {
                        restoreScrollPosition(1);
                    }
                }
                return;
            }
            // CARD_FLAT uses stroked flat cards with a separate three-thumbnail layout, spanning
            // the column count.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (isRefresh) {
                    int layout = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layout,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4),
                            false, false, module.getLayout(), this.mainActivity.getImageOptions(), columnSize + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || isLayout) {

                    final int spanSize = columnSize;
                    GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_AD:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    };
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanSize);
                    gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getHeaderOffset();
                    setupItemClicks();
                    if (isAdd) {
                        restoreScrollPosition(1);
                    }
                }
                return;
            }
        }
        // Default card list for a null module or an unrecognised layout name; with no module the
        // adapter is told the layout is LIST.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (isRefresh) {
            int layout = R.layout.feeditem_list_item_classic_nice;
            adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layout,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4),
                    false, true, module == null ? "LIST" : module.getLayout(), this.mainActivity.getImageOptions(), columnSize + 1);
            adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || isLayout) {

            final int spanSize = columnSize;
            GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    switch (adapter.getItemViewType(position)) {
                        case FeedItemAdapter.TYPE_AD:
                        case FeedItemAdapter.TYPE_HEADER:
                        case 0:
                            return spanSize;
                        default:
                            return 1;
                    }
                }
            };

            GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnSize);
            gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
            if (listState != null) {
                gridLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(gridLayoutManager);
            setupScrollListener();
            removeItemDecorations();
            getHeaderOffset();
            setupItemClicks();
            if (isAdd) {
                restoreScrollPosition(1);
            }
        }
    }

    /**
     * Removes decorations from index 0 until none remain, so a relayout does not stack spacing
     * from an earlier layout.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * A new EndlessScrollListener is built for the current layout manager on every call and
     * replaces any listeners left over from an older manager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A page load starts only when no task exists yet or the previous one is
                        // pending or finished, so a running load is not duplicated by further
                        // scroll events.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            }
        }
        // Clearing first keeps exactly one scroll listener attached to the recycler.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

    }

    /**
     * Top inset for the pull spinner: 48 dp in landscape and 56 dp in portrait, or 94 dp and 102
     * dp when this list is nested in a parent fragment.
     */
    public int getHeaderOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94.0f);
            }
            return DisplayUtils.dpToPx(appContext, 48.0f);
        }
        if (getParentFragment() != null) {
            return DisplayUtils.dpToPx(appContext, 102.0f);
        }
        return DisplayUtils.dpToPx(appContext, 56.0f);
    }

    /**
     * Picks up the scroll state saved in onSaveInstanceState, so the next layout manager built by
     * layoutItems restores it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Full reload that resets paging. A call made while a RefreshTask is still running is dropped
     * rather than queued.
     */
    public void loadFeeds() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Refreshes the states of the loaded items without re-querying pages. A call made while a
     * ReloadChangesTask is running is dropped.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadChangesTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Polls the visible rows and redraws only those whose download progress or playback state
     * differs from the item's fields, then reschedules itself on the fragment's view one second
     * later. Errors are logged and the poll continues while a view exists.
     */
    public final void updateVisibleItems() {
        try {

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            if (layoutManager == null) return;

            // Only the rows between the first and last visible positions are examined, so the cost
            // stays small on long lists.
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            // check each visible item
            for (int i = firstVisible; i <= lastVisible; i++) {
                // Placeholder slots and items without a non-negative id are skipped.
                FeedItem item = adapter.getItem(i);

                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // check download
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    // Items with an enclosure copy the tracked download's state and percentage,
                    // redrawing the row only when either value changed.
                    Download download = downloadTracker.getDownload(item.getMediaUrl());

                    if (download != null) {
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            Logger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download the item is moved to state -1 once; items
                        // already at -1 or -2 are left alone, so the row is not redrawn every
                        // second.
                        if (!(item.DownloadState == -2 || item.DownloadState == -1)) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            Logger.debug("mAdapter: " + i);
                        }
                    }
                }

                // check is Playing state
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    // Redraws when the item's isPlaying flag disagrees with whether it is the
                    // app's current playing item, in either direction.
                    adapter.notifyItemChanged(i, item);
                    Logger.debug("mAdapter: " + i);
                }

                // is same item but different state
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                    // Redraws the playing item when its stored play state differs from the app's
                    // current one.
                    adapter.notifyItemChanged(i, item);
                    Logger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Reposting on the view ties the poll to the view's lifetime: once getView returns null
        // the loop ends.
        if (this.getView() != null) {
            this.getView().postDelayed(updateRunnable, 1000);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the activity's bottom bar and the mini player, and scrolling down shows
     * them again. The visibility checks avoid repeating a call when the bar is already in that
     * state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Collects the request id of each tracked download as a Long. downloadMedia registers
     * downloads with the feed item id as their request id, so the Download list queries receive
     * feed item ids.
     */
    public final List<Long> loadDownloadIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Uri, Download> download : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {

            Download item = download.getValue();
            if (item == null || item.request == null) {
                continue;
            }
            ids.add(Long.valueOf(item.request.id));
        }
        return ids;
    }

    /**
     * Creates a new receiver on each resume for the app's data-changed action; it calls
     * onBroadcast on this fragment.
     */
    public final void registerDownloadReceiver() {
        this.downloadReceiver = new CallbackReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.dataChangedAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Asks the sync manager to sync this fragment's module with the flag true. onRefresh uses it
     * for Feed modules.
     */
    public final void markModuleRead() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Marks everything in the current list as read, asking for confirmation first when the
     * preference requires it. Cancel does nothing.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            if (appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Opens PlaybackSpeedFragment as the layout picker: it receives the module and this fragment
     * as its listener, and the choice comes back through onLayoutSelected.
     */
    public final void showLayoutDialog() {
        PlaybackSpeedFragment dialogFragment = PlaybackSpeedFragment.newInstance();
        dialogFragment.moduleId = moduleId;
        dialogFragment.module = module;
        dialogFragment.listener = this;
        dialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }

    /**
     * Choosing an option stores the sort index and detaches the adapter, so
     * RefreshTask.onPostExecute takes the layoutItems path and builds a new adapter over the
     * re-sorted items.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortIndex(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.preferences.setSortIndex(which);
                            adapter = null;
                            recyclerView.setAdapter(adapter);
                            loadFeeds();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    /**
     * Unsubscribing runs only after confirmation; the task then deactivates the module and leaves
     * this screen.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    new UnsubscribeTask().execute();
                                                    sweetAlertDialog.dismiss();
                                                }
                                            }
            );
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    /**
     * The spinner appears only if work is still pending 500 ms after a start. For example, a star
     * toggle that finishes in 200 ms calls scheduleStopRefresh first, which zeroes the counter, so
     * the spinner never shows.
     */
    public final void startRefresh() {
        pendingLoads++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingLoads > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * Zeroes the counter at once, which cancels any spinner still waiting to appear, and hides a
     * spinner that is showing after 500 ms.
     */
    public final void scheduleStopRefresh() {
        pendingLoads = 0;
        swipeRefresh.postDelayed(this::stopRefreshing, 500);
    }

    /**
     * Sets the toolbar title only when the activity has the app bar search view. A search term
     * wins over the preview title, which wins over the formatted module name. Exceptions with a
     * null message are dropped without logging.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {

                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String channelTitle = TitleHelper.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(channelTitle);
                }
            }

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Attaches tap and long-press handlers through ItemClickHelper; layoutItems calls this after
     * every new layout manager.
     */
    public final void setupItemClicks() {
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(this::onItemClick);
        ItemClickHelper.addTo(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Builds the bottom-sheet menu for one article by collecting the ids to hide, then inflating
     * the shared context menu without them. Nothing is shown for the All list, previews or
     * placeholder slots, or when an enclosure item has no download manager instance.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }

        if (this.displayType == DisplayType.Preview) {
            return;
        }

        final FeedItem item = getFeedItem(resolvePosition(position));
        if (item == null)
            return;

        MetadataModuleFeed fedMeta = appContext.feedCache.feedMetadataMap.get(item.getFeed().getFeedId());

        int theme = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }

        final BottomMenuDialog dialog = new BottomMenuDialog(getActivity(), theme);
        final MenuSheetView navigationView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    goToChannel(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadMedia(position);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(item);
                    adapter.refreshItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(item);
                    adapter.refreshItem(item);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(item);
                    adapter.refreshItem(item);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());
        boolean isDownload = true;
        List<Integer> itemsTobeHidden = new ArrayList<>();
        // Delete is hidden when the feed's metadata forbids it or the app-wide setting does; a
        // feed without metadata keeps it.
        if (fedMeta != null && (!fedMeta.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            itemsTobeHidden.add(R.id.feeditem_context_menu_delete);
        }
        // "Go to channel" is offered only in FeedQuery and FeedGroup lists, which mix items from
        // several modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            itemsTobeHidden.add(R.id.feeditem_context_menu_goto_channel);
        }
        // For enclosures the download actions follow the tracked state: no download offers only
        // the start action; downloading hides resume; failed, stopped or queued hides pause;
        // completed hides both. Items without an enclosure also lose the played toggle.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());

            if (download == null) {
                itemsTobeHidden.add(R.id.menu_resume);
                itemsTobeHidden.add(R.id.menu_pause);
                itemsTobeHidden.add(R.id.menu_delete);
            } else {
                // check the download state
                itemsTobeHidden.add(R.id.menu_media_download);

                if (download.state == Download.STATE_DOWNLOADING) {
                    itemsTobeHidden.add(R.id.menu_resume);
                }

                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    itemsTobeHidden.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    itemsTobeHidden.add(R.id.menu_resume);
                    itemsTobeHidden.add(R.id.menu_pause);
                }
            }
        } else {
            itemsTobeHidden.add(R.id.menu_resume);
            itemsTobeHidden.add(R.id.menu_pause);
            itemsTobeHidden.add(R.id.menu_delete);
            itemsTobeHidden.add(R.id.menu_media_download);
            itemsTobeHidden.add(R.id.feeditem_context_menu_toggle_played);
        }

        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            // menu_download ends up shown only for an enclosure item without a tracked download;
            // items without an enclosure keep isDownload true and hide it.
            isDownload = download != null;
        }

        if (isDownload) {
            itemsTobeHidden.add(R.id.menu_download);
        }
        // Turning off podcast downloads in the metadata removes every download action, whatever
        // state was computed above.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            itemsTobeHidden.add(R.id.menu_resume);
            itemsTobeHidden.add(R.id.menu_pause);
            itemsTobeHidden.add(R.id.menu_delete);
            itemsTobeHidden.add(R.id.menu_media_download);
        }
        navigationView.inflateMenu(R.menu.feeditem_context_menu, itemsTobeHidden);
        if (appContext.themeManager.isDarkTheme()) {
            navigationView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            navigationView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // The sheet opens fully expanded and skips the collapsed state, so every entry is
        // reachable at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                BottomSheetDialog d = (BottomSheetDialog) dialog2;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setSkipCollapsed(true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(navigationView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Flags the item deleted in memory before the task runs, so a second delete of the same item
     * is ignored.
     */
    public void deleteItem(final int position) {
        final FeedItem item = getFeedItem(position);
        if (item == null)
            return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    public final void toggleStar(final int position) {
        try {
            new StarTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    public final void toggleRead(final int position) {
        try {
            new ReadTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    public final void togglePlayed(final int position) {
        try {
            new PlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * readOnly limits the delete to read items. DeleteItemsTask gets no list, so it fetches the
     * items for the current display type itself.
     */
    public void confirmDeleteAll(final boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    new DeleteItemsTask(null, true, readOnly).execute();
                                                    sweetAlertDialog.dismiss();
                                                }
                                            }
            );
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Changing the layout changes the placeholder spacing, so the nulls are rebuilt and the
     * leading slot re-added before the adapter and manager are detached. layoutItems then creates
     * both anew with isLayout set, and the empty view is toggled on the new count.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> feedItems = adapter.getItems();
        // remove null
        if (!appContext.adsDisabled) {
            addPlaceholders(feedItems, true, false);
            feedItems.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        layoutItems(true, feedItems, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a download only when none is tracked for the media URL, using the feed item id as the
     * request id (which loadDownloadIds reads back), and shows a six-second snackbar.
     */
    public void downloadMedia(final int position) {
        final FeedItem item = getFeedItem(position);
        if (item == null)
            return;

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        if (tracker.getDownload(item.getMediaUrl()) == null) {
            tracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(R.id.main_coordinator_layout),
                            getResources().getString(R.string.downloading) + ": " + item.getTitle(),
                            6 * 1000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            this.mainActivity.refreshAds();
        }
    }

    /**
     * Scrolls to the row holding lastItemId, less the offset. For example, with the item at index
     * 7 and offset 1 the list scrolls to 6. The id is cleared in finally, so a restore is
     * attempted once even if it fails.
     */
    public final void restoreScrollPosition(final int offset) {
        try {

            if (lastItemId != null && adapter != null) {

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(lastItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }

                }
            }

        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            lastItemId = null;
        }
    }

    /**
     * Opens the module that owns the article's feed, resolved in the background.
     */
    public final void goToChannel(final int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * Hands the full item list, placeholders included, to the host together with the paging state,
     * so the viewer can continue from the same position.
     */
    public final void openFeedItemsAt(int position) {
        listener.onFeedItemSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, allLoaded, position, moduleId);
    }

    /**
     * Implemented by the host activity to open the article viewer with the list's items and paging
     * state.
     */
    public interface FeedItemsListener {
        void onFeedItemSelected(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId);

    }

    /**
     * Toggles the played state of an enclosure item. With duration 300 and position 300 the
     * position resets to 0 and the item becomes unread; with position 120 it jumps to 300 and
     * becomes read. Without a duration it flips between position 1, read, and 0, unread.
     */
    public class PlayedTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public PlayedTask(int position) {
            this.position = position;
        }

        /**
         * The item is looked up on the main thread before the background work starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.dataManager.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.dataManager.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {

                    if (item.getEnclosureDuration() == null || item.getEnclosureDuration() == 0) {

                        if (item.getEnclosureCurrentPosition() == null || item.getEnclosureCurrentPosition() <= 0) {
                            item.setEnclosureCurrentPosition(1);
                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                appContext.dataManager.setRead(item, true);
                            }
                        } else {
                            item.setEnclosureCurrentPosition(0);
                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                appContext.dataManager.setRead(item, false);
                            }
                        }
                    } else {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.dataManager.setRead(item, true);
                        }
                    }
                    appContext.dataManager.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        /**
         * UI work is skipped when the fragment has been detached while the task ran; otherwise the
         * row and the unread counts are refreshed.
         */
        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            scheduleStopRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }

    }

    /**
     * Flips the read flag in memory and in the data manager, then refreshes the row and the unread
     * counts.
     */
    public class ReadTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.dataManager.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.dataManager.setRead(item, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            scheduleStopRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Flips the star flag. Starring also marks the item unread when the unread-on-star preference
     * is on; unstarring leaves the read state unchanged.
     */
    public class StarTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public StarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.dataManager.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.dataManager.setStar(item.getFeedItemId(), true);
                    if (appContext.preferences.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.dataManager.setRead(item, false);
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            scheduleStopRefresh();
            adapter.refreshItem(item);
        }
    }

    /**
     * Deletes one article. With showUndo the row is removed at once and a snackbar offers undo;
     * the undo runs a second task for the same item with the flag false, whose completion reloads
     * the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem params, boolean showUndo) {
            this.item = params;
            this.showUndo = showUndo;
        }

        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The delete permission is checked again from the feed metadata; a feed without
                // metadata may be deleted.
                MetadataModuleFeed fedMeta = appContext.feedCache.feedMetadataMap.get(item.getFeed().getFeedId());
                if (fedMeta == null || fedMeta.IsAllowDelete) {
                    appContext.dataManager.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            // The item is removed from the adapter and from the list the adapter returns, so both
            // views of the data agree without a reload.
            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> currentAdapterSource = adapter.getItems();
                if (appContext.feedCache != null && currentAdapterSource != null) {
                    currentAdapterSource.remove(item);
                }
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                1 + " " + getResources().getString(R.string.deleted),
                                6 * 1000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, (View view) -> undoDelete(view));
                snackbar.show();
                mainActivity.refreshAds();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFeeds();
                    }
                }, 500);
            }
            scheduleStopRefresh();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Deletes many articles. With no list given, it fetches up to 50,000 items for the current
     * display type and keeps those that may be deleted; the undo action reruns the task on that
     * same collected list with the flag false.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public boolean hasItems;
        public boolean readOnly;
        public int deletedCount = 0;
        public List<FeedItem> items;
        public List<FeedItem> fetched;

        public DeleteItemsTask(List<FeedItem> params, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (params == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = params;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        private void undoDelete(View view) {
            new DeleteItemsTask(this.items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                if (!hasItems) {
                    // The 50,000 limit stands in for a whole list. A FeedGroup with no selected
                    // modules, or an unhandled display type, leaves fetched null, so the loop
                    // below throws and the error is only logged.
                    switch (displayType) {
                        case Media:
                        case Module:
                            fetched = appContext.dataManager.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            DisplayGroup item = gson.fromJson(module.getJsonData(), DisplayGroup.class);
                            if (item != null && item.selectedModuleIds != null && item.selectedModuleIds.size() > 0) {
                                fetched = appContext.dataManager.getFeedItemsByGroup(item, 50000, 0);
                            }
                            break;
                        case All:
                            fetched = appContext.dataManager.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            fetched = appContext.dataManager.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            fetched = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            List<Long> ids = loadDownloadIds();
                            fetched = appContext.dataManager.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", ids, 50000, 0);
                            break;
                        default:
                            break;
                    }

                    for (FeedItem feedItem : fetched) {
                        // Starred items are always kept, and with readOnly unread ones are kept
                        // too. Deletion also needs the feed's metadata to allow it, or no metadata
                        // entry.
                        if ((readOnly && !feedItem.getIsRead()) || feedItem.getIsStar()) {
                            continue;
                        }
                        MetadataModuleFeed fedMeta = appContext.feedCache.feedMetadataMap.get(feedItem.getFeed().getFeedId());
                        if (fedMeta == null || fedMeta.IsAllowDelete) {
                            items.add(feedItem);
                            continue;
                        }
                    }
                }

                if (items != null) {
                    deletedCount = appContext.dataManager.deleteFeedItems(items, showUndo);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Both paths reload the list; the undo path also shows how many items were deleted
                // and refreshes ads and unread counts.
                if (showUndo) {
                    loadFeeds();
                    scheduleStopRefresh();
                    mainActivity.updateUnreadCounts();

                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                    deletedCount + " " + getResources().getString(R.string.deleted),
                                    6 * 1000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, (View view) -> undoDelete(view));
                    snackbar.show();
                    mainActivity.refreshAds();
                } else {
                    loadFeeds();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Resolves the module of the article's feed through feedMap in the background and opens it in
     * the activity. Nothing happens if any link in that chain is missing.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public Module channelModule;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                FeedItem item = adapter.getItem(position);
                if (item != null) {
                    if (item.getFeed() != null) {
                        Feed fed = feedMap.get(item.getFeed().getFeedId());
                        if (fed != null) {
                            channelModule = appContext.dataManager.getModule(fed.getModuleId());
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                if (channelModule != null) {
                    mainActivity.openModule(channelModule.getType(), channelModule.getModuleId(), channelModule.getGuid(), true, true);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Deactivates this fragment's module, runs the data clean-up, and then pops the back stack to
     * leave the screen.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.dataManager.setModuleActive(moduleId, false);
            appContext.dataManager.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Marks Feed, Media and FeedGroup modules read in one call. A FeedQuery module uses the SQL of
     * the metadata query whose module guid matches; any other list marks just the items loaded in
     * the adapter.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.dataManager.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // The nested scan stops at the first query whose metadata module has both the
                    // matching id and this module's guid.
                    for (MetadataModuleFeedSql item : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == item.ModuleId && metadataModule.Guid.equals(FeedArticleListFragment.this.module.getGuid())) {
                                appContext.dataManager.markReadBySql(item.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> currentAdapterSource = adapter.getItems();
                    appContext.dataManager.markRead(currentAdapterSource);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            loadFeeds();
            scheduleStopRefresh();
            mainActivity.updateUnreadCounts();
        }

    }

    /**
     * Re-reads the items already in the adapter, matches them by id, and copies the reloaded state
     * into the existing objects. The adapter is notified only when something differed, so the
     * scroll position and paging stay intact.
     */
    public class ReloadChangesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemMap;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // hide empty view
            emptyView.setVisibility(View.GONE);

            // call refresh
            startRefresh();

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.dataManager.reloadFeedItems(adapter.getItems());

                itemMap = new Hashtable<>();
                for (FeedItem item : items) {
                    itemMap.put(item.getFeedItemId(), item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if ((item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L)) {
                        FeedItem reloaded = itemMap.get(item.getFeedItemId());
                        // compare returning false means the stored copy differs, so applyChange
                        // updates the item shown in place.
                        if (reloaded != null && !reloaded.compare(item, appContext)) {
                            item.applyChange(reloaded);
                            changed = true;
                        }
                    }

                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // call complete
                scheduleStopRefresh();
                // reset title
                if (!(getParentFragment() instanceof TabsFragment)) {
                    updateTitle();
                }
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // A count of 1 means only the leading slot remains, so the empty view is shown
                // instead of the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                layoutItems(false, null, false, false);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            reloadTask = null;
        }
    }

    /**
     * Loads the first page from scratch. onPreExecute resets paging and the scroll listener, the
     * background step loads modules, feeds and items, and onPostExecute updates or creates the
     * adapter.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // hide empty view
            emptyView.setVisibility(View.GONE);
            // call refresh
            startRefresh();
            pageIndex = 0;
            allLoaded = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // For example, with 130 items already loaded the reload fetches 130, so the list keeps
            // its length; below 50 the page size is 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // update modules
                List<Module> modules = appContext.dataManager.getModules();
                // The module table is refilled on every load and the current module re-resolved
                // from it, so renamed or re-laid-out modules take effect.
                if (moduleMap == null) {
                    moduleMap = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module m : modules) {
                        moduleMap.put(m.getModuleId(), m);
                    }
                } else {
                    moduleMap.clear();
                }

                if (moduleId != null) {
                    module = moduleMap.get(moduleId);
                } else {
                    module = null;
                }

                // update feeds
                List<Feed> feeds = appContext.dataManager.getFeeds();
                // Feeds are indexed by id, and each feed is matched to its metadata entry by guid
                // for the delete checks elsewhere.
                appContext.feedCache.feedList = feeds;
                if (feedMap == null) {
                    feedMap = new Hashtable<Long, Feed>();
                }
                if (appContext.feedCache.feedMetadataMap == null) {
                    appContext.feedCache.feedMetadataMap = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.feedMetadataMap.clear();
                }
                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedMap.put(f.getFeedId(), f);
                        for (MetadataModuleFeed fedMeta : appContext.metadata.MetadataModuleFeeds) {
                            if (fedMeta.Guid.equals(f.getGuid())) {
                                appContext.feedCache.feedMetadataMap.put(f.getFeedId(), fedMeta);
                                break;
                            }
                        }
                    }
                } else {
                    feedMap.clear();
                }
                appContext.feedCache.feedMap = feedMap;

                // Each display type uses its own query, all starting at offset 0 and limited to
                // (pageIndex + 1) × pageSize.
                if (displayType == DisplayType.Module) {
                    items = appContext.dataManager.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0);
                } else if (displayType == DisplayType.Media) {
                    items = appContext.dataManager.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0);
                } else if (displayType == DisplayType.All) {
                    items = appContext.dataManager.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                } else if (displayType == DisplayType.Search) {
                    items = appContext.dataManager.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0);
                } else if (displayType == DisplayType.FeedGroup) {
                    // get feed group and get items for those feed ids
                    Gson gson = new Gson();
                    // A feed group's JSON lists its selected modules; with none selected, items
                    // stays null and becomes an empty list below.
                    DisplayGroup item = gson.fromJson(module.getJsonData(), DisplayGroup.class);
                    if (item != null && item.selectedModuleIds != null && item.selectedModuleIds.size() > 0) {
                        items = appContext.dataManager.getFeedItemsByGroup(item, (pageIndex + 1) * pageSize, 0);
                    }
                } else if (displayType == DisplayType.FeedQuery) {
                    items = appContext.feedCache.queryFeedItems(module, (pageIndex + 1) * pageSize, 0);
                } else if (displayType == DisplayType.Download) {
                    List<Long> ids = loadDownloadIds();
                    items = appContext.dataManager.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", ids, (pageIndex + 1) * pageSize, 0);
                } else if (displayType == DisplayType.Preview) {
                    Feed feed = new Feed();
                    feed.setLink(previewLink);

                    try {
                        // The preview link is tried as RSS, then Atom, then RDF; each later parser
                        // runs only when the earlier result is null or failed.
                        ParseResult result = new RssParser(appContext).parse(feed);
                        if (result != null && result.getStatus() == ParseResult.Status.Success) {
                            result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                        }

                        if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                            result = new AtomParser(appContext).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                        }

                        if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                            result = new RdfParser(appContext).parse(feed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }
                        }

                        if (result == null || result.getStatus() == ParseResult.Status.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                            return null;
                        }

                        // A NoChange result also leaves items unset.
                        if (result != null && result.getStatus() == ParseResult.Status.NoChange) {
                            return null;
                        }

                        items = result.getFeed().getFeedItems();

                        // it is a new feed, need to set module
                        module = new Module();

                        // it is not saved, so temp
                        Feed tempFeed = new Feed();
                        // The preview is not saved, so it gets a temporary feed with id -1,
                        // registered in the shared feed map so rows can find it.
                        tempFeed.setFeedId(-1L);
                        tempFeed.setLink(previewLink);
                        tempFeed.setTitle(previewTitle);

                        if (previewImages != null && previewImages.size() > 0) {
                            tempFeed.setImageLink(previewImages.get(0));
                        }
                        appContext.feedCache.feedMap.put(tempFeed.getFeedId(), tempFeed);

                        // Preview items are numbered 0, 1, 2 and so on, giving the poll and the
                        // reload checks non-negative ids to work with.
                        long i = 0;
                        for (FeedItem item : items) {
                            item.setFeed(tempFeed);
                            item.setFeedItemId(i++);
                            appContext.syncManager.prepareFeedItem(tempFeed, item);
                        }
                        appContext.syncManager.prepareFeedItems(items, false);

                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                // A failed or empty load becomes an empty list, so the placeholder and
                // leading-slot steps below always have a list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        FeedItem item = items.get(i);
                        item.setFlag(FeedItem.FlagEnum.None);
                    }
                }
                // Placeholders are added unless ads are disabled; the leading null goes in last,
                // at index 0, shifting everything else by one.
                if (!appContext.adsDisabled) {
                    addPlaceholders(items, false, false);
                }
                items.add(0, null);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // call complete
                scheduleStopRefresh();

                if (!(getParentFragment() instanceof TabsFragment)) {
                    // update title
                    updateTitle();
                }

                // An attached adapter just swaps in the new items. Otherwise layoutItems builds
                // the adapter and, if needed, the grid.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    layoutItems(true, items, false, false);
                }

                // A count of 1 means only the leading null slot is present, so there are no
                // articles; 0 means the load failed (a preview of no feed).
                if (adapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            refreshTask = null;
        }
    }

    /**
     * Appends the next 50 items for the current display type. The offset is pageSize + (pageIndex
     * − 1) × 50, so with pageSize 50 the first call reads from 50 and the second from 100; with
     * pageSize 130 the first reads from 130.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // pageIndex is incremented before the allLoaded check, so it also rises on calls
                // that load nothing.
                pageIndex++;
                if (adapter != null && !allLoaded) {
                    switch (displayType) {
                        case All:
                            items = appContext.dataManager.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Module:
                            items = appContext.dataManager.getFeedItemsByModule(moduleId, 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Media:
                            items = appContext.dataManager.getFeedItemsByModule(moduleId, 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup:
                            // get feed group and get items for those feed ids
                            Gson gson = new Gson();
                            DisplayGroup item = gson.fromJson(module.getJsonData(), DisplayGroup.class);
                            if (item != null && item.selectedModuleIds != null && item.selectedModuleIds.size() > 0) {
                                items = appContext.dataManager.getFeedItemsByGroup(item, 50, pageSize + (pageIndex - 1) * 50L);
                            }
                            break;
                        case Search:
                            items = appContext.dataManager.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            List<Long> ids = loadDownloadIds();
                            items = appContext.dataManager.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", ids, 50, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // Placeholders for the new page are placed in append mode, based on the adapter's
                // current size.
                if (!appContext.adsDisabled) {
                    addPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                if (items != null && items.size() != 0) {
                    // append items
                    adapter.addItems(items);
                    // A short page, fewer than 50 items, or an empty or failed one, marks the list
                    // fully loaded and stops further appends until the next RefreshTask resets
                    // paging.
                    loadedCount = adapter.getItemCount();
                    if (items.size() < 50) // no more load
                    {
                        allLoaded = true;
                    }
                } else // no more load
                {
                    allLoaded = true;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }
}
