/*
 * Shows a paged list of forum conversations for one module, loads each page in the background, and
 * hands a tapped conversation to the hosting activity. onActivityCreated builds the list with a
 * spacer header sized to the action bar and a loading footer, then starts the first
 * ConversationLoadTask. Scrolling to the end starts the next page, while refresh or a return from
 * the new-conversation screen reset the paging state and reload from page 0. pageIndex, hasMore
 * and loadingMore are shared by the task, the scroll listener and those reset paths, and every
 * page is appended into one ConversationAdapter that is reattached when the view is rebuilt.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kabaddi.news.today.R;

import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.Logger;
import app.api.ForumActions;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    public ApplicationContext appContext;
    public OnConversationSelectedListener listener;
    public long moduleId;
    public ForumModule forumModule;
    /**
     * Index of the last page loaded; -1 means none yet, so the task asks for pageIndex + 1, which
     * is page 0 first. Only a successful load advances it.
     */
    public int pageIndex = -1;
    /**
     * Number of conversations asked for per page; a page shorter than this marks the end of the
     * list.
     */
    public int pageSize = 20;
    /**
     * While true, the scroll listener may fetch more pages and the loading footer stays. Cleared
     * by a short page, set back to true by refresh and after a new conversation.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load; the success path sets it back to
     * false.
     */
    public boolean loadingMore = false;
    
    public View footerView;
    public TextView emptyView;
    public ListView listView;
    public ConversationAdapter adapter;
    /**
     * The task that last ran or is running. It is null only before the first load, which
     * onActivityCreated uses to tell a first creation from a rebuilt view.
     */
    public ConversationLoadTask loadTask;

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 if the theme lacks it. Used to
     * size the list header so the first row starts below the action bar.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, new int[]{R.attr.actionBarSize});
        final int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out with fade_out_fast and lets ProgressFadeListener hide it when the
     * fade ends; does nothing when the fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks; it receives the module id and the
     * id of the tapped conversation.
     */
    public interface OnConversationSelectedListener {

        void onConversationSelected(Long moduleId, String id);
    }

    public class ProgressFadeListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The bar becomes GONE only after the fade ends, so the fade can be seen before the
            // bar leaves the layout.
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
     * Loads one page: the fetch runs in doInBackground and the result is applied to the list in
     * onPostExecute. Each load makes a new instance, and callers check that the old one is
     * FINISHED before replacing it.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumActions.ListResult<ConversationPage>> {

        public ConversationLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // Clears any earlier empty message and shows the progress bar before the fetch starts.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ForumActions.ListResult<ConversationPage> doInBackground(Void... arg0) {
            try {
                // Asks for the page after the last one loaded: pageIndex -1 requests page 0,
                // pageIndex 0 requests page 1. An exception is logged and becomes a null result,
                // which onPostExecute treats as a failure.
                return appContext.forumManager.getConversations(moduleId, pageIndex + 1, pageSize);
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ForumActions.ListResult<ConversationPage> result) {
            // Exit if not attach to activity
            if (!isAdded()) {
                // The fragment may have been detached during the fetch, and its views and
                // getString would not be usable then.
                return;
            }

            // If result success
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Advanced only on success, so a failed load asks for the same page again next
                // time.
                ++pageIndex;
                
                // If adapter not created yet
                if (adapter == null) {
                    // Create adapter
                    if (appContext.themeManager.isDarkTheme()) {
                        // The second argument only reaches ArrayAdapter's constructor; getView
                        // inflates rows from the card layout passed last, which is chosen by
                        // theme.
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }

                    // Assign adapter to listview
                    listView.setAdapter(adapter);
                } else {
                    // Add more items
                    adapter.addAll(result.data.conversations);
                    // Reattach the adapter if the list has none
                    if (listView.getAdapter() == null) {
                        // After the view is rebuilt the new ListView may not have the adapter yet.
                        listView.setAdapter(adapter);
                    }
                }

                // Check Has More
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                
                // Remove the footer view when there is nothing more to load
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Show Listview
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Scroll to top on the first page
                if (pageIndex == 0) {
                    // Selects the first row after the header, bringing the list back to the top
                    // after a first load or a reset.
                    listView.setSelectionAfterHeaderView();
                }
                loadingMore = false;
                fadeOutProgress();
            } else {

                // On failure pageIndex and hasMore stay as they were; the list is hidden and the
                // empty view is shown together with a toast.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                String message;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    // Used when the server sent no message or no result came back at all.
                    message = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            
            // The progress bar fades out after both a success and a failure.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Holds a row's subviews, found once when the row is inflated and stored as its tag, so
     * recycled rows skip the findViewById lookups.
     */
    public class ConversationViewHolder {

        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }

    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

        public ApplicationContext appContext;
        public List<ForumConversation> items;
        public int layoutResId;
        public LayoutInflater inflater;


        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            items = objects;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            try {
                ConversationViewHolder viewHolder;

                if (rowView == null) {
                    // Create viewholder
                    rowView = inflater.inflate(layoutResId, null, false);
                    viewHolder = new ConversationViewHolder();
                    viewHolder.authorView = rowView.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = rowView.findViewById(R.id.conversationtime);
                    viewHolder.titleView = rowView.findViewById(R.id.conversationtitle);
                    viewHolder.contentView = rowView.findViewById(R.id.shortcontent);
                    viewHolder.avatarView = rowView.findViewById(R.id.usericon);
                    rowView.setTag(viewHolder);
                } else {
                    // A recycled row already carries the holder set as its tag when it was first
                    // inflated.
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                ForumConversation conversation = items.get(position);

                // Check User Info
                String author = null;
                String iconUrl = null;
                // users maps an author to a HashMap that may carry icon_url and username; the
                // username arrives as raw bytes and is decoded with the platform default charset.
                // Without a matching entry, the author shown falls back to conversation.author.
                if (conversation.users != null) {
                    if (conversation.users.containsKey(conversation.author)) {
                        HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.users.get(conversation.author);
                        if (userInfo.containsKey("icon_url")) {
                            iconUrl = (String) userInfo.get("icon_url");
                        }
                        if (userInfo.containsKey("username")) {
                            byte[] authorByte = (byte[]) userInfo.get("username");
                            author = new String(authorByte);
                        }
                    }
                }

                // Set Avatar Icon; with no users map the row takes the default one, since the
                // row may be recycled from another conversation.
                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);

                    // Passing the old controller lets Fresco replace the recycled view's previous
                    // image request instead of leaving it to finish; animated images start playing
                    // on their own.
                    com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(viewHolder.avatarView.getController())
                            .build();
                    viewHolder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }
                if (author == null) {
                    author = conversation.author;
                }

                // Set Author
                viewHolder.authorView.setText(author);

                // Set Time
                Date createTime = conversation.date;
                if (createTime != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    // A post from today shows only its time, older posts show a date, both in the
                    // device's default time zone.
                    if (DateFormatter.isSameDay(createTime, new Date())) {
                        viewHolder.timeView.setText(DateFormatter.formatTime(appContext, createTime, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateFormatter.formatDate(appContext, createTime, TimeZone.getDefault()));
                    }

                } else {
                    // A recycled row may still show another conversation's time, so an undated
                    // conversation gets blank text rather than keeping it.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // Set Text Color
                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Set Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(conversation.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // An exception leaves the row partly bound; it is still returned so the list can
                // draw it.
                Logger.error(ex);
            }

            return rowView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null here because onCreateView has already returned the inflated layout.
        View objView = getView();
        try {
            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            // Configure the action bar
            androidx.appcompat.app.ActionBar actionbar = activity.getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            
            // Get ModuleId
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            
            // Get ForumModule
            this.forumModule = appContext.forumManager.getForumModule(this.moduleId);
            
            // Empty View
            emptyView = objView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Listview
            listView = objView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // A spacer header as tall as the action bar plus 2dp keeps the first row from sitting
            // under the bar. Being clickable, it takes taps itself instead of passing them on as
            // item clicks.
            final View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0f)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);

            listView.addHeaderView(headerView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions count the header, so the first conversation arrives as position 1;
                    // openConversation subtracts one.
                    openConversation(position);

                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    if (hasMore) {

                        // what is the bottom item that is visible
                        int lastInScreen = firstVisibleItem + visibleItemCount;

                        // is the bottom item visible & not loading more already ? Load More !
                        if ((visibleItemCount > 0 && totalItemCount > 0) && (lastInScreen == totalItemCount)) {
                            if (!loadingMore && loadTask != null) {

                                // A new page starts only once the previous load is FINISHED; while
                                // one is running, further scroll events do nothing.
                                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new ConversationLoadTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    
                }
            });

            // The footer is added before any setAdapter call below, and only while more pages may
            // exist. It is no conversation, so a tap on it opens nothing.
            if (hasMore) {
                // Inflated with the list as parent only for its layout params; false keeps it
                // unattached until addFooterView.
                footerView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A non-null task means the fragment outlived its old view. A finished task's results
            // are reattached here, while a running one attaches them in its onPostExecute. A null
            // task means first creation, so the first load starts.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No adapter after a finished task means the first load failed, so the
                        // empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload after returning from the new conversation screen
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            
            if (adapter != null) {
                // Clearing empties the list shared with the adapter, so the reload starts from
                // nothing instead of appending to old rows.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the next task fetch page 0 and scroll back to the top.
            pageIndex = -1;
            hasMore = true;
            // The footer may have been removed when the last page arrived, and a reload needs it
            // back while more pages are possible.
            if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, with a message naming the required interface, instead
            // of later on the first tap.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's options menu callbacks would not be called.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem menuItem_refresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuItem_newconversation = menu.findItem(R.id.menu_new_conversation);
            // The icon tint follows the contrast color of the action bar background: white icons
            // when the contrast color is white, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                menuItem_refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItem_refresh, R.color.white);
                menuItem_newconversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItem_newconversation, R.color.white);
            } else {
                menuItem_refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItem_refresh, R.color.grey600);
                menuItem_newconversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItem_newconversation, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Refresh list only when loadTask is finished
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    
                    pageIndex = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            }
            case R.id.menu_new_conversation: {
                
                // A user who is not signed in is sent to the sign-in screen. Otherwise the
                // new-conversation screen starts with request code 8, the code onActivityResult
                // checks.
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }

                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Refresh is always enabled; whether it reloads is decided in onOptionsItemSelected.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    public final void openConversation(int position) {
        // Subtracts one for the header row. The conversation is stored in forumSession before the
        // listener gets its id, so the screen that opens can read it there.
        ForumConversation conversation = adapter.getItem(position - 1);
        appContext.forumSession.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void showProgress() {
        try {
            // With no view yet, getView returns null and the exception is caught and logged; the
            // bar stays as it was.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
