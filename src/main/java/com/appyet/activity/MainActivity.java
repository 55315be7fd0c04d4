/*
 * Holds the drawer, toolbar, tab strip and content frame, and switches the content by module.
 * onCreate wires the views, loads the modules and opens either a preview from a VIEW intent or the
 * first module. Drawer picks and reloadModule both go through openModule. For a forum, openModule
 * fills the tab strip and the tab listener shows each tab's fragment; for other types it shows an
 * article list. currentModuleId, currentFragment and callback are shared across these paths, and
 * callback is cleared on each switch so that back handling is left to whichever screen sets it
 * next.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.forum.ForumActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.kabaddi.news.today.R;

import java.util.ArrayList;
import java.util.List;

import app.core.Enums.DisplayType;
import app.core.Enums.ForumDisplayMode;
import app.core.callback.ForumBrowseCallback;
import app.core.common.BackgroundTask;
import app.feedlist.FeedArticleListFragment;
import app.forum.topic.AccountFragment;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.ForumTopicRootFragment;
import app.ui.ScrollToTopListener;

/**
 * The app's one main screen: a drawer lists the metadata's modules and the picked module's screen
 * shows in main_content_frame; a forum's screens are tabs on home_tab_pager_tab.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.FeedItemsListener, ForumTopicFragment.OnTopicSelectedListener {

    /**
     * Tab order matters: index 0 is the browse tree, the last index is the account screen, and
     * indices 1 to 4 map to the modes in showForumTab.
     */
    private static final int[] FORUM_TABS = {R.string.browse, R.string.subscribed, R.string.unread, R.string.timeline, R.string.participated, R.string.account};

    public ApplicationContext appContext;
    /**
     * Drawer positions index into this list, so the drawer's names must stay in the same order.
     */
    public List<Module> modules = new ArrayList<>();
    /**
     * Toolbar taps are sent here. Fragments can also set it through setCurrentFragment.
     */
    public Fragment currentFragment;
    /**
     * Gets the first chance at a back press; it is null when the current screen has set none.
     */
    public ForumBrowseCallback callback;
    public Long currentModuleId;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private ListView navList;
    private View bottomBar;
    /**
     * Reflects the last call to showToolbar or hideToolbar.
     */
    private boolean toolbarHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(v -> {
            // Toolbar taps reach the current fragment only when it implements ScrollToTopListener.
            if (currentFragment instanceof ScrollToTopListener) {
                ((ScrollToTopListener) currentFragment).onScrollToTop();
            }
        });
        appBarLayout = findViewById(R.id.appBarLayout);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(drawerToggle);
        bottomBar = findViewById(R.id.mini_player);
        // Gives the media manager the mini player view.
        appContext.mediaManager.miniPlayer = bottomBar;
        navList = findViewById(R.id.nav_list);
        navList.setOnItemClickListener((parent, view, position, id) -> {
            Module m = modules.get(position);
            // Drawer picks go on the back stack, and the drawer closes afterwards.
            openModule(m.getType(), m.getModuleId(), m.getGuid(), true, true);
            drawer.closeDrawers();
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showForumTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Loaded before updateUnreadCounts, which iterates over this list.
        modules = appContext.dataManager.getModules();
        updateUnreadCounts();
        // Only on a fresh start; after recreation the fragment manager restores the content
        // itself.
        if (savedInstanceState == null) {
            Uri preview = getIntent().getData();
            // A VIEW intent with data previews that link instead of opening a module.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && preview != null) {
                openPreview(preview.toString());
            } else if (!modules.isEmpty()) {
                Module first = modules.get(0);
                // The first module is not added to the back stack.
                openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /** Shows a feed that is not stored, from its address. */
    public void openPreview(String link) {
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        // The link is also used as the title.
        args.putString("PreviewTitle", link);
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        showContent(fragment, false);
    }

    /** Opens a module's screen: an article list for the feed types, the tabs for a forum. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        currentModuleId = moduleId;
        callback = null;
        setToolbarTitle(appContext.dataManager.getModule(moduleId).getName());
        if ("Forum".equals(type)) {
            // Old tabs are removed first and the new ones are added unselected, so selecting tab 0
            // fires onTabSelected and shows the browse tree.
            tabLayout.removeAllTabs();
            setTabStripVisibility(View.VISIBLE);
            for (int title : FORUM_TABS) {
                tabLayout.addTab(tabLayout.newTab().setText(title), false);
            }
            tabLayout.getTabAt(0).select();
            return;
        }
        Bundle args = new Bundle();
        // The All type passes an empty bundle, so the list gets neither a type nor a module.
        if (!"All".equals(type)) {
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
        }
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        showContent(fragment, addToBackStack);
    }

    private void showForumTab(int position) {
        Bundle args = new Bundle();
        Fragment fragment;
        if (position == 0) {
            args.putLong("ModuleId", currentModuleId);
            fragment = new ForumBrowseRootFragment();
        } else if (position == FORUM_TABS.length - 1) {
            args.putLong("ARG_MODULE_ID", currentModuleId);
            fragment = new AccountFragment();
        } else {
            ForumDisplayMode[] modes = {ForumDisplayMode.Subscribed, ForumDisplayMode.Unread, ForumDisplayMode.Timeline, ForumDisplayMode.Participated};
            args.putLong("ARG_MODULE_ID", currentModuleId);
            // Tabs 1 to 4 map to modes[0] to modes[3]; for example tab 2 (unread) gives Unread.
            args.putSerializable("ARG_DISPLAY_MODE", modes[position - 1]);
            fragment = new ForumTopicRootFragment();
        }
        fragment.setArguments(args);
        // Cleared so the previous tab's back handler stops acting; ForumTopicRootFragment sets its
        // own when it resumes.
        callback = null;
        showContent(fragment, false);
    }

    private void showContent(Fragment fragment, boolean addToBackStack) {
        // Stored right away, before the commit runs, so toolbar taps already reach the new
        // fragment.
        currentFragment = fragment;
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /** Opens the forum module again, on the same tab when keepTab is set. */
    public void reloadModule(boolean keepTab, boolean addToBackStack, long moduleId) {
        // Read before openModule, which rebuilds the tabs and selects tab 0.
        int tab = keepTab ? tabLayout.getSelectedTabPosition() : 0;
        Module module = appContext.dataManager.getModule(moduleId);
        openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, false);
        // Tab 0 is already selected by openModule, so only a later tab needs selecting. For
        // example, keepTab on tab 3 reopens tab 0 and then moves to tab 3.
        if (tab > 0) {
            tabLayout.getTabAt(tab).select();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in (3) and sign-up (7) were started for the account card: it loads again.
        if ((requestCode == 3 || requestCode == 7) && currentModuleId != null) {
            reloadModule(true, false, currentModuleId);
        }
    }

    @Override
    public void onBackPressed() {
        // The callback returns true when it has handled back itself.
        if (callback != null && callback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setCallback(ForumBrowseCallback callback) {
        this.callback = callback;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onFeedItemSelected(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId) {
        // An out-of-range position opens nothing.
        FeedItem item = position >= 0 && position < feedItems.size() ? feedItems.get(position) : null;
        if (item != null && item.getLink() != null) {
            // Articles open their link in whatever app handles a VIEW intent.
            appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumActivity.openTopic(appContext, moduleId, forumId, topicId);
    }

    // The bars

    public boolean isToolbarHidden() {
        return toolbarHidden;
    }

    public boolean isToolbarVisible() {
        return !toolbarHidden;
    }

    public void showToolbar(View view) {
        showToolbar(view, true);
    }

    public void showToolbar(View view, boolean animate) {
        toolbarHidden = false;
        // Expanding the AppBarLayout brings the toolbar back into view.
        appBarLayout.setExpanded(true, animate);
    }

    public void hideToolbar(View view) {
        toolbarHidden = true;
        appBarLayout.setExpanded(false, true);
    }

    public boolean isBottomBarVisible() {
        // Visible means no vertical offset; hideBottomBar moves the bar down by its own height.
        return bottomBar.getTranslationY() == 0;
    }

    public void hideBottomBar(View view) {
        // Uses the measured height, which is 0 before layout, so the bar does not move at that
        // point.
        bottomBar.setTranslationY(bottomBar.getHeight());
    }

    public void showBottomBar(View view) {
        bottomBar.setTranslationY(0);
    }

    public void setTabStripVisibility(int visibility) {
        tabLayout.setVisibility(visibility);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void scrollToTop() {
        showToolbar(null, true);
        // Looks up the list by id across the whole activity; if none is found, only the toolbar is
        // shown.
        RecyclerView list = findViewById(R.id.feeditem_recycler);
        if (list != null) {
            list.scrollToPosition(0);
        }
    }

    /** The main screen's bottom sheet starts hidden. */
    public void setupBottomSheet() {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        // The sheet must be hideable for STATE_HIDDEN to take effect.
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public ImageDecodeOptions getImageOptions() {
        return ImageDecodeOptions.defaults();
    }

    /** Stand-in for the ad service: there are no ads to load; the lists show placeholder rows. */
    public void refreshAds() {
    }

    /** The drawer lists each module with the number of its unread articles. */
    public void updateUnreadCounts() {
        new BackgroundTask<Void, Void, List<String>>() {
            @Override
            public List<String> doInBackground(Void... params) {
                List<String> names = new ArrayList<>();
                for (Module m : modules) {
                    // Only Feed and Media modules are counted. For example, 12 unread gives "Name
                    // (12)" and 0 gives the bare name.
                    int unread = "Feed".equals(m.getType()) || "Media".equals(m.getType()) ? appContext.dataManager.countUnread(m.getModuleId()) : 0;
                    names.add(unread > 0 ? m.getName() + " (" + unread + ")" : m.getName());
                }
                return names;
            }

            @Override
            public void onPostExecute(List<String> names) {
                // Runs on the main thread. The names keep the order of modules, so drawer
                // positions still index into modules.
                navList.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));
            }
        }.execute();
    }
}
