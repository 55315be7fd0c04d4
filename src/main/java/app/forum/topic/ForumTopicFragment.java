/*
 * Shows a paged list of forum topics for one forum module, plus forum rows in the subscribed view,
 * and appends each page to one adapter as it loads. The fragment arguments read in
 * onActivityCreated pick the module, forum, display mode, user and search query. LoadTopicsTask
 * fetches the next page in the background; on the UI thread it turns the results into ForumItem
 * rows, advances pageIndex and removes the footer once a short page arrives. Reaching the list end
 * starts the next page. Swipe refresh, the refresh menu item and a successful new-topic result
 * reset pageIndex to -1 and hasMore to true, clear the adapter and start over. A header spacer
 * shifts list positions by headerCount, so click and menu handlers subtract it before indexing the
 * adapter.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.kabaddi.news.today.R;

import app.api.ForumActions;
import app.api.ForumActions.ActionResult;
import app.api.ForumActions.ListResult;
import app.core.Enums.ForumDisplayMode;
import app.core.Enums.ScreenName;
import app.data.forum.ForumEntry;
import app.data.forum.ForumItem;
import app.data.forum.ForumItem.ForumItemType;
import app.data.forum.ForumModule;
import app.data.forum.ForumTopic;
import app.core.common.BackgroundTask;
import app.helper.ColorShader;
import app.core.common.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	/**
	 * Created with the fragment and used only by onRefresh to post the delayed stop of the refresh
	 * spinner.
	 */
	public final Handler handler = new Handler();
	public long moduleId;
	public Module module;
	public ForumModule forumModule;
	public String userName;
	public String userId;
	public String forumId;
	public String searchQuery;
	public ForumDisplayMode displayMode;
	public ForumListAdapter adapter;
	public SearchView searchView;
	public MenuItem searchMenuItem = null;
	public TextView emptyView;
	public MultiSwipeRefreshLayout swipeRefresh;
	public ObservableListView listView;
	public ApplicationContext appContext;
	/**
	 * True while another page may exist. It is cleared when a page returns fewer than pageSize
	 * topics, and always in the StartedBy and RepliedBy modes; the scroll listener and the footer
	 * both depend on it.
	 */
	public boolean hasMore = true;
	public View footerView;
	/**
	 * Set when a load starts. The scroll listener will not start another page while it is set.
	 */
	public boolean isLoading = false;
	/**
	 * The most recent load. A new one is started only when this is null or FINISHED, so at most
	 * one load from this fragment runs at a time.
	 */
	public LoadTopicsTask loadTask;
	/**
	 * Index of the last page actually shown; -1 means none. Each task requests pageIndex + 1, so
	 * the first load asks for page 0.
	 */
	public int pageIndex = -1;
	/**
	 * Passed to every paged manager call and also used to detect the last page: a page with fewer
	 * topics than this ends paging.
	 */
	public int pageSize = 20;
	public OnTopicSelectedListener listener;
	public MainActivity mainActivity;
	public int scrollThreshold = 0;
	public FloatingActionButton fab;
	/**
	 * Set in onCreateOptionsMenu, true only in Browse mode; the scroll callback moves the fab only
	 * when it is set.
	 */
	public boolean showFab = false;
	/**
	 * 1 when a header spacer is added to the list, otherwise 0. A list position minus headerCount
	 * gives the adapter position; for example, list row 3 with a spacer is adapter item 2.
	 */
	public int headerCount;
	public View headerSpacer;

	/**
	 * Returns false so the SearchView keeps its default handling; typing does not filter this
	 * list.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Hands the query to the search activity for this module instead of searching here. It returns
	 * true so the SearchView does not launch its own search, and it collapses the expanded action
	 * view so the bar returns to normal.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Returning false lets the SearchView clear and iconify itself as usual.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Drives the same reset as the refresh menu item. The spinner is stopped after one second
	 * whether or not a load was started.
	 */
	@Override
	public void onRefresh() {
		// stop the refresh spinner after a second
		this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
				}
			}, 1000);
		// Only when no load is running. During a running load a swipe just shows the spinner
		// briefly and changes nothing.
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			// load forum
			if (displayMode == ForumDisplayMode.Subscribed) {
				// In Subscribed mode the subscribed topics the manager holds for this module are
				// cleared first, so page 0 is fetched again.
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Going back to -1 makes the next task request page 0 and run the page-0 extras. The
			// footer is re-added if an earlier short page removed it.
			pageIndex = -1;
			hasMore = true;
			if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * The host activity must implement this; onAttach casts the activity to it, and openTopic
	 * reports the chosen topic through it.
	 */
	public static interface OnTopicSelectedListener {
		public void onTopicSelected(Long moduleId, String forumId,

									String topicId);
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels. It returns -1 when the theme does
	 * not define it. The TypedArray is recycled before returning.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		TypedArray array = getActivity().obtainStyledAttributes(tv.data, new int[]{
						R.attr.actionBarSize
					});
		int actionBarSize = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarSize;
	}

	/**
	 * Maps a list position, which counts header rows, to its on-screen child. ListView keeps
	 * children only for visible rows, so off-screen positions give null. For example, with the
	 * first visible position at 5, position 7 is child index 2.
	 */
	public final View getVisibleChildView(int position) {
		try {
			final int firstListItemPosition = listView.getFirstVisiblePosition();
			final int lastListItemPosition = listView.getLastVisiblePosition();
			if (position < firstListItemPosition || position > lastListItemPosition) {
				return null;
			} else {
				final int childIndex = position - firstListItemPosition;
				return listView.getChildAt(childIndex);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return null;
	}

	/**
	 * The fade listener sets the bar to GONE only when the animation ends, so the bar fades out
	 * instead of vanishing. It does nothing when the fragment has no view.
	 */
	public final void fadeOutProgress() {
		try {
			if (this.getView() != null) {
				ProgressBar progressBar = this.getView().findViewById(com.kabaddi.news.today.R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), com.kabaddi.news.today.R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Chooses the next screen for a forum. A forum that is not subOnly and has no child forums in
	 * the module opens as a new topic list; other cases open ForumBrowseFragment. Both replace a
	 * frame in the parent fragment's child manager and are put on the back stack, so Back returns
	 * here.
	 */
	public void openSubForum(final Long moduleId, final String forumId, final String actualParentId) {
		try {
			final ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
			final ForumEntry entry = appContext.forumManager.getForum(moduleId, forumId);
			if (entry == null) {
				return;
			}
			boolean hasSubForum = false;
			// Child forums are looked for only when the entry is not subOnly; the first forum
			// whose parentId equals forumId is enough.
			if (!entry.subOnly) {
				for (ForumEntry forum : forumModule.forums) {
					if (forum.parentId.equals(forumId)) {
						hasSubForum = true;
						break;
					}
				}
			}
			// && binds tighter than ||, so this reads as (not subOnly and no children) or the
			// parent-id test.
			if (!entry.subOnly && !hasSubForum || actualParentId == forumId) {
				ForumTopicFragment fragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
				fragment.setArguments(args);
				// Uses getParentFragment, so this fragment must be nested in a parent fragment.
				// commitAllowingStateLoss lets the commit happen after state is saved, but then
				// the change is not kept if that state is restored.
				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(com.kabaddi.news.today.R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			} else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				fragment.setArguments(args);
				FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(com.kabaddi.news.today.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Passes "-1" as the parent id, so the choice in openSubForum rests on subOnly and on child
	 * forums.
	 */
	public final void openForum(int position) {
		try {
			ForumItem model = adapter.getItem(position);
			openSubForum(moduleId, model.forumId, "-1");
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Ignores null and forum rows. The item is stored on the shared forum session before the
	 * listener is told, so the next screen can read it.
	 */
	public final void openTopic(int position) {
		try {
			ForumItem model = adapter.getItem(position);
			if (model == null) return;
			if (model.type != ForumItemType.Topic) return;
			appContext.forumSession.currentItem = model;
			listener.onTopicSelected(moduleId, model.forumId, model.topicId);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * The searchable info comes from the hosting activity's component; both the query and close
	 * callbacks go to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			String searchHint = getString(com.kabaddi.news.today.R.string.search);
			searchView.setQueryHint(searchHint);
			// The system search service may be absent, in which case the view works without
			// searchable info.
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Only topic rows are shared. The subject is the title, and the body is the title, a blank
	 * line and the share text from ForumActions; the chooser lets the user pick the target app.
	 */
	public final void shareTopic(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			if (item == null) return;
			if (item.type != ForumItemType.Topic) return;
			String shareText = ForumActions.getShareUrl(forumModule, item.topicId, item.title, item.forumId, item.announcement);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, item.title + "\n\n" + shareText);
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getString(com.kabaddi.news.today.R.string.share)));
		} catch (Exception e) {
			Logger.error(e);
		} catch (Error e) {
			Logger.error(e);
		}
	}

	/**
	 * Shows the bar at once; fadeOutProgress is the matching hide.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = this.getView().findViewById(com.kabaddi.news.today.R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Flips the row's subscribe icon right away from the item's current flag, then starts the task
	 * that flips the flag and calls the server. The list row is found with position + headerCount
	 * because list children count the header.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			if (item.subscribed) {
				getVisibleChildView(position + headerCount).findViewById(com.kabaddi.news.today.R.id.subscribe_icon).setVisibility(View.GONE);
			} else {
				getVisibleChildView(position + headerCount).findViewById(com.kabaddi.news.today.R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}
			(new ToggleSubscribeTask(position)).execute();
		} catch (Exception e) {
			Logger.error(e);
		} catch (Error e) {
			Logger.error(e);
		}
	}

	/**
	 * Holds the views found in one row so a recycled row skips findViewById. Forum rows fill only
	 * forumIcon and forumName; topic rows fill the rest.
	 */
	public class ViewHolder {
		public TextView topicTitle;
		public TextView topicAuthor;
		public TextView shortContent;
		public TextView replyCount;
		public TextView viewCount;
		public TextView likeCount;
		public ImageView closeIcon;
		public TextView topicTime;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView replyIcon;
		public ImageView replyBreaker;
		public TextView forumName;
		public ImageView forumIcon;
		public ImageView viewIcon;
		public ImageView viewBreaker;
		public ImageView likeIcon;
		public ImageView likeBreaker;
		public ImageView subscribeIcon;
		public TextView forumTitleText;
		public RelativeLayout forumTitleLayout;
	}

	/**
	 * Subscribes or unsubscribes one topic. onPreExecute reads the item on the UI thread and shows
	 * progress; doInBackground flips item.subscribed and then calls the manager; onPostExecute
	 * hides progress and reports failure.
	 */
	public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ActionResult> {
		public int position;
		public ForumItem item;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
			try {
				item = adapter.getItem(position);
				// Null items and forum rows are cancelled here, before any server call.
				if (item == null || item.type != ForumItemType.Topic) {
					this.cancel(false);
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		@Override
		public ActionResult doInBackground(Void... params) {
			try {
				// The in-memory flag is changed before the manager call, so the row's icon and the
				// item agree as soon as the call starts.
				if (item.subscribed) {
					item.subscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.subscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception e) {
				// An exception is logged and null is returned, which onPostExecute treats as
				// failure.
				Logger.error(e);
			}
			return null;
		}

		@Override
		public void onPostExecute(ActionResult result) {
			fadeOutProgress();
			// On failure the server message is shown when present, and the standard error message
			// when the result is null or has no message.
			if (result == null || !result.success) {
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(com.kabaddi.news.today.R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Loads one page for the current display mode. The list fields carry the results from
	 * doInBackground to onPostExecute. succeeded and errorMessage change only in the StartedBy and
	 * RepliedBy modes.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		public List<ForumTopic> topics;
		public List<ForumTopic> announcements;
		public List<ForumEntry> subForums;
		public List<ForumTopic> stickyTopics;
		public String errorMessage;
		public boolean succeeded = true;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			// isLoading stops the scroll listener from starting an overlapping load. The
			// full-screen progress bar is shown only when no rows exist yet; later pages rely on
			// the footer.
			isLoading = true;
			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// pageIndex advances only in onPostExecute after a successful fetch, so a failed
				// load asks for the same page again next time.
				int currentPage = pageIndex + 1;
				// The module config and user are loaded lazily on the first task that finds them
				// missing, before any topic request.
				if (forumModule.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (forumModule.user == null) {
					// If the manager has no login, it signs in with the stored user name and password
					// for this forum module.
					if (!appContext.forumManager.isLoggedIn()) {
						String password = appContext.preferences.getForumPassword(forumModule);
						String userName = appContext.preferences.getForumUserName(forumModule);
						appContext.forumManager.login(userName, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}
				// In Browse mode page 0 also fetches the "TOP" and "ANN" lists; onPostExecute
				// merges them above the regular topics.
				if (displayMode == ForumDisplayMode.Browse) {
					if (currentPage == 0) {
						this.stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "TOP");
						this.announcements = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "ANN");
					}
					this.topics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "");
				} else if (displayMode == ForumDisplayMode.Subscribed) {
					this.topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage, pageSize);
					if (currentPage == 0) {
						appContext.forumManager.loadSubscribedForums(moduleId);
						this.subForums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == ForumDisplayMode.Participated) {
					this.topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage, pageSize, userName, userId);
				} else if (displayMode == ForumDisplayMode.Unread) {
					this.topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage, pageSize);
				} else if (displayMode == ForumDisplayMode.Timeline) {
					this.topics = appContext.forumManager.getLatestTopics(moduleId, currentPage, pageSize);
				} else if (displayMode == ForumDisplayMode.StartedBy) {
					// StartedBy and RepliedBy return one unpaged ListResult. Paging is turned off,
					// and the success flag and message are copied so a failure can be shown.
					ListResult<List<ForumTopic>> result = appContext.forumManager.getUserTopics(moduleId, userName, userId);
					if (result != null) {
						this.topics = result.data;
						this.succeeded = result.success;
						this.errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == ForumDisplayMode.RepliedBy) {
					ListResult<List<ForumTopic>> result = appContext.forumManager.getUserReplies(moduleId, userName, userId);
					if (result != null) {
						this.topics = result.data;
						this.succeeded = result.success;
						this.errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == ForumDisplayMode.Search) {
					this.topics = appContext.forumManager.searchTopics(moduleId, currentPage, pageSize, searchQuery);
				}
			} catch (Exception e) {
				// Any exception makes the result false, which leads to the generic error toast and
				// the empty view.
				Logger.error(e);
				return false;
			}
			return true;
		}

		@Override
		public void onProgressUpdate(Void... voids) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The fragment may have been detached while the fetch ran, and then its views and
				// resources must not be touched.
				if (!isAdded()) {
					return;
				}
				// Failure path for StartedBy or RepliedBy: the server message, if any, is shown,
				// and rows that were already loaded stay visible.
				if (!succeeded) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
					return;
				}
				if (result != null && result) {
					// Neither list came back, for example when the manager returned null, so the
					// empty view is shown and pageIndex is not advanced.
					if (topics == null && subForums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					}
					// Runs only after a successful fetch, so pageIndex always names the last page
					// actually shown. After the first load it goes from -1 to 0, which is what the
					// page-0 checks below test.
					pageIndex++;
					// sticky and announcement topics
					if (pageIndex == 0 && stickyTopics != null && stickyTopics.size() > 0) {
						// Each non-deleted sticky is inserted at index 0, and announcements are
						// inserted at 0 afterwards. So announcements end up above stickies, each
						// group in reverse order. For example, topics [T], stickies [A, B] and
						// announcement [C] give [C, B, A, T].
						for (ForumTopic topic : stickyTopics) {
							if (topic.deleted) {
								continue;
							}
							topic.sticky = true;
							topics.add(0, topic);
						}
					}
					if (pageIndex == 0 && announcements != null && announcements.size() > 0) {
						for (ForumTopic topic : announcements) {
							if (topic.deleted) {
								continue;
							}
							topic.announcement = true;
							topics.add(0, topic);
						}
					}
					// Forum rows come first in the page, then topic rows.
					List<ForumItem> items = new ArrayList<ForumItem>();
					if (subForums != null && subForums.size() > 0) {
						for (ForumEntry entry : subForums) {
							ForumItem item = new ForumItem();
							item.type = ForumItemType.Forum;
							item.forumId = entry.id;
							item.forumName = entry.name;
							item.forumLogoUrl = entry.logoUrl;
							item.hasNew = entry.hasNew;
							item.forumUrl = entry.url;
							items.add(item);
						}
					}
					// Copies every field of a topic that the row, menus and session need onto a
					// new ForumItem of type Topic.
					for (ForumTopic topic : topics) {
						ForumItem item = new ForumItem();
						item.type = ForumItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.sticky = topic.sticky;
						item.announcement = topic.announcement;
						item.closed = topic.closed;
						item.deleted = topic.deleted;
						item.replyCount = topic.replyCount;
						item.hasNew = topic.hasNew;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorUserName = topic.authorUserName;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.iconUrl = topic.iconUrl;
						item.subscribed = topic.subscribed;
						item.canReply = topic.canReply;
						item.canDelete = topic.canDelete;
						item.canClose = topic.canClose;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canApprove = topic.canApprove;
						item.canRename = topic.canRename;
						item.approved = topic.approved;
						items.add(item);
					}
					// The first page creates the adapter with the card layout for the current
					// theme. Later pages append through addAll, which also refreshes the list.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							adapter = new ForumListAdapter(appContext, com.kabaddi.news.today.R.layout.forum_topic, items, com.kabaddi.news.today.R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new ForumListAdapter(appContext, com.kabaddi.news.today.R.layout.forum_topic, items, com.kabaddi.news.today.R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(items);
						// Rebinds when the list was recreated without an adapter.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}
					// Fewer than pageSize topics ends paging. The count includes stickies and
					// announcements merged on page 0: with pageSize 20, 18 regular topics plus 3
					// stickies make 21 and keep hasMore true, while 13 make it false and remove
					// the footer.
					if (topics.size() < pageSize) {
						hasMore = false;
					}
					if (!hasMore) {
						listView.removeFooterView(footerView);
					}
					if (adapter != null && adapter.getCount() != 0) {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					// After the first page the list jumps to the first row below the header.
					if (pageIndex == 0) {
						listView.setSelectionAfterHeaderView();
					}
					// Clearing isLoading lets the scroll listener request the next page.
					isLoading = false;
					fadeOutProgress();
				} else {
					Toast.makeText(getActivity(), getString(com.kabaddi.news.today.R.string.standard_error_message), Toast.LENGTH_LONG).show();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					fadeOutProgress();
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Renders two row kinds, forum and topic, from one list of ForumItem. Each kind has its own
	 * layout and its own ViewHolder use, and the colors follow the current theme.
	 */
	public class ForumListAdapter extends ArrayAdapter<ForumItem> {
		public ApplicationContext appContext;
		public int itemLayout;
		public LayoutInflater inflater;

		public ForumListAdapter(Context context, int resource, List<ForumItem> items, int itemLayout) {
			super(context, resource, items);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.itemLayout = itemLayout;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// The type comes from the item's ForumItemType ordinal. ListView requires the value to
			// be from 0 to getViewTypeCount() - 1, and it recycles a view only into rows of the
			// same type, so the tag cast below matches.
			return adapter.getItem(position).type.ordinal();
		}

		// number of view types
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Forum rows inflate the browse card for the current theme and cache only the icon and
			// title.
			if (getItemViewType(position) == ForumItemType.Forum.ordinal()) {
				try {
					// reuse views
					ViewHolder viewHolder;
					if (view == null) {
						if (appContext.themeManager.isDarkTheme()) {
							view = inflater.inflate(com.kabaddi.news.today.R.layout.forum_browse_item_card_dark, null, false);
						} else {
							view = inflater.inflate(com.kabaddi.news.today.R.layout.forum_browse_item_card_light, null, false);
						}
						// cache views
						viewHolder = new ViewHolder();
						viewHolder.forumIcon = view.findViewById(R.id.icon);
						viewHolder.forumName = view.findViewById(R.id.title);
						view.setTag(viewHolder);
					} else {
						viewHolder = (ViewHolder) view.getTag();
					}
					ForumItem item = adapter.getItem(position);
					// fill data
					viewHolder.forumName.setText(item.forumName);
					if (appContext.themeManager.isDarkTheme()) {
						// When unread tracking is supported and the user is signed in, a forum
						// with no new content is drawn in the dimmer footer color; otherwise in
						// the title color.
						if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !item.hasNew) {
							viewHolder.forumName.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
							viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						} else {
							viewHolder.forumName.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_title));
							viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_title));
						}
					} else {
						if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !item.hasNew) {
							viewHolder.forumName.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
							viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						} else {
							viewHolder.forumName.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_title));
							viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_title));
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			} else {
				try {
					ViewHolder viewHolder;
					if (view == null) {
						// Topic rows use the layout chosen when the adapter was made, dark or
						// light card.
						view = inflater.inflate(itemLayout, null, false);
						viewHolder = new ViewHolder();
						viewHolder.topicTitle = view.findViewById(com.kabaddi.news.today.R.id.topictitle);
						viewHolder.replyCount = view.findViewById(com.kabaddi.news.today.R.id.reply_num);
						viewHolder.replyIcon = view.findViewById(com.kabaddi.news.today.R.id.reply_icon);
						viewHolder.replyBreaker = view.findViewById(com.kabaddi.news.today.R.id.breaker);
						viewHolder.likeCount = view.findViewById(com.kabaddi.news.today.R.id.like_num);
						viewHolder.likeIcon = view.findViewById(com.kabaddi.news.today.R.id.like_icon);
						viewHolder.likeBreaker = view.findViewById(com.kabaddi.news.today.R.id.breaker3);
						viewHolder.viewCount = view.findViewById(com.kabaddi.news.today.R.id.view_num);
						viewHolder.viewIcon = view.findViewById(com.kabaddi.news.today.R.id.view_icon);
						viewHolder.viewBreaker = view.findViewById(com.kabaddi.news.today.R.id.breaker2);
						viewHolder.subscribeIcon = view.findViewById(com.kabaddi.news.today.R.id.subscribe_icon);
						viewHolder.topicAuthor = view.findViewById(com.kabaddi.news.today.R.id.topicauthor);
						viewHolder.shortContent = view.findViewById(com.kabaddi.news.today.R.id.shortcontent);
						viewHolder.topicTime = view.findViewById(com.kabaddi.news.today.R.id.topictime);
						viewHolder.userIcon = view.findViewById(com.kabaddi.news.today.R.id.usericon);
						viewHolder.stickyIcon = view.findViewById(com.kabaddi.news.today.R.id.topic_sticky);
						viewHolder.announcementIcon = view.findViewById(com.kabaddi.news.today.R.id.topic_ann);
						viewHolder.closeIcon = view.findViewById(com.kabaddi.news.today.R.id.close);
						viewHolder.forumTitleLayout = view.findViewById(com.kabaddi.news.today.R.id.forumtitle_lay);
						viewHolder.forumTitleText = view.findViewById(com.kabaddi.news.today.R.id.forumtitle);
						view.setTag(viewHolder);
					} else {
						viewHolder = (ViewHolder) view.getTag();
					}
					ForumItem model = adapter.getItem(position);
					if (appContext.themeManager.isDarkTheme()) {
						// The same rule as for forums: read topics are dimmed only when unread
						// tracking is supported and the user is signed in.
						if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !model.hasNew) {
							viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						} else {
							viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_title));
						}
					} else {
						if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !model.hasNew) {
							viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						} else {
							viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_title));
						}
					}
					// The strike-through flag is set or cleared on every bind, because a recycled
					// view keeps the paint flags of its previous row.
					if (model.deleted) {
						viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					// fill data
					viewHolder.topicTitle.setText(model.title);
					if (appContext.themeManager.isDarkTheme()) {
						viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						viewHolder.replyCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						viewHolder.viewCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						viewHolder.likeCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						viewHolder.topicTime.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
						viewHolder.shortContent.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_dark_footer));
					} else {
						viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						viewHolder.replyCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						viewHolder.likeCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						viewHolder.viewCount.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						viewHolder.topicTime.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
						viewHolder.shortContent.setTextColor(appContext.getResources().getColor(com.kabaddi.news.today.R.color.theme_light_footer));
					}
					// The author falls back from name to display name to user name, and is blank
					// when all three are null.
					String topicAuthor = model.authorName;
					if (topicAuthor == null) topicAuthor = model.authorDisplayName;
					if (topicAuthor == null) topicAuthor = model.authorUserName;
					if (topicAuthor == null) {
						viewHolder.topicAuthor.setText("");
					} else {
						viewHolder.topicAuthor.setText(topicAuthor);
					}
					// The view, reply and like counts each hide their number and icon when zero or
					// below; the like count also hides its own breaker.
					int viewCount = model.viewCount;
					if (viewCount > 0) {
						viewHolder.viewCount.setText(String.valueOf(viewCount));
						viewHolder.viewCount.setVisibility(View.VISIBLE);
						viewHolder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.viewCount.setVisibility(View.GONE);
						viewHolder.viewIcon.setVisibility(View.GONE);
					}
					int postCount = model.replyCount;
					if (postCount > 0) {
						viewHolder.replyCount.setText(String.valueOf(postCount));
						viewHolder.replyCount.setVisibility(View.VISIBLE);
						viewHolder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.replyCount.setVisibility(View.GONE);
						viewHolder.replyIcon.setVisibility(View.GONE);
					}
					int likeCount = model.likeCount;
					if (likeCount > 0) {
						viewHolder.likeCount.setText(String.valueOf(likeCount));
						viewHolder.likeCount.setVisibility(View.VISIBLE);
						viewHolder.likeIcon.setVisibility(View.VISIBLE);
						viewHolder.likeBreaker.setVisibility(View.VISIBLE);
					} else {
						viewHolder.likeCount.setVisibility(View.GONE);
						viewHolder.likeIcon.setVisibility(View.GONE);
						viewHolder.likeBreaker.setVisibility(View.GONE);
					}
					// Uses the last reply time and falls back to the post time. A time from today
					// shows the clock time; an older one shows the date, both in the device time
					// zone.
					Date dateVal = model.lastReplyTime;
					if (dateVal == null) dateVal = model.postTime;
					if (dateVal != null) {
						viewHolder.topicTime.setVisibility(View.VISIBLE);
						Date now = new Date();
						if (DateFormatter.isSameDay(dateVal, now)) {
							viewHolder.topicTime.setText(DateFormatter.formatTime(appContext, dateVal, TimeZone.getDefault()));
						} else {
							viewHolder.topicTime.setText(DateFormatter.formatDate(appContext, dateVal, TimeZone.getDefault()));
						}
					} else {
						// topicTime stays visible even when blank, so the breaker count below
						// always includes it.
						viewHolder.topicTime.setVisibility(View.VISIBLE);
						viewHolder.topicTime.setText("");
					}
					if (model.shortContent != null && model.shortContent.length() > 0) {
						viewHolder.shortContent.setText(model.shortContent);
						viewHolder.shortContent.setVisibility(View.VISIBLE);
					} else {
						viewHolder.shortContent.setVisibility(View.GONE);
					}
					Uri uri;
					if (model.iconUrl != null && model.iconUrl.length() > 0) {
						uri = Uri.parse(model.iconUrl);
						viewHolder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							viewHolder.userIcon.setImageResource(com.kabaddi.news.today.R.drawable.default_avatar_dark);
						} else {
							viewHolder.userIcon.setImageResource(com.kabaddi.news.today.R.drawable.default_avatar_light);
						}
					}
					if (model.closed) {
						viewHolder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.closeIcon.setVisibility(View.GONE);
					}
					if (model.sticky) {
						viewHolder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.stickyIcon.setVisibility(View.GONE);
					}
					if (model.announcement) {
						viewHolder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.announcementIcon.setVisibility(View.GONE);
					}
					// Breakers separate the visible reply, view and time items. Because topicTime
					// is always visible, visibleCount is 1 to 3. For example, 5 replies and 0
					// views give a count of 2 that is not the reply-and-view case, so only
					// viewBreaker shows; a count of 3 shows both.
					viewHolder.replyBreaker.setVisibility(View.GONE);
					viewHolder.viewBreaker.setVisibility(View.GONE);
					int visibleCount = 0;
					if (viewHolder.replyCount.getVisibility() == View.VISIBLE) {
						visibleCount++;
					}
					if (viewHolder.viewCount.getVisibility() == View.VISIBLE) {
						visibleCount++;
					}
					if (viewHolder.topicTime.getVisibility() == View.VISIBLE) {
						visibleCount++;
					}
					if (visibleCount == 3) {
						viewHolder.replyBreaker.setVisibility(View.VISIBLE);
						viewHolder.viewBreaker.setVisibility(View.VISIBLE);
					} else if (visibleCount == 2) {
						if (viewHolder.replyCount.getVisibility() == View.VISIBLE && viewHolder.viewCount.getVisibility() == View.VISIBLE && viewHolder.topicTime.getVisibility() == View.GONE) {
							viewHolder.replyBreaker.setVisibility(View.VISIBLE);
							viewHolder.viewBreaker.setVisibility(View.GONE);
						} else {
							viewHolder.replyBreaker.setVisibility(View.GONE);
							viewHolder.viewBreaker.setVisibility(View.VISIBLE);
						}
					}
					if (model.subscribed) {
						viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			}
			return view;
		}
	}

	/**
	 * Hides the given progress bar when the fade-out animation ends; the repeat and start
	 * callbacks do nothing.
	 */
	public class ProgressHideListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's layout params are not applied from the
		// container.
		return inflater.inflate(com.kabaddi.news.today.R.layout.forum_topic_card, null);
	}

	/**
	 * Reads the arguments, finds the views, adds the optional header and footer, wires the
	 * listeners, and either rebinds an earlier load or starts the first one. appContext must
	 * already be set by onCreate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");
			module = appContext.dataManager.getModule(moduleId);
			forumModule = appContext.forumManager.getForumModule(moduleId);
			displayMode = (ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}
			View view = getView();
			emptyView = view.findViewById(com.kabaddi.news.today.R.id.empty);
			listView = view.findViewById(com.kabaddi.news.today.R.id.list);
			headerCount = 0;
			// The spacer keeps the first row below the overlaid action bar. Its height is the
			// action bar height plus dpToPx(54) in MainActivity and plus dpToPx(4) in the search
			// activity.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int header = 0;
				if (getActivity() instanceof MainActivity) {
					header = 50;
				}
				headerSpacer = new View(this.getActivity());
				headerSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, header + 4)));
				headerSpacer.setMinimumHeight(getActionBarHeight());
				headerSpacer.setClickable(true);
				listView.addHeaderView(headerSpacer);
			}
			listView.setScrollViewCallbacks(this);
			// fab
			fab = view.findViewById(com.kabaddi.news.today.R.id.float_action_button);
			// If the theme's fab color cannot be parsed, the error is logged and the fab keeps its
			// default colors.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorShader.shade(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception e) {
				Logger.error(e);
			}
			if (showFab) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				// Invisible, not gone: the menu's show() reveals only an invisible button.
				fab.setVisibility(View.INVISIBLE);
				fab.hide(false);
			}
			// A signed-out user goes to sign-in. Otherwise the new-topic screen opens with request
			// code 4, which onActivityResult matches to reload.
			fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!forumModule.isSignedIn()) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else {
							Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.putExtra("ARG_FORUM_ID", forumId);
							startActivityForResult(intent, 4);
						}
					}
				});
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long-pressing a row opens the context menu built in onCreateContextMenu.
			registerForContextMenu(listView);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(com.kabaddi.news.today.R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(com.kabaddi.news.today.R.color.main_text_light));
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItemAtPosition on the parent accounts for the header, so the item is
						// read directly; the open methods take the adapter index, position -
						// headerCount.
						ForumItem item = (ForumItem) parent.getItemAtPosition(position);
						if (item.type == ForumItemType.Forum) {
							openForum(position - headerCount);
						} else {
							openTopic(position - headerCount);
						}
					}
				});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// load the next page when the end of the list is reached
						if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
							// Requires an existing finished task, so the next page can only be
							// requested after the initial load below has been started.
							if (!isLoading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new LoadTopicsTask();
								loadTask.execute();
							}
						}
					}
				});
			// The footer is added before any setAdapter call on this list, and only while more
			// pages are expected. It is removed once a short page arrives. It is no topic, so a
			// tap on it opens nothing.
			if (hasMore) {
				footerView = (LayoutInflater.from(getActivity())).inflate(com.kabaddi.news.today.R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
			// A non-null loadTask means this instance already loaded once and only its view was
			// recreated. The existing adapter is rebound instead of fetching again; if that task
			// is still running, its onPostExecute binds the new list.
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
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 4 is the new-topic screen, and RESULT_FIRST_USER marks a created topic. The
		// list is reset and reloaded from page 0 in the same way as refresh.
		if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
			// topic added. reload
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			hasMore = true;
			if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * Casting here fails fast with a clear message if the host activity does not implement
	 * OnTopicSelectedListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment in turn until one returns true.
		// Only the fragment the user sees handles them here; the others return false and pass them
		// on.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == com.kabaddi.news.today.R.id.menu_toggle_subscribe) {
					// The menu position counts the header, so it is shifted to the adapter index.
					toggleSubscribe(info.position - headerCount);
					return true;
				} else if (item.getItemId() == com.kabaddi.news.today.R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == com.kabaddi.news.today.R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == com.kabaddi.news.today.R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == com.kabaddi.news.today.R.id.menu_jump_to_most_recent) {
					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception e) {
				Logger.error(e);
				return super.onContextItemSelected(item);
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The header title is the row's title when it has one.
			ForumItem item = adapter.getItem(info.position - headerCount);
			String title = item.title;
			if (title != null) {
				menu.setHeaderTitle(title);
			}
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(com.kabaddi.news.today.R.menu.forum_topic_context_menu, menu);
			MenuItem toggleSubscribe = menu.findItem(com.kabaddi.news.today.R.id.menu_toggle_subscribe);
			// Subscribing needs a signed-in user, so the item is hidden otherwise.
			if (!forumModule.isSignedIn()) {
				toggleSubscribe.setVisible(false);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(com.kabaddi.news.today.R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(com.kabaddi.news.today.R.id.menu_search);
			if (appContext.uiConfig.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			// Search is hidden when the user is signed out and guest search is off. It is wired to
			// a SearchView only in MainActivity and hidden in other hosts.
			if (!forumModule.isSignedIn() && !forumModule.isGuestSearchEnabled()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}
			MenuItem refresh = menu.findItem(com.kabaddi.news.today.R.id.menu_refresh);
			MenuItem newTopic = menu.findItem(com.kabaddi.news.today.R.id.menu_new_thread);
			// New topic applies only when browsing one forum, so the menu item and the fab are
			// shown only in Browse mode.
			newTopic.setVisible(displayMode == ForumDisplayMode.Browse);
			if (displayMode == ForumDisplayMode.Browse) {
				showFab = true;
				fab.show(false);
			} else {
				showFab = false;
				fab.hide(false);
			}
			// Icons are tinted white when the action bar background calls for a white contrast
			// color, otherwise grey.
			if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refresh.setIcon(com.kabaddi.news.today.R.drawable.refresh);
				IconTinter.tint(appContext, refresh, R.color.white);
				newTopic.setIcon(com.kabaddi.news.today.R.drawable.pencil_outline);
				IconTinter.tint(appContext, newTopic, R.color.white);
				searchMenuItem.setIcon(com.kabaddi.news.today.R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				refresh.setIcon(com.kabaddi.news.today.R.drawable.refresh);
				IconTinter.tint(appContext, refresh, com.kabaddi.news.today.R.color.grey600);
				newTopic.setIcon(com.kabaddi.news.today.R.drawable.pencil_outline);
				IconTinter.tint(appContext, newTopic, com.kabaddi.news.today.R.color.grey600);
				searchMenuItem.setIcon(com.kabaddi.news.today.R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, com.kabaddi.news.today.R.color.grey600);
			}
			// Subscription is toggled per row from the context menu, so this options item stays
			// hidden.
			MenuItem toggleSubscribe = menu.findItem(com.kabaddi.news.today.R.id.menu_toggle_subscribe);
			toggleSubscribe.setVisible(false);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Performs the same reset and reload as onRefresh, without the timed spinner.
		if (item.getItemId() == com.kabaddi.news.today.R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (displayMode == ForumDisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribedTopics(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} else if (item.getItemId() == com.kabaddi.news.today.R.id.menu_new_thread) {
			// Same routing as the fab: sign in first, otherwise open the new-topic screen with
			// request code 4.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		}
		// The super result is returned, so this fragment does not mark the item as consumed.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Keeps refresh enabled every time the menu is prepared.
		menu.findItem(com.kabaddi.news.today.R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the current screen with the app's screen tracker each time the fragment resumes.
		appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);
		// The app bar search field, when the activity has one, expands the options-menu search
		// item on tap. Search mode 2 shows the field; any other mode hides it.
		TextView appBarSearch = getActivity().findViewById(com.kabaddi.news.today.R.id.app_bar_search);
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
		// Makes this fragment's options menu items shown again on resume.
		setMenuVisibility(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Swipe refresh is wired here because the layout exists only after onCreateView; onRefresh
		// is the handler.
		swipeRefresh = view.findViewById(com.kabaddi.news.today.R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
											 android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int marginStart = getResources().getDimensionPixelSize(com.kabaddi.news.today.R.dimen.swipe_refresh_progress_bar_start_margin);
		int marginEnd = getResources().getDimensionPixelSize(com.kabaddi.news.today.R.dimen.swipe_refresh_progress_bar_end_margin);
		// Moves the refresh spinner below the action bar plus 50 dp, so it appears under the
		// overlaid bars rather than behind them.
		int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);
		swipeRefresh.setProgressViewOffset(false, marginStart + offset, offset + marginEnd);
		// Swiping is allowed from both the list and the empty view, so refresh also works when no
		// rows are shown.
		swipeRefresh.setSwipeableChildren(com.kabaddi.news.today.R.id.list, com.kabaddi.news.today.R.id.empty);
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(com.kabaddi.news.today.R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(com.kabaddi.news.today.R.color.main_background_light));
		}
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scroll offsets and touch-down events are not used; only the up or cancel state below changes
	 * what is on screen.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the toolbar and mini player, and scrolling down shows them. The
		// fab is touched only when showFab is set.
		if (scrollState == ScrollState.UP) {
			if (showFab && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && fab.isHidden()) {
				fab.show(true);
			}
		}

		// The toolbar and mini player are changed only when the host is MainActivity, and only
		// when their state actually needs to flip.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					appContext.mediaManager.hideMiniPlayer();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.mediaManager.showMiniPlayer();
				}
			}
		}
	}
}
